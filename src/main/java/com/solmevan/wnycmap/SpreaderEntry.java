/*
 * Collects a new spreader's description, capacity and liquid/solid unit, and posts it to a
 * mobile-service table over Volley. It then fetches the farm's refreshed spreader list and hands
 * it back to the calling Activity as its result. onCreate reads the service key, token and farm
 * number from the Intent extras and fills the unit spinner. insertClicked checks the fields and
 * sends request type 1; when the response parses as a JSON array, requestHandler shows a toast and
 * calls refreshSpreaderList, whose request type 3 ends in setResult and finish. The dialog field
 * is shared between the request code and onPause, which dismisses and clears it.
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

public class SpreaderEntry extends Activity {
	
	Context context = this;

	/** Values passed in through the Bundle, plus the current spinner selection. */
	private String azureServerId,
					msToken,
					farmNumber,
					liquidSolidSelection;
	
	/**
	 * Farm number as sent with inserts; the list refresh sends the full farmNumber instead.
	 */
	private String shortFarmNumber = null;
	
	Spinner liquidSolid;

	/** Entry fields for the spreader description and capacity. */
	EditText spreaderDescription, capacity;

	/** Values pulled from entry fields. */
	String spreaderCapacity, description;

	/** Progress Dialog used to indicate background processes. */
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.spreadersentry);

		spreaderDescription = (EditText) findViewById(R.id.spreaderDescription);
		capacity = (EditText) findViewById(R.id.capacity);

		liquidSolid = (Spinner) findViewById(R.id.liquidSolid);

		// Application of the Array to the Spinner
		// generate a list
		// create an adapter from the list
		List<String> list = new ArrayList<String>();
		// These display texts are also the values insertClicked compares against: "Gallons" maps
		// to a Liquid spreader, and anything else maps to Solid.
		list.add("Gallons");
		list.add("Tons");
		ArrayAdapter<String> spinnerArrayAdapter = 
			new ArrayAdapter<String>(
				context, 
				android.R.layout.simple_spinner_item, 
				list);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        // set the adapter for the Spinner
		liquidSolid.setAdapter(spinnerArrayAdapter);
		
		// Restoring saved data from Bundle
		Bundle extras = getIntent().getExtras();
		// All three extras are read without a null check on the Bundle, so the caller must start
		// this Activity with extras; SpreaderList passes these three keys.
		azureServerId = extras.getString("azureServerIdPass");
		msToken = extras.getString("msTokenPass");
		farmNumber = extras.getString("farmNumberPass");
		
		// Cut the farm number off at the first "o"
    	if(farmNumber.indexOf("o")>1) {
    		shortFarmNumber = farmNumber.substring(0,farmNumber.indexOf("o"));
    	} else {
    		shortFarmNumber = farmNumber;
    	}
		
		System.out.println(farmNumber);

        // The listener is attached before setSelection so that selection events update
        // liquidSolidSelection, which insertClicked reads.
        addListenerOnSpinnerItemSelection();
        
        liquidSolid.setSelection(0);

	}
	
	/**
	 * Button handler for the insert action. It only sends when both fields have at least one
	 * character; otherwise it shows an alert and sends nothing.
	 */
	public void insertClicked(View v) {
	
		spreaderCapacity = capacity.getText().toString();
		description = spreaderDescription.getText().toString();
		
		/** Just checking to make sure capacity and description are not empty before sending to database. */
		if (spreaderCapacity.length() >= 1 && description.length() >= 1) {
			
			// Parallel arrays: jsonfyParams pairs index i of paramName with index i of paramVal,
			// so both must keep the same length and order.
			String[] paramName = new String[5];
			String[] paramVal = new String[5];
			
			paramName[0] = "requestType";
			paramVal[0] = "spreadersInsert";
			
			paramName[1] = "farmNumber";
			paramVal[1] = shortFarmNumber;
			
			paramName[2] = "spreaderDescription";
			paramVal[2] = spreaderDescription.getText().toString();
			
			paramName[3] = "spreaderType";
			if(liquidSolidSelection.equals("Gallons")) {
				paramVal[3] = "Liquid";
			} else {
				paramVal[3] = "Solid";
			}
			
			paramName[4] = "spreaderCapacity";
			paramVal[4] = spreaderCapacity;
				
			// Request type 1 routes a JSON-array response to the insert branch of requestHandler.
			volleyAzurePostObject("tables", "manureTransactionsPlaceHolder", paramName, paramVal, 1, true);
				
		} else {		
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("More Information Required")
			.setMessage(
					"You need to add a spreader description or spreader capacity.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					//Dialog closes on its own
				}
			}).show();
		}
	}
	
	public void addListenerOnSpinnerItemSelection() {
	    liquidSolid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	       @Override
	       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	           liquidSolidSelection = parent.getItemAtPosition(pos).toString();
	           System.out.println(liquidSolidSelection); 
	           }

	        @Override 
	        public void onNothingSelected(AdapterView<?> parent) { 
	            System.out.println("Is this working");
	        } 
	    });
	}


	/**
	 * Dismisses the dialog when the Activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
	    if (dialog != null) {
	        dialog.dismiss();
	        dialog = null;
	    }
	}
	
	/**
	 * Acts only on the codes listed, and any other value does nothing. Types 1 and 2 both chain
	 * into a list refresh, so a successful write is followed by a second request before the
	 * Activity finishes.
	 */
	private void requestHandler(int requestType, JSONArray resultsArray) {
	// 1 = Insert to database
	// 2 = Update database
	// 3 = Refreshed spreader list returned to the caller

		if(requestType == 1){
			
			CharSequence text = "Spreader Inserted";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			refreshSpreaderList();
		} else if(requestType == 2){
			
			CharSequence text = "Spreader Updated";
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, text, duration);
			toast.show();

			refreshSpreaderList();
		} else if(requestType == 3){
			
			// The refreshed array travels back as a string under "jsonString", which
			// SpreaderList's onActivityResult parses to rebuild its list.
			Intent intent = new Intent();
			intent.putExtra("jsonString", resultsArray.toString());
			setResult(RESULT_OK, intent);			
			finish();
			
		}

	}
	
/**
 * Posts a spreaderList request for the full farm number with request type 3, so its array response
 * finishes this Activity.
 */
private void refreshSpreaderList() {
		
		String[] parmName = new String[2];
		String[] parmVal = new String[2];
		
		parmName[0] = "farmNumber";
		parmVal[0] = farmNumber;

		parmName[1] = "requestType";
		parmVal[1] = "spreaderList";

		volleyAzurePostObject(
				"tables", 
				"recListPlaceHolder", 
				parmName, 
				parmVal,
				3,
				true
				);
		
	}

	/**
	 * Java API call inserting parameters into JSON String.
	 * 
	 * @param keys
	 *            - Desired variable names
	 * @param values
	 *            - Variable values
	 * 
	 * @return String of JSON object.
	 */
	private String jsonfyParams(String keys[], String values[]) {

		// Pairs keys[i] with values[i] for every key. A values array shorter than keys throws
		// ArrayIndexOutOfBoundsException, and a failing put is only printed and skipped.
		JSONObject jsonObj = new JSONObject();
		for (int counter = 0; counter < keys.length; counter++) {
			try {
				jsonObj.put(keys[counter], values[counter]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj.toString();
	}

	private void volleyAzurePostObject(
			String tableOrApi, 
			String tableName, 
			String tableParameters[], 
			String parameterValues[], 
			final int requestType, 
			Boolean showDialog 
						) {
		
		// The endpoint path is the two arguments appended to the base; for example, "tables" and
		// "recListPlaceHolder" give .../tables/recListPlaceHolder.
		String url = "https://mobile-service.example/"+tableOrApi+"/"+tableName;
		
		// The new dialog replaces the field, so onPause and the response listeners dismiss
		// whichever dialog was shown last.
		if (showDialog) {
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}
		

		// Built once here and captured by the anonymous request's getBody below.
		final String requestBody = jsonfyParams(tableParameters, parameterValues);

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (dialog != null) {
							dialog.dismiss();
						}
						
						System.out.println("response is here");
						System.out.println(response);

						// The response is first tried as a JSON object, and an object is only
						// printed and never reaches requestHandler. Only when that parse fails is
						// it retried as an array, which triggers the insert, update or refresh
						// handling.
						try {
							JSONObject jsonObj = new JSONObject(
									response);
							System.out.println("object");
							System.out
									.println(jsonObj.toString());

						} catch (JSONException ex) {
							try {
								JSONArray resultsArray = new JSONArray(
										response);
								System.out.println("Array");
								System.out
										.println(resultsArray
												.toString());

								requestHandler(
										requestType,
										resultsArray
										);

							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or HTTP error the dialog is dismissed and a toast is shown.
						// requestHandler is not called, so the Activity stays open.
						if (dialog != null) {
							dialog.dismiss();
						}
						Log.d("ERROR", "error => " + error.toString());
						Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders()
					throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/json");
				// The service key from the Intent extras goes in this header on every request.
				params.put("X-ZUMO-APPLICATION", azureServerId);
				return params;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// The body is the JSON built by jsonfyParams, encoded as UTF-8 to match the
					// content type declared below.
					return requestBody == null ? null : requestBody
							.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf(
							"Unsupported Encoding while trying to get the bytes of %s using %s",
							requestBody, "utf-8");
					return null;
				}
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};

		// Add the request to the RequestQueue.
		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}
	
	private void returnedArrayDecider(JSONArray resultsArray,
			String command) {
	}

	private void returnedObjectDecider(JSONObject jsonObj, String command) {
	}

}
