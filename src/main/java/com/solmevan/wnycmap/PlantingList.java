/*
 * Shows one field's planting records as a list and opens the edit, entry or report screens after a
 * server round trip. onCreate turns a JSON array into row maps in hashList through jsonToHash, and
 * setUpList binds them to the ListView. A row click, the new-record button and the report button
 * each POST a request tagged 1, 2 or 4, and returnedArrayDecider uses that tag to pick the next
 * screen for the returned array. The edit and entry screens are started with request code 1. When
 * one returns RESULT_OK, its jsonString replaces resultJsonString and activityRefreshActions
 * rebuilds the list in place. resultJsonString is also saved across recreation, so a recreated
 * screen shows the latest data rather than the intent's original array.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantingList extends Activity
{
    
    
    /**
     * Backing list for the adapter. It is cleared and refilled in place, never replaced, so an
     * adapter built on this same list picks up changes through notifyDataSetChanged.
     */
    ArrayList<HashMap<String,String>> hashList = new ArrayList<HashMap<String,String >>();
    Context context = this;
    TextView fieldName;
    ListView list;
    String fieldNameValue;
    HashMap<String, String> map;
    /**
     * Row map of the last clicked item, kept until the server reply arrives so
     * updatePlantingRecordActions can pass it to the edit screen.
     */
    HashMap<String, String> hashListRow;
   
    // values filled from intent extras
    private String azureServerId = null;
    private String msToken = null;
    private String farmNumber = null;
    private String fn = null;
    /**
     * Latest array returned by a child screen or restored from saved state; while it is null,
     * onCreate falls back to the intent's jsonString.
     */
    String resultJsonString = null;
    /**
     * Shared by every request and by onPause; it may be nulled before a reply arrives, which is
     * why the callbacks check it.
     */
    private ProgressDialog dialog;
    /**
     * Null until setUpList runs; activityRefreshActions uses that to decide whether to build the
     * list first.
     */
    BaseAdapter adapter;
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantingrecordslist);

        //get intent extras from incoming Intent
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras: with none, getExtras returns null and this line
        // throws.
        farmNumber = extras.getString("farmNumberPass");
        azureServerId = extras.getString("azureServerIdPass");
        msToken = extras.getString("msTokenPass");
        fn = extras.getString("fnPass");

        //initialize widgets
        fieldName = (TextView) findViewById(R.id.fieldName);
        list = (ListView) findViewById(R.id.list);

        if(savedInstanceState != null)
        {
            resultJsonString = savedInstanceState.getString("resultJsonStringPass");
        }
        // Restored data wins over the intent's array, so rotating after an edit does not bring
        // back the older records.
        if(resultJsonString != null) //set up if resultJsonString exists
        {
            activityRefreshActions();
        }
        else //set up if no updating has been done
        {
            // The intent's array is only used when nothing newer exists, that is on first
            // creation.
            String jsonString = extras.getString("jsonString");
            try 
            {
                JSONArray jarra = new JSONArray(jsonString);
                jsonToHash(jarra);
                setUpList();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
  }
    
   @Override
    public void onPause()
    {
        super.onPause();
        // Dismissing here keeps the progress dialog from outliving the window, and nulling it
        // makes later reply callbacks skip their dismiss.
        if (dialog != null) 
        {
            dialog.dismiss();
            dialog = null;
        }
    }    
    
    /**
     * Appends one map per array element to hashList and never clears it, so callers that reparse
     * must clear first. The header text always comes from element 0, even when the field has no
     * plantings. An empty array makes the first getJSONObject(0) throw, and the catch leaves both
     * header and list unchanged.
     */
    private void jsonToHash(JSONArray jarra)
    {
        System.out.println(jarra);
       
        try 
        {
            fieldNameValue = jarra.getJSONObject(0).getString("fieldname");
            fieldName.setText(fieldNameValue);

            // Element 0 with plantingid equal to the text "null" marks a field with no plantings:
            // the header is still set, but no rows are added.
            if(!jarra.getJSONObject(0).getString("plantingid").equals("null"))
            {
            
                for (int i = 0; i < jarra.length(); i++)
                {           
                    JSONObject job = jarra.getJSONObject(i);

                    String plantingId = job.getString("plantingid");
                    String cropDescription = job.getString("cropdescription");
                    String plantingDate = job.getString("plantingdate");
                    String population = job.getString("population");
                    String cropComments = job.getString("cropcomments");
                    // This local shadows the fieldName TextView field for the rest of the loop
                    // body.
                    String fieldName = job.getString("fieldname");
                    String acres = job.getString("acres");
                    String equipmentUsed = job.getString("equipmentused");
                    String cropId = job.getString("cropid");
                    String varietyId = job.getString("varietyid");
                    String variety = job.getString("variety");
                    String traits = job.getString("traits");
                    String acresPlanted = job.getString("acresplanted");

                    // A new map for each element; reusing one instance would make every row show
                    // the last record.
                    map = new HashMap<String, String>();
                    
                    //put map key/value for various columns
                    map.put("plantingIdMap", plantingId);
                    map.put("cropDescriptionMap", cropDescription);
                    map.put("plantingDateMap", plantingDate);
                    map.put("populationMap", population);
                    map.put("cropCommentsMap", cropComments);
                    map.put("fieldNameMap", fieldName);
                    map.put("acresMap", acres);
                    map.put("equipmentUsedMap", equipmentUsed);
                    map.put("cropIdMap", cropId);
                    map.put("varietyIdMap", varietyId);
                    map.put("varietyMap", variety);
                    map.put("traitsMap", traits);
                    map.put("acresPlantedMap", acresPlanted);
                    // Display copy only: "12.5" becomes "12.5 Acres Planted", while
                    // acresPlantedMap keeps the raw value for the edit screen.
                    map.put("acresPlantedDisplayMap", acresPlanted + " Acres Planted");
                    
                    hashList.add(map);
                } 
            }
        } 
        catch (JSONException e)
        {           
            e.printStackTrace();
        }
    } 
    
    
    /**
     * The five map keys are bound by position to the five view ids, so crop description fills
     * R.id.crop, and so on down to the acres display text.
     */
    private void setUpList()
    {
        //alternate row background colors

        adapter = new SimpleAdapter(context, hashList, R.layout.plantingrecordslistitems,  new String[] {"cropDescriptionMap", "varietyMap", "traitsMap", "plantingDateMap", "acresPlantedDisplayMap"}, 
        new int[] {R.id.crop, R.id.variety, R.id.traits, R.id.plantingDate, R.id.acresPlanted})
        {
        @Override
        public View getView(int position, View convertView,ViewGroup parent)
        {
            View view =super.getView(position, convertView, parent);
            // Rows alternate by position: 0 dim gray, 1 black, 2 dim gray. The colour is set on
            // every call because recycled views keep the previous row's background.
            if(position%2 == 0)
            {
        view.setBackgroundColor(context.getResources().getColor(R.color.dimGray));
            }
            else 
            {    
            view.setBackgroundColor(context.getResources().getColor(R.color.black));  
            }
            return view;
        }
        };

        list.setAdapter(adapter); 

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                System.out.println(position);
                System.out.println(id);
                
                // The position indexes hashList directly, since the adapter shows that list with
                // no extra rows.
                hashListRow = hashList.get(position);
                
                String [] keysPass = new String [] {"requestType", "farmNumber"};
                String [] valuesPass = new String [] {"getCropsAndVarieties", farmNumber};
                // Tag 1 means edit. Before the edit screen opens, the server reply must report the
                // farm's variety count.
                volleyAzurePostObject("tables", "recListPlaceHolder", keysPass, valuesPass, 1, true);       
            }   
        }); 
    }
    
    public void newPlantingRecordClicked(View view)
    {     
        String [] keysPass = new String [] {"requestType", "farmNumber"};
        String [] valuesPass = new String [] {"getCropsAndVarieties", farmNumber};
        // Tag 2 means new record; returnedArrayDecider sends it to the entry screen.
        volleyAzurePostObject("tables", "recListPlaceHolder", keysPass, valuesPass, 2, true);      
    }
    

    public void plantingReportClicked(View view)
    {
        String[] keysPass = new String[] {"farmNumber", "requestType"};
        String[] valuesPass = new String[] {farmNumber, "emailAddress"};
        // Tag 4 means report; its reply goes straight to the export screen without a variety
        // check.
        volleyAzurePostObject("tables", "recListPlaceHolder", keysPass, valuesPass, 4, true);
    }    
    
    /**
     * Passes the report array and credentials to GetExportCode. It starts with request code 4,
     * which onActivityResult ignores, so returning from the report leaves the list as it was.
     */
    private void reportGenActions(JSONArray jarra, int requestType)
    {
        Bundle b = new Bundle();
        Intent i = new Intent();
        b.putString("requestTypePass", "planting");

        Intent intent = new Intent(PlantingList.this, GetExportCode.class);
        b.putString("jsonString", jarra.toString());
        b.putString("farmNumberPass", farmNumber);
        b.putString("msTokenPass", msToken);
        b.putString("azureServerIdPass", azureServerId);
        intent.putExtras(b);
        startActivityForResult(intent, requestType);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Only code 1 refreshes; both the edit and the entry screen use it. A RESULT_OK reply must
        // carry a jsonString extra.
        if (resultCode == RESULT_OK  && requestCode == 1) 
        {        
            resultJsonString = data.getExtras().getString("jsonString");
            activityRefreshActions();
        }
    }
    /**
     * Asks before opening the planting screens when the farm has no varieties. The positive button
     * still opens the screen matching requestType (1 edit, 2 entry), while the negative button
     * only closes the dialog.
     */
    private void noVarietyActions(int requestType, JSONArray jarra)
    {
       new AlertDialog.Builder(context)                
            .setTitle("You Don't Have any Varieties")
            .setMessage("Would You like to enter some varieties before you work on planting records?")
            .setPositiveButton("Planting Records", new DialogInterface.OnClickListener() 
            {      
                public void onClick(DialogInterface dialog, int which) 
                { 
                    if(requestType == 1)
                    {
                        updatePlantingRecordActions(jarra);
                    }
                    else if(requestType == 2)
                    {
                        newPlantingRecordActions(jarra); 
                    }   
                }
            })
        .setNegativeButton("Enter New Varieties", new DialogInterface.OnClickListener() 
        {  
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
               
            }
        })
        .show(); 
    }
    
    private void updatePlantingRecordActions(JSONArray jarra)
    {    
        String jsonString = jarra.toString();

        Bundle b = new Bundle();

        Intent intent = new Intent(context, PlantingEditAndDelete.class);
        b.putString("jsonStringPass", jsonString);
        b.putString("azureServerIdPass", azureServerId);
        b.putString("msTokenPass", msToken);
        b.putString("farmNumberPass", farmNumber);
        b.putString("fnPass", fn);
        b.putString("fieldNamePass", fieldNameValue);
        // The clicked row's map travels as a separate extra, while the other values go in the
        // Bundle stored under "c".
        intent.putExtra("hashListRowPass", hashListRow);  
        intent.putExtra("c", b);
        startActivityForResult(intent, 1); 
    }
    
    private void newPlantingRecordActions(JSONArray jarra)
    {
        String jsonString = jarra.toString();

        Bundle b = new Bundle();
        Intent intent = new Intent(getApplicationContext(), PlantingEntry.class);

        b.putString("jsonStringPass", jsonString);
        b.putString("azureServerIdPass", azureServerId);
        b.putString("msTokenPass", msToken);
        b.putString("farmNumberPass", farmNumber);
        b.putString("fnPass", fn);
        b.putString("fieldNamePass", fieldNameValue);
        intent.putExtra("c", b);
       
        // Uses request code 1, the same as editing, so a saved new record also refreshes the list.
        startActivityForResult(intent, 1);       
    }
    
    /**
     * Rebuilds the list from resultJsonString. It clears first, so a parse failure leaves the list
     * empty rather than stale. When called from onCreate the adapter does not exist yet, so it is
     * created here before notifying.
     */
    private void activityRefreshActions()
    {  
        if(hashList != null)
        {
            hashList.clear();
        }
        try 
        {
            JSONArray jarra = new JSONArray(resultJsonString);
            jsonToHash(jarra);
            if(adapter == null)
            {
                setUpList();
            }
            adapter.notifyDataSetChanged();
        } 
        catch (JSONException e) 
        {
            e.printStackTrace();
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle out) 
    {
        super.onSaveInstanceState(out);
        // Saving only the string is enough, because onCreate reparses it into hashList and the
        // adapter.
        out.putString("resultJsonStringPass", resultJsonString);
    }


    private void returnedObjectDecider(JSONObject jo, int requestType)
    {
       
    }

    /**
     * Tags 1 and 2 both read varietyCount from element 0: a count of 0 shows the prompt, otherwise
     * the matching screen opens. Tag 4 opens the report. Any other tag does nothing.
     */
    private void returnedArrayDecider(JSONArray jarra, int requestType)
    {
        if(requestType < 3)
        {
            try 
            {
                // A missing varietyCount or an empty array throws here, and the catch means no
                // screen opens.
                int varietyCount = jarra.getJSONObject(0).getInt("varietyCount");

                if(varietyCount == 0)
                {
                    noVarietyActions(requestType, jarra);
                }
                else if (requestType == 1) 
                {
                    updatePlantingRecordActions(jarra);
                }
                else if(requestType == 2) 
                {
                    newPlantingRecordActions(jarra);       
                }  
            } 
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
        }
        else if(requestType == 4)
        {
            reportGenActions(jarra, requestType);
        }
    }
    //convert params to json
    private String jsonfyParams(String[] keys, String[] values) 
    {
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
     * back with the reply. A failure closes the dialog and tells the user that the request failed.
     */
    private void volleyAzurePostObject(String tableOrApi, String tableOrApiName, final String[] keysPass, final String[] valuesPass, final int requestType, Boolean show) 
    {
        // The path is built from the two segments, for example "tables" and "recListPlaceHolder".
        String url = "https://mobile-service.example/"+tableOrApi+"/"+tableOrApiName;

        if(show)
        {
            // Each call replaces the shared dialog, so only the most recent dialog is reachable
            // for dismissal.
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
                // The reply is tried first as an object, which is only printed. Only a reply that
                // parses as an array reaches returnedArrayDecider, and one that parses as neither
                // is printed and dropped after the dialog is closed.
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
                        returnedArrayDecider(jarra, requestType);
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
        // The request runs asynchronously, so the callbacks above can fire after onPause has
        // already nulled the dialog.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }
}
