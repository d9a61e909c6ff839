/*
 * Collects one planting record for a field and posts it to a remote mobile service. onCreate reads
 * the service key, field identifiers and a JSON string of crop and variety data from the starting
 * intent. It cuts tag-marked crop and variety lists out of that data to fill two spinners, whose
 * listeners record the chosen ids. The date starts as today and can be changed through
 * DatePickerFragment, which calls back into dateGetter. insertClicked sends the record through
 * Volley, and a JSON-array reply goes through requestHandler. That insert reply triggers a
 * planting-list request, whose reply is returned as the activity result before it finishes.
 */
package com.solmevan.wnycmap;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantingEntry extends FragmentActivity {
	
	private static final String APP_URL = "https://mobile-service.example/";
	/**
	 * Sent as the X-ZUMO-APPLICATION header on every request built by volleyAzurePostObject.
	 */
	private String azureServerId;
	private String msToken;
	TextView fieldName;
	EditText date;
	Spinner crop;
	Spinner variety;
	EditText population;
	EditText acresPlanted;
	EditText equipment;
	EditText comments;
	String fieldNameValue;
	String fn;
	private String farmNumber;
	/**
	 * Set only by the spinner listeners, so they stay null until a spinner reports a selection.
	 */
	String cropSelection;
	String cropIdSelection;
	String varietyIdSelection;
	/**
	 * Holds the date text sent as plantingDate, built by dateGetter as month/day/year with no zero
	 * padding.
	 */
	String pickedDate;
	int mYear;
	int mMonth;
	int mDay;
	String populationString;
	String acresPlantedString;
	String equipmentString;
	String commentsString;
	Context context = this;
	/**
	 * Shared by volleyAzurePostObject, its response callbacks and onPause; each request that asks
	 * for a dialog replaces it.
	 */
	private ProgressDialog dialog;
	TextView plannedCrop;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.plantingentry);
		fieldName = (TextView) findViewById(R.id.fieldName);
		date = (EditText) findViewById(R.id.date);
		crop = (Spinner) findViewById(R.id.crop);
		variety = (Spinner) findViewById(R.id.variety);
		population = (EditText) findViewById(R.id.population);
		acresPlanted = (EditText) findViewById(R.id.acresPlanted);
		equipment = (EditText) findViewById(R.id.equipment);
		comments = (EditText) findViewById(R.id.comments);
		
		// Expects a bundle under the key "c". getBundleExtra returns null when it is missing, and
		// the reads below would then throw.
		Intent starter = getIntent();
		Bundle b = starter.getBundleExtra("c");
		azureServerId = b.getString("azureServerIdPass");
		msToken = b.getString("msTokenPass");
		String jsonString = b.getString("jsonStringPass");
		System.out.println(jsonString);
		fieldNameValue = b.getString("fieldNamePass");	
		fn = b.getString("fnPass");
		farmNumber = b.getString("farmNumberPass");
		
		fieldName.setText(fieldNameValue);
		
		// Runs after the views are bound, because it attaches adapters to the crop and variety
		// spinners.
		extractValuesFromJson(jsonString);
		
		// default date setter
				setDefaultDate();
	}

	/**
	 * Expects a JSON array whose first object has string fields "crops" and "varieties". Both
	 * strings are read before either spinner is set up, so bad JSON or a missing key only prints
	 * the stack trace and leaves both spinners without adapters.
	 */
	private void extractValuesFromJson(String jsonString) {
		try {
			JSONArray cropsandvarieties = new JSONArray(jsonString);
			 JSONObject crops= cropsandvarieties.getJSONObject(0);
			String cropsString = crops.getString("crops");
			String varietiesString = crops.getString("varieties");
			setUpCropsSpinner(cropsString);
			setUpVarietiesSpinner(varietiesString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id list and description list are built separately and indexed by the same spinner
	 * position. So the crop text must hold cropid and cropdescription entries in the same order
	 * and count. With ids [7, 9] and descriptions [Corn, Soy], choosing position 1 stores "9" and
	 * "Soy".
	 */
	private void setUpCropsSpinner(String cropsString) {
		final List<String> cropId = buildList(cropsString, "cropid");
		System.out.println("crop Id Works");
		final List<String> cropDescription = buildList(cropsString, "cropdescription");
		System.out.println("crop works");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
		        android.R.layout.simple_spinner_item, cropDescription);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		crop.setAdapter(adapter);
		crop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{ 
		public void onItemSelected(final AdapterView<?> parent, final View v, 
		final int position, final long id) 
		{ 
			cropIdSelection = cropId.get(position);
			cropSelection = cropDescription.get(position);
		}                		
		public void onNothingSelected(final AdapterView<?> parent) 
		{
		}   
		});

	}
	
	/**
	 * As with crops, variety names and varietyid values are paired only by position, so their
	 * order and count in the text must match.
	 */
	private void setUpVarietiesSpinner(String varietiesString) {
		List<String> varieties = buildList(varietiesString, "variety");
		final List<String> varietyId = buildList(varietiesString, "varietyid");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_dropdown_item, varieties);
		variety.setAdapter(adapter);
		variety.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{ 
		public void onItemSelected(final AdapterView<?> parent, final View v, 
		final int position, final long id) 
		{ 
			varietyIdSelection = varietyId.get(position);
		}                		
		public void onNothingSelected(final AdapterView<?> parent) 
		{
		}   
		});
	}

	/**
	 * Each pass finds the next closing tag at or after startSearchFrom and takes the text after
	 * the nearest opening tag from that same start. For
	 * "<variety>A</variety><variety>B</variety>", the first closing tag is at 10, giving
	 * substring(9, 10) = "A". The search resumes at 11, where the closing tag at 30 gives "B",
	 * then -1 ends the loop.
	 */
	private List<String> buildList(String listString, String searchWord) {
		List<String> list = new ArrayList<String>();
		String[] tags = tagBuilder(searchWord);
		String openingTag = tags[0];
		String closingTag = tags[1];
		int endingIndex = 0;
		int startSearchFrom = 0;
		// The first closing tag is looked up before the loop, so text with no entries gives an
		// empty list.
		endingIndex = endTagIndexGetter(listString, openingTag, closingTag, startSearchFrom);
		while (endingIndex != -1) {
			String entry = getValuesFromList(listString, openingTag, closingTag, startSearchFrom, endingIndex);
			System.out.println(entry);
			list.add(entry);
			startSearchFrom = endingIndex + 1;
			endingIndex = endTagIndexGetter(listString, openingTag, closingTag, startSearchFrom);

		}
		return list;
	}

	private String[] tagBuilder(String tag) {
		// Including the angle brackets keeps "<variety>" from matching inside "<varietyid>", so
		// the two lists drawn from the same text stay apart.
		String openingTag = "<" + tag + ">";
		String closingTag = "</" + tag + ">";
		String[] tags = { openingTag, closingTag };
		return tags;
	}

	private int endTagIndexGetter(String listString, String openTag,
			String closeTag, int start) {
		int newEndingIndex;
		newEndingIndex = listString.indexOf(closeTag, start);
		return newEndingIndex;
	}

	/**
	 * Returns the text from just past the first opening tag at or after lastIndexPlusOne up to
	 * endingIndex, where the closing tag begins.
	 */
	private String getValuesFromList(String listString, String openTag,
			String closeTag, int lastIndexPlusOne, int endingIndex) {
		int close = endingIndex;
		int start = listString.indexOf(openTag, lastIndexPlusOne);
		int start1 = openTag.length() + start;
		System.out.println(start);
		System.out.println(endingIndex);
		String value = listString.substring(start1, close);
		return value;
	}
	
	/**
	 * getToday returns {year, zero-based month, day}, reordered here into dateGetter's month, day,
	 * year parameters.
	 */
	private void setDefaultDate() {
		int[] today = getToday();
		dateGetter(today[1], today[2],today[0]);
	}
	
	private int[] getToday() {
		int[] today = new int[3];
		Calendar c = Calendar.getInstance();
		today[0] = c.get(Calendar.YEAR);
		today[1] = c.get(Calendar.MONTH);
		today[2] = c.get(Calendar.DAY_OF_MONTH);
		return today;
	}

	/**
	 * Takes a zero-based month, as Calendar and DatePickerDialog supply it, and stores it
	 * one-based. For example, month 0 with day 5 shows as "1/5/" followed by the year.
	 */
	public void dateGetter(int month, int day, int year) {
				this.mMonth = month + 1;
				this.mDay = day;
				this.mYear = year;
				this.pickedDate = Integer.toString(mMonth) + "/" + Integer.toString(mDay) + "/" + Integer.toString(mYear);
				date.setText(pickedDate);
		}
	
	
	public void dateClicked(View view) {
		System.out.println(date.getText().toString());
		// mMonth is kept one-based; the picker takes a zero-based month
		if (date.getText().toString().length()<2 || mYear==0) {
			int[] today = getToday();
			mYear = today[0];
			mMonth = today[1] + 1;
			mDay = today[2];			
		}
		
		System.out.println(mYear);
		Bundle b = new Bundle();
		// Converts the one-based mMonth back to the zero-based month that DatePickerDialog
		// expects.
		b.putInt("monthPass", mMonth - 1);
		b.putInt("dayPass", mDay);
		b.putInt("yearPass", mYear);
		DialogFragment dFragment = new DatePickerFragment();
		dFragment.setArguments(b);
		dFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	/**
	 * Reads the text fields at click time and sends them with the spinner selections and fn as
	 * request type 1. JSONObject.put with a null value removes the key, so a spinner selection
	 * that was never recorded is simply left out of the body.
	 */
	public void insertClicked(View view) {
		populationString=population.getText().toString();
		acresPlantedString=acresPlanted.getText().toString();
		equipmentString=equipment.getText().toString();
		commentsString=comments.getText().toString();
		
		// pickedDate is filled by setDefaultDate during onCreate, so this branch fails only when
		// the date string is empty.
		if (pickedDate.length() >= 1) {
		String[] names = new String[10];
		String[] values = new String[10];	
		names[0]="requestType";
		values[0]= "plantingInsert";
		names[1]="cropId";
		values[1]= cropIdSelection;
		names[2]="plantingDate";
		values[2]= pickedDate;
		names[3]="population";
		values[3]= populationString;
		names[4]="cropComments";
		values[4]= commentsString;
		names[5]="varietyId";
		values[5]= varietyIdSelection;
		names[6]="equipmentUsed";
		values[6]= equipmentString;
		names[7]="acresPlanted";
		values[7]= acresPlantedString;
		names[8]="fn";
		values[8]= fn;
		names[9]="cropDescription";
		values[9]= cropSelection;
		// names and values are paired by index; jsonfyParams relies on that alignment to build the
		// body.
		volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder", names, values,1, true); } else {
			new AlertDialog.Builder(context)
			.setTitle("More Information Required")
			.setMessage("You need to pick a planting date.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
		}
	}
	
	/**
	 * Receives the starting date through its arguments bundle. onDateSet casts the host activity
	 * to PlantingEntry, so it must be shown from that activity.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {


		 @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
				int year;
				int month;
				int day;
				year = getArguments().getInt("yearPass");
				month = getArguments().getInt("monthPass");
				day = getArguments().getInt("dayPass");
		        // Open the picker on the date passed in the arguments
		        return new DatePickerDialog(getActivity(), this, year, month, day);
		    }

		    public void onDateSet(DatePicker view, int year, int month, int day) {
		        // Hand the chosen date back to the activity
		    	((PlantingEntry) getActivity()).dateGetter(month, day, year);
		    }
	}
	
   	// Dismisses any open progress dialog when the activity pauses.
   	@Override
   	public void onPause() {
   		super.onPause();
   		// Clearing the field after dismissing keeps a later pause from dismissing the same dialog
   		// again.
   		if (dialog != null) {
   			dialog.dismiss();
   			dialog = null;
   		}
   	}
   	
	/**
	 * Called only for JSON-array replies. Types 1 and 2 show a toast and then request the planting
	 * list. Type 3 is that list's reply, which is sent back as the activity result before finish,
	 * so an insert ends with the caller receiving the fresh list.
	 */
	private void requestHandler(int requestType, JSONArray jsonArrayReceived) {
		
		if (requestType==1) {
		Toast.makeText(context, "Planting Record Inserted", Toast.LENGTH_LONG)
		.show();
		refreshPlantingList();
		} else if (requestType==2) {
			Toast.makeText(context, "Planting Record Updated", Toast.LENGTH_LONG)
			.show();
			refreshPlantingList();
		} else if (requestType==3) {
			Intent returnBack = new Intent();
			returnBack.putExtra("jsonString", jsonArrayReceived.toString());
			setResult(RESULT_OK,returnBack);
			finish();
		}
		
	}
	
	
	/**
	 * Asks for the planting list of field fn with a progress dialog; its reply arrives as request
	 * type 3.
	 */
	private void refreshPlantingList() {
		String[] names = new String[2];
		String[] values = new String[2];	
		names[0]="fn";
		values[0]= fn;
		names[1]="requestType";
		values[1]= "plantingList";
		volleyAzurePostObject("tables", "recListPlaceHolder", names, values,3, true);
	}
	
	/**
	 * Loops over the length of Names, so values must be at least as long. A failed put only prints
	 * and skips that pair.
	 */
	private String jsonfyParams(String[] Names, String[] values) {
		JSONObject parameters = new JSONObject();
		for (int i=0; i < Names.length; i++ ) {
			try {
				parameters.put(Names[i], values[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return parameters.toString();
	}
	
	/**
	 * The URL is APP_URL, then resourcePart1, a slash and resourcePart2, e.g. APP_URL plus
	 * "tables/recListPlaceHolder". The boolean parameter shadows the dialog field, so the field is
	 * reached through this.dialog.
	 */
	private void volleyAzurePostObject(String resourcePart1, String resourcePart2,
			final String names[],final String values[], final int requestType, Boolean dialog) {

		String url = APP_URL + resourcePart1 + "/"
				+ resourcePart2;
		if (dialog) {
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage("Loading");
			this.dialog.show();
		}

		// Build the JSON request body.
		final String requestBody = jsonfyParams(names, values);

		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The callbacks dismiss the dialog but keep the reference, which onPause
						// later dismisses and clears.
						if (PlantingEntry.this.dialog != null) {
							PlantingEntry.this.dialog.dismiss();
						}
						System.out.println("response is here");
						System.out.println(response);
						// A reply that parses as a JSON object is only printed and never reaches
						// requestHandler. Only a reply that fails as an object and parses as an
						// array drives the next step.
						try {
							// If the response is JSONObject instead of
							// expected JSONArray
							JSONObject jsonObjectReceived = new JSONObject(
									response);
							System.out.println("object");
							System.out.println(jsonObjectReceived.toString());
						} catch (JSONException ex) {
							try {
								JSONArray jsonArrayReceived = new JSONArray(
										response);
								System.out.println("Array");
								System.out.println(jsonArrayReceived.toString());
								requestHandler(requestType, jsonArrayReceived);
							} catch (JSONException ex2) {
								ex2.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On any Volley error the dialog is dismissed and a toast is shown; no
						// retry or follow-up request is made.
						if (PlantingEntry.this.dialog != null) {
							PlantingEntry.this.dialog.dismiss();
						}
						Log.d("ERROR", "error => " + error.toString());
						Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("X-ZUMO-APPLICATION", azureServerId);
				return headers;
			}

			// The request body is JSON encoded as UTF-8.
			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// A null body sends no content; otherwise the JSON string is sent as UTF-8 to
					// match getBodyContentType.
					return requestBody == null ? null : requestBody
							.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf(
							"Unsupported Encoding while trying to get the bytes of %s using %s",
							requestBody, "utf-8");
					return null;
				}
			}
		};

		// Queues the request on the queue held by MySingleton; the callbacks above run once it
		// completes.
		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}
	
	private void returnedArrayDecider(JSONArray jsonArrayReceived, String name) {
		
	}
	
	private void returnedObjectDecider(JSONObject jsonObjectRecieved, String name) {
		
	}
}
