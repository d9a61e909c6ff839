/*
 * Shows a farm's field plantings as a list and sends follow-up requests to a remote service.
 * onCreate turns a JSON array into row maps in hashList, either from the saved state or from the
 * "jsonString" extra, and setUpList binds those rows to the ListView. Tapping a row, pressing the
 * report button, or coming back from a started activity calls volleyAzurePostObject with a
 * returnState code. When the response is an array, returnedArrayDecider routes it by that code: 1
 * opens PlantingList, 4 opens GetExportCode, and 5 reloads this list. hashList, adapter,
 * resultJsonString and fn are shared between these callbacks.
 */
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

public class AllFieldsPlantingList extends Activity {
	ListView list;
	/**
	 * One map per planting row. The adapter holds this same list object, so activityRefreshActions
	 * clears and refills it in place rather than replacing it.
	 */
	ArrayList<HashMap<String, String>> hashList = new ArrayList<HashMap<String, String>>();
	Context context = this;
	/**
	 * Sent as the X-ZUMO-APPLICATION header on every request and passed on to each started
	 * activity.
	 */
	private String azureServerId = null;
	private String msToken = null;
	private String farmNumber = null;
	/**
	 * Set by the row click handler before its request goes out, then read by
	 * updatePlantingRecordActions when the response arrives.
	 */
	private String fn = null;
	HashMap<String,String> hashListRow;
	HashMap<String,String> map;
	BaseAdapter adapter;
	private ProgressDialog dialog;
	/**
	 * Holds the latest array from requery, returnState 5, and is saved in onSaveInstanceState so a
	 * recreated activity rebuilds the list from it.
	 */
	String resultJsonString = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allfieldsplantinglist);

	    //Get extras
	    Bundle b = getIntent().getExtras();
	    farmNumber = b.getString("farmNumberPass");
	    azureServerId = b.getString("azureServerIdPass");
	    msToken = b.getString("msTokenPass");

	    //Set up list
	    list = (ListView) findViewById(R.id.list);

	    if (savedInstanceState != null) {
	        resultJsonString = savedInstanceState.getString("resultJsonStringPass");
	    }

	    // A saved result takes priority over the extra. On first launch, or before any requery, it
	    // is null and the original "jsonString" extra is parsed instead.
	    if (resultJsonString != null) {
	        activityRefreshActions();
	    } else {
	        String jsonResult = b.getString("jsonString");
		    try {
			    JSONArray jsonObjects = new JSONArray(jsonResult);
			    jsonToHash(jsonObjects);
			    setUpList();
		    } catch (JSONException e) {
			    e.printStackTrace();
		    }
	    }
		

	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here stops the dialog outliving a paused window. Setting it to null makes the
		// response callbacks skip their own dismiss.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Appends to hashList without clearing it, so a refresh must clear the list first. getString
	 * throws on a missing key, which ends the loop, so rows parsed before the bad object stay in
	 * the list.
	 */
	private void jsonToHash(JSONArray jsonObjects){
		System.out.println(jsonObjects);
		// Put data into key-value format for the list view
		try {
			for (int i = 0; i < jsonObjects.length(); i++) {
				JSONObject o = jsonObjects.getJSONObject(i);
				String fn = o.getString("fn");
				String fieldName = o.getString("fieldname");
				String crop = o.getString("cropdescription");
				String plantingDate = o.getString("plantingdate");
				String variety = o.getString("variety");
				String traits = o.getString("traits");
				String acresPlanted = o.getString("acresplanted");
				// For example, "acresplanted" of "12.5" gives "12.5 Acres Planted", the text shown
				// in the row. The raw value is kept separately under acresPlantedMap.
				String acresPlantedFullText = acresPlanted + " Acres Planted";
				map = new HashMap<String, String>();
				map.put("fnMap", fn);
				map.put("cropDescriptionMap", crop);
				map.put("plantingDateMap", plantingDate);
				map.put("fieldNameMap", fieldName);
				map.put("varietyMap", variety);
				map.put("traitsMap", traits);
				map.put("acresPlantedMap", acresPlanted);
				map.put("acresPlantedDisplayMap", acresPlantedFullText);
				hashList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setUpList(){
		// The two arrays pair up by index, six keys to six views. fnMap is not displayed but stays
		// in the map for the click lookup.
		adapter = new SimpleAdapter(context, hashList,
				R.layout.allfieldsplantinglistitems, 
				new String[] { "fieldNameMap", "cropDescriptionMap", "varietyMap", "traitsMap", "plantingDateMap", "acresPlantedDisplayMap" }, 
				new int[] { R.id.fieldName, R.id.crop, R.id.variety, R.id.traits, R.id.plantingDate, R.id.acresPlanted}) { 
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position,convertView,parent);
				// Views are recycled, so the colour is set on every call. Position 0 gets dimGray,
				// 1 gets black, 2 gets dimGray, and so on.
				if (position % 2 == 0){
					view.setBackgroundColor(context.getResources().getColor(R.color.dimGray));
				} else {
					view.setBackgroundColor(context.getResources().getColor(R.color.black));
				}
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				System.out.println(position);
				System.out.println(id);
				// position indexes hashList directly because the adapter's rows are the list's
				// elements in order.
				hashListRow = hashList.get(position);
				fn = hashListRow.get("fnMap");
				String[] paramVarName = {"requestType", "fn"};
				String[] paramVarValue = {"plantingList", fn};
				// returnState 1 sends the array response to updatePlantingRecordActions, which
				// needs the fn stored just above.
				volleyAzurePostObject("tables", "recListPlaceHolder", paramVarName, paramVarValue, 1, true); // 1 is for get plantingList
			}

		});	
	}

	public void plantingReportClicked(View view) {
		String[] paramVarName = {"farmNumber", "requestType"};
		String[] paramVarValue = {farmNumber, "emailAddress"};
		// returnState 4 sends the array response to reportGenActions.
		volleyAzurePostObject("tables", "recListPlaceHolder", paramVarName, paramVarValue, 4, true); // 4 is for get planting report. 
	}

	private void reportGenActions(JSONArray jsonObjects, int returnState){
		String jsonString = jsonObjects.toString();

		//Set up a bundle to pass necessary variables
		Bundle b = new Bundle();
		Intent passingIntent = new Intent();

		b.putString("requestTypePass", "planting");

		//Call activity
		passingIntent = new Intent(AllFieldsPlantingList.this, GetExportCode.class);
		b.putString("jsonString", jsonString);
		b.putString("farmNumberPass", farmNumber);
		b.putString("msTokenPass", msToken);
		b.putString("azureServerIdPass", azureServerId);
		passingIntent.putExtras(b);

		// returnState becomes the request code, but onActivityResult ignores it.
		startActivityForResult(passingIntent, returnState);
	}

	//Reload the list when returning from a started activity.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Every return from a started activity reloads the list, whatever the request or result
	    // code.
	    requery();
	}

	private void requery() {
		String[] paramVarName = {"farmNumber", "requestType"};
		String[] paramVarValue = {farmNumber, "farmPlantingList"};
		// returnState 5 stores the response and rebuilds the list through returnedArrayDecider.
		volleyAzurePostObject("tables", "recListPlaceHolder", paramVarName, paramVarValue, 5, true);
	}

	private void updatePlantingRecordActions(JSONArray jsonObjects){
		String jsonString = jsonObjects.toString();

		//Set up a bundle to pass necessary variables
		Bundle b = new Bundle();
		Intent passingIntent = new Intent();

		passingIntent = new Intent(context, PlantingList.class);
		b.putString("jsonString", jsonString);
		b.putString("azureServerIdPass", azureServerId);
		b.putString("msTokenPass", msToken);
		b.putString("farmNumberPass", farmNumber);
		b.putString("fnPass", fn);
		passingIntent.putExtras(b);

		startActivityForResult(passingIntent, 1);
	}

	/**
	 * The adapter is created only when none exists yet, which happens when onCreate took the
	 * saved-state path. Otherwise notifyDataSetChanged redraws the existing adapter over the
	 * refilled hashList.
	 */
	private void activityRefreshActions(){
        // Clear the old list
        if (hashList != null) {
            hashList.clear();
        }
        // Recreate the hashList
        try {
            JSONArray jsonObject = new JSONArray(resultJsonString);
            jsonToHash(jsonObject);
            if (adapter == null){
                setUpList();
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("resultJsonStringPass", resultJsonString);
    }
	


	private void returnedArrayDecider(JSONArray jsonObjects, int returnState){
		// Codes 1, 4 and 5 have actions. Any other code, 2 and 3 included, is dropped.
		if(returnState < 3){
			if(returnState == 1){
				updatePlantingRecordActions(jsonObjects);
			}
		} else {
			if (returnState == 4) {
				reportGenActions(jsonObjects, returnState);
			} 
			else if (returnState == 5) {
				// Stored before the refresh because activityRefreshActions reads the field rather
				// than a parameter.
				resultJsonString = jsonObjects.toString();
				activityRefreshActions();
			}
		}
	}

	private void returnedObjectDecider(JSONObject jsonObject, int returnState){

	}

	/**
	 * Pairs names and values by index, so paramVarValue must be at least as long as paramVarName.
	 * For example, {"farmNumber","requestType"} with {"12","farmPlantingList"} gives
	 * {"farmNumber":"12","requestType":"farmPlantingList"}.
	 */
	private String jsonfyParams(String[] paramVarName, String[] paramVarValue){
		JSONObject postDataJson = new JSONObject();

		for (int i = 0; i < paramVarName.length; i++){
			try {
				postDataJson.put(paramVarName[i], paramVarValue[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
		return postDataJson.toString();		
	}

	private void volleyAzurePostObject(String tableOrApi, String tableOrApiName, String[] paramVarName, String[] paramVarValue, int returnState, Boolean dialogOn){

		String url = "https://mobile-service.example/" + tableOrApi + "/" + tableOrApiName;

		// A new dialog replaces the field each time. onPause and the callbacks only dismiss the
		// current one.
		if (dialogOn == true){
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}

		// Built once and declared final so the anonymous request can return it from getBody.
		final String requestBody = jsonfyParams(paramVarName, paramVarValue);

		StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(AllFieldsPlantingList.this.dialog != null){
					AllFieldsPlantingList.this.dialog.dismiss();
				}
				System.out.println("response is here");
				System.out.println(response);
				try{
					// The response is parsed as a JSON object first. If that throws, it is parsed
					// as an array; if both fail, the error is only printed and no decider runs.
					JSONObject jsonObject= new JSONObject(response);
					System.out.println("object");
					System.out.println(jsonObject.toString());
					returnedObjectDecider(jsonObject, returnState);
				} catch (JSONException e) {
					try {
						JSONArray jsonObjects= new JSONArray(response);
						System.out.println("Array");
						System.out.println(jsonObjects.toString());
						returnedArrayDecider(jsonObjects, returnState);
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(AllFieldsPlantingList.this.dialog != null){
					AllFieldsPlantingList.this.dialog.dismiss();
				}
				Log.d("ERROR","error => "+error.toString());
				// Any network or HTTP failure ends here with a toast, and no state changes.
				Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
				){
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// The JSON text is encoded as UTF-8 to match the content type above.
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
					return null;
				}
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("Accept","application/json");         
				// Accept and the server id are the only headers sent with the request.
				params.put("X-ZUMO-APPLICATION", azureServerId);
				return params;
			}
		};
		
		// The request goes onto the shared singleton queue. Its callbacks arrive later, possibly
		// after onPause has already cleared the dialog.
		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}	
}
