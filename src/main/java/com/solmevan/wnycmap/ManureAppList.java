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

/**
 * Lists the manure application records of one field. A row click or the new-record button first
 * asks the server for spreader and storage counts, and back returns the field's refreshed manure
 * records to the previous screen.
 */
public class ManureAppList extends Activity {

    TextView fieldName;

    String fieldNameValue;

    // Referenced in the adapter
    BaseAdapter adapter;

    // Referenced in the setOnItemClickListener event.
    ListView list;

    // The row the user selected, passed on to the edit screen.
    HashMap<String, String> manureAppRow;

    HashMap<String, String> map;

    // Referenced in the setOnItemClickListener event.
    ArrayList<HashMap<String, String>> listOfManureApp = new ArrayList<>();

    // Make context available to be referenced by the adapter
    Context context = this;


    // Kept here so it can be dismissed after the response returns
    private ProgressDialog dialog;

    // Assigned first thing in onCreate and never changed.
    private String azureServerId = null;
    private String msToken = null;
    private String farmNumber = null;
    private String fn = null;

    String resultJsonString = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manureapplist);

        // Recover the passed extras
        Bundle b = getIntent().getExtras();

        // Set important global class variables
        farmNumber = b.getString("farmNumberPass");
        azureServerId = b.getString("azureServerIdPass");
        msToken = b.getString("msTokenPass");
        fn = b.getString("fnPass");

        fieldNameValue = b.getString("fieldNamePass");

        list = (ListView) findViewById(R.id.list);

        // If we retrieved the savedInstanceState, recover the jsonString.
        // We need to
        // do this before we retrieve it the regular way. Because inside
        // those
        // jsonToHash and setUpList need to have the jsonString in memory in
        // order to
        // work.
        if (savedInstanceState != null) {
            // A non-null value here means records came back from the edit or entry screen before
            // the activity was recreated. Those take priority over the launch extra.
            resultJsonString = savedInstanceState.getString("resultJsonStringPass");
        }

        //If resultJsonString is not equal to null, we need to tell this list to refresh itself with that json because
        //it has been saved from a call-back from another activity.
        if (resultJsonString != null) {
            // Rebuilds the rows from resultJsonString rather than from the "jsonString" extra,
            // which may be out of date.
            activityRefreshActions();
        } else {
            // Only reached on a first launch, or when no result was ever received.
            String jsonString = b.getString("jsonString");

            try {
                jsonToHash(new JSONArray(jsonString));
                setUpList();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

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
     * Request code 2 makes returnedArrayDecider open the new-record screen once the spreader and
     * storage checks pass.
     */
    public void newManureAppClicked(View v) {
        String[] paramKeys = {"requestType", "farmNumber"};
        String[] paramValues = {"getIncorporationSpreadersStorages", farmNumber};
        volleyAzurePostObject("tables", "recListPlaceHolder", paramKeys,
                paramValues, 2, true);
    }

    private void newManureRecordActions(JSONArray wholePackage) {
        String jsonString = wholePackage.toString();
        Bundle b = new Bundle();
        Intent sendtask = new Intent(context, ManureAppEntry.class);

        // Use Bundle to pass data
        b.putString("jsonStringPass", jsonString);
        b.putString("azureServerIdPass", azureServerId);
        b.putString("msTokenPass", msToken);
        b.putString("farmNumberPass", farmNumber);
        b.putString("fnPass", fn);

        b.putString("fieldNamePass", fieldNameValue);

        // The data is nested under the extra "c" rather than put as top-level extras, so the
        // receiving screen must read that bundle first. openSpreaderEntry uses putExtras instead.
        sendtask.putExtra("c", b);

        // Make the request for the result.
        startActivityForResult(sendtask, 1);
    }

    private void updateManureRecordActions(JSONArray wholePackage) {
        String jsonString = wholePackage.toString();
        Bundle b = new Bundle();
        Intent sendtask = new Intent(context, ManureAppEditAndDelete.class);

        // Use Bundle to pass data
        b.putString("jsonStringPass", jsonString);
        b.putString("azureServerIdPass", azureServerId);
        b.putString("msTokenPass", msToken);
        b.putString("farmNumberPass", farmNumber);
        b.putString("fnPass", fn);

        b.putString("fieldNamePass", fieldNameValue);

        // manureAppRow is set in the click listener before the request is sent, so it holds the
        // tapped row when the response arrives.
        sendtask.putExtra("manureAppRowPass", manureAppRow);

        sendtask.putExtra("c", b);

        // Make the request for the result.
        startActivityForResult(sendtask, 1);


    }

    /**
     * Appends to listOfManureApp and never clears it, so callers must clear first or rows repeat.
     * A missing key throws JSONException, which ends the loop but keeps the rows already added.
     */
    private void jsonToHash(JSONArray recArray){
        fieldName = (TextView) findViewById(R.id.fieldName);
        try{
            fieldName.setText(fieldNameValue);


            //For each record/member of the array
            for(int i = 0; i<recArray.length(); i++){

                JSONObject actObject = recArray.getJSONObject(i);

                String manureApplicationId = actObject.getString("manureapplicationid");
                String manureSourceId = actObject.getString("manuresourceid");
                String manureApplied = actObject.getString("manureapplied");
                String gallonsTons = actObject.getString("gallonstons");
                String manureApplicationDate = actObject.getString("manureapplicationdate");
                String incorporation = actObject.getString("incorporation");
                String spreaderId = actObject.getString("spreaderid");
                String numberOfLoads = actObject.getString("numberofloads");
                String weatherConditions = actObject.getString("weatherconditons");
                String weatherBefore = actObject.getString("weatherbefore");
                String weatherAfter = actObject.getString("weatherafter");
                String comments = actObject.getString("comments");
                String cropYear = actObject.getString("mnrAppCropYear");


                map = new HashMap<>();
                map.put("manureApplicationIdMap", "" + manureApplicationId);
                map.put("manureSourceIdMap", "" + manureSourceId);
                map.put("manureAppliedMap", "" + manureApplied);
                map.put("gallonsTonsMap", "" + gallonsTons);
                map.put("manureApplicationDateMap","" + manureApplicationDate);
                map.put("incorporationMap","" + incorporation);
                map.put("spreaderIdMap","" + spreaderId);
                map.put("numberOfLoadsMap","" + numberOfLoads);
                map.put("weatherConditionsMap","" + weatherConditions);
                map.put("weatherBeforeMap","" + weatherBefore);
                map.put("weatherAfterMap","" + weatherAfter);
                map.put("commentsMap","" + comments);

                // Joins the two values with a space, e.g. manureapplied "12" and gallonstons "T"
                // show as "12 T".
                map.put("manureDisplayMap", "" + manureApplied + " " + gallonsTons);
                // A cropYear of "7" shows as "Crop Year 7".
                map.put("cropYearMap","Crop Year " + cropYear);

                // Save Map to Array List
                listOfManureApp.add(map);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }//Ends jsonToHash

    /**
     * The adapter keeps a reference to listOfManureApp itself. Refreshes must clear and refill
     * that same list, not replace it, or the rows stop updating.
     */
    private void setUpList(){

        // Alternating row colors
        adapter = new SimpleAdapter(context, listOfManureApp, R.layout.manureapplistitems,
                new String[]{"manureApplicationDateMap", "cropYearMap", "manureDisplayMap"}, new int[]{R.id.manureAppDate, R.id.cropYear, R.id.manureApplied}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Even positions are dimGray and odd ones black, starting with dimGray at 0. Both
                // branches set a colour because recycled rows keep their old one.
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

        list.setAdapter(adapter);

        // When the user clicks an entry in the manure application list
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                System.out.println(position);
                System.out.println(id);

                // Remember the row that was picked.
                manureAppRow = listOfManureApp.get(position);

                String[] paramKeys = {"requestType", "farmNumber"};
                String[] paramValues = {"getIncorporationSpreadersStorages", farmNumber};
                // Request code 1 leads to the edit screen once the checks pass.
                volleyAzurePostObject("tables", "recListPlaceHolder", paramKeys, paramValues, 1, true);

                return;
            }
        });
    }

    private void openSpreaderEntry(){
        Toast.makeText(context, "You must enter a spreader before you can interact with manure records.",Toast.LENGTH_LONG).show();
        //Setup for going to spreader entry activity
        Bundle c = new Bundle();
        Intent i = new Intent(getApplicationContext(), SpreaderEntry.class);

        //Put data in the bundle so that it is passed to the next page.
        c.putString("azureServerIdPass", azureServerId);
        c.putString("msTokenPass", msToken);
        c.putString("farmNumberPass", farmNumber);
        i.putExtras(c);

        // onActivityResult ignores request code 2, so coming back from spreader entry does not
        // refresh this list.
        startActivityForResult(i, 2);
    }//Ends openSpreaderEntry

    private void noStorageMessage(){
        Toast.makeText(context, "You don't have any manure sources.  You will need to contact Example Crop Association and have them help you enter some sources before you can use this feature.",Toast.LENGTH_LONG).show();
    }//Ends noStorageMessage

    /**
     * On Back pressed, requests the manure data and returns it to the previous screen.
     *
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the screen closes only when manureRecsActions runs after a code
        // 3 response. If the request fails, the user stays here.
        String[] paramKeys = {"fn"};
        String[] paramValues = {fn};
        volleyAzurePostObject("tables", "manurePlaceHolder", paramKeys,
                paramValues, 3, true);

    }//Ends onBackPressed

    private void manureRecsActions(JSONArray wholePackage) {
        //Intent
        Intent i = new Intent();

        String jsonString = wholePackage.toString();

        // Pass the data back to the previous screen using the Bundle
        Bundle b = new Bundle();
        b.putString("jsonString" , jsonString);
        i.putExtras(b);

        setResult(RESULT_OK, i);
        //Closes "this"
        ManureAppList.this.finish();
    }//Ends manureRecsActions


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // data is read only for RESULT_OK from the edit or entry screens.
        if(resultCode == RESULT_OK && requestCode == 1){
            Bundle receivedBundle = data.getExtras();

            // Kept in a field so onSaveInstanceState can preserve it across recreation.
            resultJsonString = receivedBundle.getString("jsonString");

            activityRefreshActions();
        }
    }//onActivityResult

    /**
     * Refreshes the screen from resultJsonString.  Sets up the adapter if required.
     */
    private void activityRefreshActions(){

        // Needed because jsonToHash appends.
        if(listOfManureApp != null){
            listOfManureApp.clear();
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
    }//Ends activityRefreshActions

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // May store null, which sends onCreate back to the launch extra after recreation.
        savedInstanceState.putString("resultJsonStringPass", resultJsonString);

    }//ends onSaveInstanceState

    //Decides what to do with the array that was returned.
    private void returnedArrayDecider(JSONArray wholePackage, int requestCode) {
        // Codes 1 and 2 expect the first element to carry spreaderChecker and storageChecker. An
        // empty array throws in getJSONObject(0) and nothing happens. A missing storage is
        // reported before a missing spreader.
        if(requestCode<3){
            try {
                int spreaderChecker =  wholePackage.getJSONObject(0).getInt("spreaderChecker");
                int storageChecker =  wholePackage.getJSONObject(0).getInt("storageChecker");

                if(storageChecker == 0){
                    noStorageMessage();
                }else if(spreaderChecker == 0){
                    openSpreaderEntry();
                }else{

                    if(requestCode == 1){
                        updateManureRecordActions(wholePackage);
                    }else if(requestCode == 2) {
                        newManureRecordActions(wholePackage);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }//Ends try catch

        }else{
            // Code 3 comes only from onBackPressed.
            manureRecsActions(wholePackage);
        }

    }// Ends returnedArrayDecider

    //Decides what to do with object once the response is returned.
    private void returnedObjectDecider(JSONObject wholePackage, int requestCode) {

    }//Ends returnedObjectDecider

    /**
     * Pairs keys[i] with values[i], so values must be at least as long as keys. Keys {"fn"} and
     * values {"12"} give {"fn":"12"}. A null value leaves that key out of the JSON.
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
        // Table "tables" and placeHolder "manurePlaceHolder" give the path "/tables/manurePlaceHolder".
        String url = "https://mobile-service.example/" + table + "/" + placeHolder;

        if(showDialog) {
            // Each call replaces the dialog field, so only the newest dialog can be dismissed by
            // the handlers or onPause.
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();
        }

        final String requestBody = jsonfyParams(paramKeys, paramValues);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed but not nulled, so a later onPause dismisses it
                        // again.
                        if (dialog != null)
                            dialog.dismiss();
                        System.out.println("response is here");
                        System.out.println(response);
                        try {
                            // Object parsing is tried first and an array is the fallback. On this
                            // screen object responses reach an empty decider, so only array
                            // replies have any effect.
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
                // Matches the UTF-8 encoding used in getBody.
                return "application/json; charset=utf-8";
            }

        };
        // Add the request to the RequestQueue.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    } //Ends volleyAzurePostObject

}//Ends ManureAppList
