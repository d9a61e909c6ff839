/*
 * Edits or deletes one manure spreader described by the intent extras, then fetches the farm's
 * refreshed spreader list and returns it to the caller. onCreate fills the text fields and the
 * Gallons/Tons spinner from the extras. The update and delete buttons confirm with a dialog and
 * then POST with tags 2 and 1. requestHandler handles a successful reply by chaining
 * refreshSpreaderList, tag 3, and that reply is returned as RESULT_OK before the screen finishes.
 * The spinner listener keeps liquidSolidSelection current, and the update confirmation reads it to
 * choose the stored spreader type.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpreaderEditAndDelete extends Activity
{
    EditText capacity;
    EditText spreaderDescription;
    Spinner liquidSolid;
    private ProgressDialog dialog;
    private String msToken;
    private String azureServerId;
    private String spreaderDescriptionPassed;
    private String spreaderTypePassed;
    private String spreaderCapacityPassed;
    /**
     * Text of the selected spinner item, "Gallons" or "Tons"; it stays null until the spinner
     * reports a selection.
     */
    private String liquidSolidSelection;
    private String farmNumber;
    private String spreaderId;
    /**
     * Read when update is pressed and used later by the confirmation callback, so those are the
     * values that get sent.
     */
    String description;
    String spreaderCapacity;
    Context context = this;
            
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spreaderseditanddelete);
        
        //initialize widgets
        spreaderDescription = (EditText) findViewById(R.id.spreaderDescription);
        capacity = (EditText) findViewById(R.id.capacity);
        liquidSolid = (Spinner) findViewById(R.id.liquidSolid);
        
        //define contents of spinner
        List<String> list = new ArrayList<String>();
        // The order matters: index 0 is Gallons and index 1 is Tons, matching the position chosen
        // from spreaderTypePassed below.
        list.add("Gallons");
        list.add("Tons");

        //add contents to user select droplist
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liquidSolid.setAdapter(dataAdapter);

        //get Bundle extras from intent
        Bundle extras = getIntent().getExtras();
        azureServerId = extras.getString("azureServerIdPass");
        msToken = extras.getString("msTokenPass");
        spreaderId = extras.getString("spreaderIdPass");
        spreaderDescriptionPassed = extras.getString("spreaderDescriptionPass");
        spreaderTypePassed = extras.getString("spreaderTypePass");
        spreaderCapacityPassed = extras.getString("spreaderCapacityPass");
        farmNumber = extras.getString("farmNumberPass");
        spreaderDescription.setText(spreaderDescriptionPassed);
        capacity.setText(spreaderCapacityPassed);
        // The listener is attached before setSelection, so the initial selection also fills
        // liquidSolidSelection.
        addListenerOnSpinnerItemSelection();
        
        //Liquid selects Gallons, any other type selects Tons
        int spreaderTypePosition = spreaderTypePassed.equals("Liquid") ? 0:1;
        // spreaderTypePassed must not be null, because equals is called on it above.
        liquidSolid.setSelection(spreaderTypePosition);
    }
    
    //handler for updating spreader
    public void updateClicked(View view)
    {
        //get value of input fields
        spreaderCapacity = capacity.getText().toString();
        description = spreaderDescription.getText().toString();
        
        //make sure data isn't missing
        if(spreaderCapacity.length() >= 1 && description.length() >= 1)
        {
            // Reached only when both fields are non-empty. Length is checked without trimming, so
            // a single space passes.
            new AlertDialog.Builder(context)                
            .setTitle("Update Requested")
            .setMessage("You are about to alter a Manure Spreader.  Are you sure you want to do this?")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
            {      
                public void onClick(DialogInterface dialog, int which) 
                { 
                    // The five keys line up by index with the five values filled in below.
                    String[] keysPass = new String[] {"requestType", "spreaderId", "spreaderDescription", "spreaderType", "spreaderCapacity"};
                    String[] valuesPass = new String[5];
                    valuesPass[0] = "spreadersUpdate";
                    valuesPass[1] = spreaderId;
                    valuesPass[2] = description;
                    
                    // Reverses the mapping from onCreate: Gallons is stored as "Liquid", and any
                    // other selection as "Solid".
                    if(liquidSolidSelection.equals("Gallons"))
                    {
                        valuesPass[3] = "Liquid";
                    }
                    else
                    {
                        valuesPass[3] = "Solid";
                    }
                    
                    valuesPass[4] = spreaderCapacity;
                    // Tag 2: on an array reply requestHandler shows "Spreader Updated" and then
                    // requests the refreshed list.
                    volleyAzurePostObject("tables", "manureTransactionsPlaceHolder", keysPass, valuesPass, 2, true);       
                 
                }
        
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            {  
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
              
                }
            })
            .show();
        }
        else //user forgot something
        {
            new AlertDialog.Builder(context)  
            .setTitle("More Information Required")
            .setMessage("You need to add a spreader description or spreader capacity.")
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
            {      
                public void onClick(DialogInterface dialog, int which) 
                {
                
                }
        
            })
            .show();
        }
    }
    
    //handler for deleting spreader
    public void deleteClicked(View view)
    {
        new AlertDialog.Builder(context)  
        .setTitle("Delete Requested")
        .setMessage("You are about to delete a Manure Spreader.  Are you sure you want to do this?")
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
        {      
            public void onClick(DialogInterface dialog, int which) 
            { 
                String[] keysPass = new String[] {"requestType", "spreaderId"};
                String[] valuesPass = new String[] {"spreadersDelete", spreaderId};
                // Tag 1: on an array reply requestHandler shows "Spreader Deleted" and then
                // requests the refreshed list.
                volleyAzurePostObject("tables", "manureTransactionsPlaceHolder", keysPass, valuesPass, 1, true);         
            }
        
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
        {  
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
              
            }
        })
        .show();
    }
    
    public void addListenerOnSpinnerItemSelection()
    {
        liquidSolid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent,  View view, int position, long id)
            {
                // Stores the display text, not the position, so the update check compares against
                // "Gallons".
                liquidSolidSelection = parent.getItemAtPosition(position).toString();   
                System.out.println(liquidSolidSelection);
            }
            
            public void onNothingSelected(AdapterView<?> parent) 
            {
                System.out.println("Is this working");
            }
        });
    } 
    
   @Override
    public void onPause()
    {
        super.onPause();
        // Closes a pending progress dialog when the screen pauses; nulling it makes later reply
        // callbacks skip their dismiss.
        if (dialog != null) 
        {
            dialog.dismiss();
            dialog = null;
        }
    }    
   
    //dispatches a returned array by request type
    private void requestHandler(int requestType, JSONArray jarra)
    {        
        // Tags 1 and 2 ignore the returned array and chain a tag 3 request. Tag 3 returns the
        // array and finishes, and other tags do nothing. The screen therefore closes only after
        // the list refresh succeeds.
        if(requestType == 1) //deleting a spreader
        {
            Toast.makeText(context, "Spreader Deleted", Toast.LENGTH_LONG).show();
            refreshSpreaderList();
        }
        else if(requestType == 2) //updating a spreader
        {
            Toast.makeText(context, "Spreader Updated", Toast.LENGTH_LONG).show();         
            refreshSpreaderList();
        }
        else if(requestType == 3) //pass the returned json string back to the calling activity
        {
            Intent in = new Intent();
            // The caller reads the refreshed list from the jsonString extra.
            in.putExtra("jsonString", jarra.toString());
            setResult(Activity.RESULT_OK, in);
            finish();
        }    
    }
    
    //requests the refreshed spreader list to pass back to the calling activity
    private void refreshSpreaderList()
    {
        String []keysPass = new String [] {"farmNumber", "requestType"};
        // Values pair with keys by index: farmNumber, then the "spreaderList" request name.
        String []valuesPass = new String []{farmNumber, "spreaderList" };      
        // Tag 3 makes requestHandler hand this reply back to the caller and finish.
        volleyAzurePostObject("tables", "recListPlaceHolder", keysPass, valuesPass, 3, true);              
    }

    //unused hook for handling a returned array
    private void returnedArrayDecider(JSONArray jarra, String requestName)
    {
      
    }
    
    //unused hook for handling a returned object
    private void returnedObjectDecider(JSONObject jo, String requestName)
    {
       
    }
    
    
    //convert params to json
    private String jsonfyParams(String[] keys, String[] values) 
    {
        // Values pair with keys by index, so values must be at least as long as keys. A pair whose
        // put fails is skipped, and the rest are still sent.
        JSONObject params = new JSONObject();
        for (int i = 0; i < keys.length; i++) 
        {
            try 
            {
                params.put(keys[i], values[i]);
            } 
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        return params.toString();
    }

    /**
     * POSTs the pairs as a JSON body. show controls the progress dialog, and requestType is handed
     * back to requestHandler. A failure tells the user that the request failed, and the activity
     * stays open.
     */
    private void volleyAzurePostObject(String tableOrApi, String tableOrApiName, final String[] keysPass, final String[] valuesPass, final int requestType, Boolean show) 
    {
        String url = "https://mobile-service.example/"+tableOrApi+"/"+tableOrApiName;

        if(show)
        {
            // Each call replaces the shared dialog, so a chained refresh shows a new dialog after
            // the first reply has closed the earlier one.
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();}
        final String requestBody = jsonfyParams(keysPass, valuesPass);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
        new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response) 
            {     
                if (dialog != null) 
                {
                    dialog.dismiss();
                }

                System.out.println("response is here");
                System.out.println(response);
                // An object reply is only printed. Only an array reply reaches requestHandler, so
                // an update or delete answered with an object shows no toast, does no refresh and
                // does not finish.
                try
                {
                    JSONObject jo = new JSONObject(response);
                    System.out.println("object");
                    System.out.println(jo.toString());
                } 
                catch (JSONException eo)
                {
                    try
                    {
                        JSONArray jarra = new JSONArray(response);

                        System.out.println("Array");
                        System.out.println(jarra.toString());
                        requestHandler(requestType, jarra);
                    } 
                    catch (JSONException ea)
                    {
                        ea.printStackTrace();
                    }
                }  
            }
        }, 
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error) 
            {
                if (dialog != null)
                {
                    dialog.dismiss();
                }
                Log.d("ERROR","error => "+error.toString());           
                Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }
            ) 
        {     
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            // The server id from the intent is sent as this header on every request.
            headers.put("X-ZUMO-APPLICATION", azureServerId);

            return headers;
            } 

            @Override
            public byte[] getBody() throws AuthFailureError 
            {
                try 
                {
                    // Encoded as UTF-8 to match the charset declared in getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                }
                catch (UnsupportedEncodingException uee)
                {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() 
            {
                return "application/json; charset=utf-8";
            }
        };
        // The request runs asynchronously, so a reply can arrive after onPause has nulled the
        // dialog, which is why the callbacks check it.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
