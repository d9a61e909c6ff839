package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

/**
 * Shows a list of manure record fields available for the user.  User can click
 * to open
 * manure records for that field.
 */
public class ManureList extends Activity {

    // Referenced in the adapter
    BaseAdapter adapter;

    // Referenced in the setOnItemClickListener event.
    ListView list;

    HashMap<String, String> map;

    // Referenced in the setOnItemClickListener event.
    ArrayList<HashMap<String, String>> listOfManure = new ArrayList<>();

    // Make context available to be referenced by the adapter
    Context context = this;


    // Kept here so it can be dismissed after the response returns
    private ProgressDialog dialog;

    // Assigned first thing in onCreate and never changed.
    private String azureServerId = null;
    private String msToken = null;

    /**
     * Read from the extra "FarmNumberPass" with a capital F, unlike the other keys.
     */
    private String farmNumber = null;

    // The fn of the field the user clicked; used for the records call.
    private String selectedFn = null;


    String resultJsonString = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manurerecslist);

        // Recover the passed extras
        Bundle b = getIntent().getExtras();

        // Set important global class variables
        farmNumber = b.getString("FarmNumberPass");
        azureServerId = b.getString("azureServerIdPass");
        msToken = b.getString("msTokenPass");

        list = (ListView) findViewById(R.id.list);

        // If we retrieved the savedInstanceState, recover the jsonString.
        // We need to
        // do this before we retrieve it the regular way. Because inside
        // those
        // jsonToHash and setUpList need to have the jsonString in memory in
        // order to
        // work.
        if (savedInstanceState != null) {
            // A non-null value means a refreshed list was loaded before the activity was
            // recreated.
            resultJsonString = savedInstanceState.getString(
                    "resultJsonStringPass");
        }

        //If resultJsonString is not equal to null, we need to tell this list to refresh itself with that json because
        //it has been saved from a call-back from another activity.
        if(resultJsonString!=null){
            // Saved data takes priority over the "jsonString" extra from the launching screen.
            refreshRecordsActions();
        }else {

            // Get the jsonString that was passed by the previous screen and then execute jsonToHash and setUpList.
            String jsonString = b.getString("jsonString");

            try {
                jsonToHash(new JSONArray(jsonString));
                setUpList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }//end onCreate

    // Clear the dialog from memory when pausing
    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Appends to listOfManure without clearing, so callers must clear first. A JSON null read with
     * getString comes back as the text "null", which the checks below compare against.
     */
    private void jsonToHash(JSONArray recArray){

        try{
            //For each record/member of the array
            for(int i = 0; i<recArray.length(); i++){

                JSONObject actObject = recArray.getJSONObject(i);

                String fieldName = "Field: " + actObject.getString("fieldName");
                // No space is added, so "12.5" shows as "12.5Ac".
                String acres = actObject.getString("acres") + "Ac";
                String galsText;
                // A null amount shows as "0 G/Ac", while 5000 shows as "5000 G" with no per-acre
                // suffix.
                if(actObject.getString("manureGallons").equals("null")){
                    galsText = "0 G/Ac";
                }else{
                    galsText = actObject.getString("manureGallons") + " G";
                }

                String tonsText;

                // Same rule for tons: null gives "0 T/Ac", and 3 gives "3 T".
                if(actObject.getString("manureTons").equals("null")){
                    tonsText = "0 T/Ac";
                }else{
                    tonsText = actObject.getString("manureTons") + " T";
                }

                String season = actObject.getString("season");
                String fn = actObject.getString("fn");

                //The fn field identifies our records.
                map = new HashMap<>();
                map.put("fieldNameMap", "" + fieldName);
                map.put("acresMap", "" + acres);
                map.put("galsMap", "" + galsText);
                map.put("tonsMap", "" + tonsText);
                map.put("timingMap", "" + season);
                map.put("fnMap", "" + fn);

                // Save Map to Array List
                listOfManure.add(map);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }// Ends jsonToHash

    private void setUpList(){
        // Looks up the same view already found in onCreate.
        list = (ListView) findViewById(R.id.list);

        /*
         * Alternating Rows Customization Begin
         */

        adapter = new SimpleAdapter(context, listOfManure, R.layout.manurerecslistitems,
                new String[]{"fieldNameMap", "acresMap", "galsMap", "tonsMap", "timingMap"}, new int[]{R.id.fieldName, R.id.acres, R.id.galsValue, R.id.tonsValue, R.id.seasonValue}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                if (position % 2 == 0) {
                    row.setBackgroundColor(
                            context.getResources().getColor(R.color.dimGray));
                } else {
                    row.setBackgroundColor(
                            context.getResources().getColor(R.color.black));
                }

                return row;
            }
        };

        /*
         * Alternating Rows Customization End
         */

        //Reset whenever we setUpList;
        selectedFn = null;

        list.setAdapter(adapter);

        // Clicking a field opens its manure records.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                System.out.println(position);
                System.out.println(id);

                // Find the map that was picked and get its fn.
                HashMap<String, String> map = listOfManure.get(position);

                // Stored in a field before the request so openManureRecsScreen can pass it when
                // the response arrives.
                selectedFn = map.get("fnMap");

                System.out.println(selectedFn);

                //Make a call to get manure records for that field that is
                // selected.
                String[] paramKeys = {"fn"};
                String[] paramValues = {selectedFn};
                // Request code 1 makes an array reply open the records screen.
                volleyAzurePostObject("tables", "manurePlaceHolder",
                        paramKeys, paramValues, 1, true);
            }
        });
    }//setUpList

    /**
     * Asks for the field extents of the given fn.
     * @param fn
     */
    private void getExtents(String fn){
        // Code 2 expects an object reply, which returnedObjectDecider hands back to the caller as
        // extents.
        String[] paramKeys = {"fn", "farmnumber", "requestType"};
        String[] paramValues = {fn, farmNumber, "extentsFromFn"};
        volleyAzurePostObject("tables", "genericExternalCartoPlaceHolder", paramKeys, paramValues, 2, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked. RESULT_OK fetches extents for the returned "fnPass", and
        // RESULT_CANCELED requeries the list.
        if(resultCode == RESULT_OK){
            Bundle receivedBundle = data.getExtras();
            // Request the extents of the returned fn.
            getExtents(receivedBundle.getString("fnPass"));
        }else if (resultCode == RESULT_CANCELED){
            requery();
        }
    }

    /**
     * Send request to requery same page to get new data and take no other action.
     */
    private void requery(){
        //Make a call to go back and requery for the same data.
        String[] paramKeys = {"farmNumber","requestType"};
        // Code 3 sends the array reply to refreshRecords.
        String[] paramValues = {farmNumber, "manureList"};
        volleyAzurePostObject("tables", "recListPlaceHolder",
                paramKeys, paramValues, 3, true);
    }//Ends requery

    /**
     * Refresh list with new data.
     *
     * @param wholePackage JSON array returned by the server
     */
    private void refreshRecords(JSONArray wholePackage) {
        //Equal the class variable to the new data.
        resultJsonString = wholePackage.toString();

        // resultJsonString is set first because refreshRecordsActions parses it and
        // onSaveInstanceState keeps it.
        refreshRecordsActions();

    }//Ends refreshRecords

    /**
     * Takes care of refreshing the screen based on a new jsonString (resultJsonString).
     */
    private void refreshRecordsActions(){

        // Needed because jsonToHash appends.
        if(listOfManure != null){
            listOfManure.clear();
        }

        try {
            jsonToHash(new JSONArray(resultJsonString));
            // The adapter is still null when restoring from saved state, since onCreate then skips
            // the normal setUpList call.
            if(adapter == null){
                setUpList();
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e){
            e.printStackTrace();
        }
    }//Ends refreshRecordsActions

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // May store null, which sends onCreate back to the launch extra after recreation.
        savedInstanceState.putString("resultJsonStringPass", resultJsonString);

    }//ends onSaveInstanceState

    /**
     * The network request code is reused as the activity request code, which is always 1 here.
     */
    private void openManureRecsScreen(JSONArray wholePackage, int requestCode) {
        //Setup for going to manure records activity
        Intent i = new Intent(getApplicationContext(), ManureRecs.class);

        String jsonString = wholePackage.toString();

        //Pass the jsonString to the next screen using a bundle
        Bundle b = new Bundle();

        //Use Bundle to pass data
        b.putString("jsonString" , jsonString);
        b.putString("fnPass" , selectedFn);
        b.putString("farmNumberPass", farmNumber);
        b.putString("msTokenPass", msToken);
        b.putString("azureServerIdPass", azureServerId);

        i.putExtras(b);

        // Make the request for the result.
        startActivityForResult(i, requestCode);
    }//Ends openManureRecsScreen

    //Decides what to do with the array that was returned.
    private void returnedArrayDecider(JSONArray wholePackage, int requestCode) {


        // Array replies for code 2 are ignored.
        if(requestCode  == 1){
            openManureRecsScreen(wholePackage, requestCode);
        }else if(requestCode == 3){

            refreshRecords(wholePackage);

        }

    }// Ends returnedArrayDecider

    //Decides what to do with object once the response is returned.
    private void returnedObjectDecider(JSONObject wholePackage, int requestCode) {

        // Only code 2 produces an object reply. Finishing here returns the extents JSON to the
        // screen that opened this list.
        if(requestCode  == 2){
            //Pass back extents information so things can be zoomed.
            System.out.println(wholePackage);
            // Return jsonString to the previous screen and finish activity.
            String jsonString = wholePackage.toString();

            Intent i = new Intent();

            // Pass the message back using the Bundle
            Bundle b = new Bundle();

            b.putString("jsonString", jsonString);

            i.putExtras(b);

            setResult(RESULT_OK, i);

            // Close this activity
            ManureList.this.finish();
        }

    }//Ends returnedObjectDecider

    /**
     * Pairs keys[i] with values[i], so values must be at least as long as keys. A null value, such
     * as an unset selectedFn, leaves that key out.
     */
    private String jsonfyParams (String[] keys, String[] values){
        JSONObject jObject = new JSONObject();

        for(int i =0; i<keys.length; i++){
            try {
                jObject.put(keys[i], values[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jObject.toString();
    }

    private void volleyAzurePostObject (String table, String placeHolder,
                                        final String[] paramKeys, final String[] paramValues, final int requestCode, Boolean showDialog) {
        // Table "tables" and placeHolder "recListPlaceHolder" give the path "/tables/recListPlaceHolder".
        String url = "https://mobile-service.example/" + table + "/" + placeHolder;

        if(showDialog) {
            // Each call replaces the dialog field, so only the newest dialog can be dismissed.
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();
        }

        final String requestBody = jsonfyParams(paramKeys, paramValues);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (dialog != null)
                            dialog.dismiss();
                        System.out.println("response is here");
                        System.out.println(response);
                        try {
                            // Object parsing is tried first and an array is the fallback. Each
                            // shape has its own decider.
                            JSONObject jsonObj = new JSONObject(response);
                            System.out.println("object");
                            System.out.println(jsonObj.toString());
                            returnedObjectDecider(jsonObj, requestCode);
                        } catch (JSONException e) {
                            //If we have an exception, try a JSONArray instead
                            try {
                                JSONArray userarray = new JSONArray(response);
                                System.out.println("Array");
                                System.out.println(userarray.toString());
                                returnedArrayDecider(userarray,requestCode);
                            } catch (JSONException jsonExc) {
                                jsonExc.printStackTrace();
                            }

                        }//Ends try catch

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null)
                    dialog.dismiss();
                Log.d("ERROR", "error => " + error.toString());
                Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }

        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  params = new HashMap<>();
                params.put("Accept", "application/json");
                // Every request carries the azureServerId passed in at launch.
                params.put("X-ZUMO-APPLICATION", azureServerId);

                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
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
        // Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    } //Ends volleyAzurePostObject


}//Ends ManureList
