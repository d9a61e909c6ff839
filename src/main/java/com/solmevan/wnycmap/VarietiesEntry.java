/*
 * Lets the user enter a variety for a farm's crop and posts it as JSON to a mobile service table,
 * then asks the same service for the farm's updated variety list and hands that list back to the
 * calling Activity. onCreate reads the server id, farm number and a crops JSON array from the
 * passed Bundle, and uses the array to fill the crop spinner. Every request goes through
 * volleyAzurePostObject, which queues a POST on the shared MySingleton queue and passes any JSON
 * array reply to requestHandler with a numeric request type. Types 1, 2 and 4 show a toast and
 * then start the refresh. The refresh's type 3 reply sets the result and finishes.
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

/**
 * Screen for adding one variety. A successful insert triggers a fresh variety-list request, and
 * that list is handed back to the caller as the "jsonString" result.
 */
public class VarietiesEntry extends Activity {

	/**
	 * Kept as a field so the anonymous listeners and dialog builders can reach the Activity
	 * without writing VarietiesEntry.this.
	 */
	Context context = this;

	/** Values passed in through the Bundle, plus the crop id of the current spinner selection. */
	protected String azureServerId,
					msToken,
					farmNumber,
					cropIdSelection;

	/** Crop ids in spinner order. */
	protected List<String> cropId = new ArrayList<String>();

	Spinner crop;

	/** Entry fields for the variety. */
	EditText company, variety, traits, dayLength;

	/** Progress Dialog used to indicate background processes. */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// layoutId and passedValues are hooks: VarietiesEditAndDelete overrides them to use its
		// own layout and read its values from the "c" Bundle extra.
		setContentView(layoutId());

		crop = (Spinner) findViewById(R.id.crop);
		company = (EditText) findViewById(R.id.company);
		variety = (EditText) findViewById(R.id.variety);
		traits = (EditText) findViewById(R.id.traits);
		dayLength = (EditText) findViewById(R.id.dayLength);

		Bundle extras = passedValues();
		azureServerId = extras.getString("azureServerIdPass");
		msToken = extras.getString("msTokenPass");
		farmNumber = extras.getString("farmNumberPass");

		// Fills cropId before any request can be made, so cropIdSelection can later be looked up
		// by spinner position.
		setUpCropSpinner(extras.getString("jsonStringPass"));
	}

	protected int layoutId() {
		return R.layout.varietiesentry;
	}

	/** The caller's values: top-level extras here. */
	protected Bundle passedValues() {
		return getIntent().getExtras();
	}

	/**
	 * Shows the crops of the getCrops array by description; the selection keeps the crop id.
	 */
	private void setUpCropSpinner(String cropsJson) {
		List<String> cropDescription = new ArrayList<String>();
		try {
			JSONArray crops = new JSONArray(cropsJson);
			for (int i = 0; i < crops.length(); i++) {
				// cropId and cropDescription are filled in the same loop, so spinner position i
				// shows description i and maps to id i.
				cropId.add(crops.getJSONObject(i).getString("cropid"));
				cropDescription.add(crops.getJSONObject(i).getString("cropdescription"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, cropDescription);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		crop.setAdapter(spinnerArrayAdapter);
		crop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// pos indexes the adapter built from cropDescription, so the same index into
				// cropId gives the matching crop id.
				cropIdSelection = cropId.get(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void insertClicked(View v) {

		/** A variety needs a name before it is sent to the database. */
		if (variety.getText().toString().length() >= 1) {

			String[] paramName = {"requestType", "farmNumber", "cropId", "company", "variety",
					"traits", "dayLength"};
			String[] paramVal = {"varietyInsert", farmNumber, cropIdSelection,
					company.getText().toString(), variety.getText().toString(),
					traits.getText().toString(), dayLength.getText().toString()};

			// Request type 1 makes requestHandler toast "Variety Inserted" and then refresh the
			// list.
			volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder", paramName, paramVal, 1, true);

		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle("More Information Required")
			.setMessage("You need to add a variety name.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//Dialog closes on its own
				}
			}).show();
		}
	}

	/**
	 * Dismisses the dialog when the Activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (dialog != null) {
			dialog.dismiss();
			// Clearing the field makes the response and error listeners skip dismissing a dialog
			// that is already gone.
			dialog = null;
		}
	}

	private void requestHandler(int requestType, JSONArray resultsArray) {
	// 1 = Insert, 2 = Update and 4 = Delete, each followed by a refresh
	// 3 = Refreshed variety list returned to the caller

		if (requestType == 3) {
			Intent intent = new Intent();
			intent.putExtra("jsonString", resultsArray.toString());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Indexed directly by requestType: 1 gives "Variety Inserted", 2 gives "Variety
			// Updated", 4 gives "Variety Deleted".
			String[] done = {"", "Variety Inserted", "Variety Updated", "", "Variety Deleted"};
			Toast.makeText(context, done[requestType], Toast.LENGTH_LONG).show();
			refreshVarietyList();
		}
	}

	private void refreshVarietyList() {
		String[] parmName = {"farmNumber", "requestType"};
		String[] parmVal = {farmNumber, "varietyList"};
		// Type 3 routes this reply back into the first branch of requestHandler, so each
		// successful change ends by returning the list.
		volleyAzurePostObject("tables", "recListPlaceHolder", parmName, parmVal, 3, true);
	}

	/**
	 * Java API call inserting parameters into JSON String.
	 */
	private String jsonfyParams(String keys[], String values[]) {

		JSONObject jsonObj = new JSONObject();
		// Keys and values are paired by index, and keys.length sets the count. For example,
		// {"farmNumber","requestType"} with {"7","varietyList"} gives
		// {"farmNumber":"7","requestType":"varietyList"}. A null value, such as an unset
		// cropIdSelection, leaves its key out, because org.json put removes the mapping.
		for (int counter = 0; counter < keys.length; counter++) {
			try {
				jsonObj.put(keys[counter], values[counter]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj.toString();
	}

	protected void volleyAzurePostObject(
			String tableOrApi,
			String tableName,
			String tableParameters[],
			String parameterValues[],
			final int requestType,
			Boolean showDialog
						) {

		// MySingleton may replace the scheme and host when the serviceUrl system property is set,
		// and keep the "/tables/name" path.
		String url = "https://mobile-service.example/"+tableOrApi+"/"+tableName;

		if (showDialog) {
			// Stored in the field rather than a local so onPause can dismiss it if the Activity
			// pauses before the reply arrives.
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}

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

						// Only an array response reaches requestHandler; an object is logged.
						try {
							// A reply that parses as an object is only printed. Only a reply that
							// fails as an object and then parses as an array moves the flow on.
							JSONObject jsonObj = new JSONObject(response);
							System.out.println("object");
							System.out.println(jsonObj.toString());
						} catch (JSONException ex) {
							try {
								JSONArray resultsArray = new JSONArray(response);
								System.out.println("Array");
								System.out.println(resultsArray.toString());
								requestHandler(requestType, resultsArray);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (dialog != null) {
							dialog.dismiss();
						}
						Log.d("ERROR", "error => " + error.toString());
						// On failure the screen stays open with its fields intact, so the user can
						// press the button again.
						Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/json");
				// Sends the azureServerId from the Bundle as the application header on every
				// request.
				params.put("X-ZUMO-APPLICATION", azureServerId);
				return params;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// The body is the JSON text built before the request was created, encoded as
					// UTF-8 to match getBodyContentType.
					return requestBody == null ? null : requestBody.getBytes("utf-8");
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

		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}
}
