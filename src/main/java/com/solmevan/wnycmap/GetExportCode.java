/*
 * Collects a date range, an email address and a report type, then posts them as JSON to a web
 * endpoint that generates and emails the report. onCreate reads the server key, farm number,
 * request type and a JSON list of known addresses from the intent, and the request type decides
 * which report names the spinner offers. Date fields are filled through DatePickerFragment, which
 * calls back into dateGetter to store one-based month, day and year. generateReportClicked
 * validates the form, and volleyAzurePostObject sends the request behind a progress dialog; an
 * array reply leads to a dialog offering to open the report URL.
 */
package com.solmevan.wnycmap;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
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

public class GetExportCode extends FragmentActivity {
	EditText startDate, endDate;
	AutoCompleteTextView email;
	Spinner reportType;
	Context context;
	/**
	 * Display text of the chosen spinner entry; generateReportClicked maps it to a report code.
	 */
	String reportTypeSelection;
	private String azureServerId, msToken;
	private String farmNumber;
	/**
	 * Progress dialog for the request in flight, dismissed by the Volley callbacks and by onPause.
	 */
	private ProgressDialog dialog;
	/**
	 * Months are one-based once a date is picked; before that, the date click handlers seed these
	 * from getToday with a zero-based month.
	 */
	int startYear,startMonth,startDay, endYear,endMonth,endDay;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getexportcode);
		context = this;
		startDate = (EditText) findViewById(R.id.startDate);
		endDate = (EditText) findViewById(R.id.endDate);		
		email = (AutoCompleteTextView) findViewById(R.id.email);
		reportType = (Spinner) findViewById(R.id.reportType);
		Bundle extras = getIntent().getExtras();
		azureServerId = extras.getString("azureServerIdPass");
		msToken = extras.getString("msTokenPass");
		farmNumber = extras.getString("farmNumberPass");
		String requestType = extras.getString("requestTypePass");
		String emailJsonStuff =  extras.getString("jsonString");			
		setUpEmailArray(emailJsonStuff);
		setUpReportTypeSpinner(requestType);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Dropping the dialog here means a later response finds it null and skips the dismiss.
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
			
		}
	}
	
	
	/**
	 * "manure" offers two log types and "planting" one; any other value leaves the spinner empty.
	 */
	private void setUpReportTypeSpinner(String v){
		List<String> reportTypes = new ArrayList<String>();
		if(v.equals("manure")){
			reportTypes.add("Short Manure Application Log");
			reportTypes.add("Long Manure Application Log");
		}else if(v.equals("planting")){
			reportTypes.add("Planting Report");
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item, reportTypes);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		reportType.setAdapter(dataAdapter);
		reportType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				reportTypeSelection = parentView.getItemAtPosition(position).toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
				System.out.println("Is this working");
			}
		});
	}
	
	/**
	 * Expects a JSON array of objects with an "emailaddress" member; the addresses become
	 * suggestions for the email field, and a parse failure leaves it without suggestions.
	 */
	private void setUpEmailArray(String s){
		JSONArray j;
		try {
			j = new JSONArray(s);
			List<String> theList = new ArrayList<String>();
			for (int i = 0; i < j.length(); i++) {
				theList.add(j.getJSONObject(i).getString("emailaddress"));
			}			
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, theList);
	        email.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void startDateClicked(View v){		
		// The picker wants a zero-based month; the stored month is one-based once a date was chosen
		int pickerMonth;
		// Text shorter than two characters counts as no date chosen yet, so the picker opens on
		// today.
		if(startDate.getText().toString().length() < 2){
			int[] today = getToday();
			startYear = today[0];
			startMonth = today[1];
			startDay = today[2];
			pickerMonth = startMonth;
		}else{
			pickerMonth = startMonth - 1;
		}
		// Values reach the fragment as arguments; dateTypePass tells it which field to fill when
		// the user confirms.
		Bundle args = new Bundle();
		args.putInt("monthPass", pickerMonth);
		args.putInt("dayPass", startDay);
		args.putInt("yearPass", startYear);
		args.putString("dateTypePass", "startDate");
		DialogFragment newFragment = new DatePickerFragment();	
		newFragment.setArguments(args);		
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	public void endDateClicked(View v){
		int pickerMonth;
		// Same seeding and month handling as startDateClicked, for the end fields.
		if(endDate.getText().toString().length() < 2){
			int[] today = getToday();
			endYear = today[0];
			endMonth = today[1];
			endDay = today[2];
			pickerMonth = endMonth;
		}else{
			pickerMonth = endMonth - 1;
		}		
		
		Bundle args = new Bundle();
		args.putInt("monthPass", pickerMonth);
		args.putInt("dayPass", endDay);
		args.putInt("yearPass", endYear);
		args.putString("dateTypePass", "endDate");
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.setArguments(args);
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	public void generateReportClicked(View v){
		String start = startDate.getText().toString();		
		String end = endDate.getText().toString();
		String emailAddress = email.getText().toString();
		String reportTypeCode = null;
		
		// Any other selection leaves reportTypeCode null.
		if(reportTypeSelection.equals("Short Manure Application Log")){
			reportTypeCode = "manureReport";
		}else if(reportTypeSelection.equals("Long Manure Application Log")){
			reportTypeCode = "longManureReport";
		}else if(reportTypeSelection.equals("Planting Report")){
			reportTypeCode = "plantingReport";
		}		
		
		
		// Checks run in order and only the first failure is reported: start, end, an address of at
		// least 5 characters, then the date order.
		if(start.length() < 1){
			needMoreInfo(1);
		}else if(end.length() < 1){
			needMoreInfo(2);
		}else if(emailAddress.length() < 5){
			needMoreInfo(3);
		}else if(dateCompare() == false){
			needMoreInfo(4);
		}else{
			// keys and values are parallel and paired by index in jsonfyParams; requestType is
			// sent as the literal "reportId".
			String[] keys = {"farmNumber", "requestType", "startdate",
					"enddate", "tableRequest", "emailAddress"};
			String[] values = {GetExportCode.this.farmNumber,"reportId",start,
					end, reportTypeCode, emailAddress};
			volleyAzurePostObject("tables", "reportEmailSender", keys, values,1, true);
		}
	}
	
	/**
	 * Rebuilds both dates with zero-based months. endTime is created after startTime, so its
	 * leftover time of day is never earlier and a same-day range returns true.
	 */
	private boolean dateCompare(){
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		startTime.set(startYear, (startMonth - 1), startDay);
		endTime.set(endYear, (endMonth - 1), endDay);
		return !endTime.before(startTime);
	}
	
	/**
	 * Codes 1 to 4 match the checks in generateReportClicked; any other code leaves msg null.
	 */
	private void needMoreInfo(int s){
		String msg = null;		
		switch(s){
		case 1:
			msg = "You Must Enter A Starting Date";
			break;
		case 2:
			msg = "You Must Enter A Ending Date";
			break;
		case 3:
			msg = "You Must Enter An EmailAddress";
			break;
		case 4:
			msg = "The Start Date Must Be After The End Date";
			break;
		}		
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns year, zero-based month and day of month, in that order.
	 */
	private int[] getToday(){
		int[] currentYearMonthDay = new int[3];
		Calendar c = Calendar.getInstance();
		currentYearMonthDay[0] = c.get(Calendar.YEAR);
		currentYearMonthDay[1] = c.get(Calendar.MONTH);
		currentYearMonthDay[2] = c.get(Calendar.DAY_OF_MONTH);
		return currentYearMonthDay;
	}
	
	/**
	 * Must be shown from a GetExportCode, since onDateSet casts its activity to that class.
	 */
	public static class DatePickerFragment extends DialogFragment
    					implements DatePickerDialog.OnDateSetListener {
		String dateType;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int year = getArguments().getInt("yearPass");
			int month = getArguments().getInt("monthPass");
			int day = getArguments().getInt("dayPass");	
			// Kept so onDateSet can route the chosen date to the start or end field.
			dateType = getArguments().getString("dateTypePass");
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(
					getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Do something with the date chosen by the user
			((GetExportCode) getActivity()).dateGetter(month, day, year, dateType);
		}
    }
	
	public void dateGetter(int month, int day, int year, String dateType){
		System.out.println("is it here");	
		// The picker reports a zero-based month, while the stored month is one-based and the text
		// is unpadded M/D/YYYY, so month 0, day 7 gives text beginning "1/7/".
		month = month + 1;
		String dateString = Integer.toString(month) + "/" + Integer.toString(day) + "/" + Integer.toString(year);
		if(dateType.equals("startDate")){
			this.startMonth = month;
			this.startDay = day;
			this.startYear = year;
			startDate.setText(dateString);
		}else if(dateType.equals("endDate")){
			this.endMonth = month;
			this.endDay = day;
			this.endYear = year;
			endDate.setText(dateString);
		}
	}
	
	/**
	 * Ok opens the "reporturl" of the reply's first element in a browser; Cancel closes this
	 * screen.
	 */
	private void requestHandler(int requestType, final JSONArray responseArray) {
		System.out.println(responseArray);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);		
		alert.setTitle("Report is being generated");
		alert.setMessage("Your report will be delivered to the specified email in a few minutes.  Would you like to view it in your mobile browser?");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					String reportURL = responseArray.getJSONObject(0)
							.getString("reporturl");
					Intent goToWebsite = new Intent(Intent.ACTION_VIEW, Uri
							.parse(reportURL));
					startActivity(goToWebsite);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alert.show();
	}
	
	private void returnedObjectDecider(JSONObject k, String stuff){
		
	}

	private void returnedArrayDecider(JSONArray k, String stuff){
		
	}

	/**
	 * Builds a JSON object from parallel key and value arrays; a repeated key keeps its last
	 * value, and v must be at least as long as k.
	 */
	private String jsonfyParams(String[] k, String[] v){
		JSONObject params = new JSONObject();
		for (int i = 0; i < k.length; i++) {
			try {
				params.put(k[i], v[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return params.toString();
	}
	
	
	private void volleyAzurePostObject(String tableName, String procedureName, String[] k, String[] v, final int requestType, Boolean loading){
		// For example, "tables" and "reportEmailSender" give .../tables/reportEmailSender.
		String uri = "https://mobile-service.example/" + tableName + "/" + procedureName;
		// The dialog is kept in a field so the callbacks and onPause can dismiss it.
		if(loading) {
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}
		final String requestBody = jsonfyParams(k,v);
		StringRequest postRequest = new StringRequest(Request.Method.POST, uri,				
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if(dialog!=null) dialog.dismiss();
						System.out.println("response is here");
						System.out.println(response);
						JSONObject responseObject = null;
						// The reply is tried as an object first; an object is only logged, and
						// only a reply that parses as an array reaches requestHandler.
						try {
							responseObject = new JSONObject(response);
							System.out.println("object");
							System.out.println(responseObject.toString());
						} catch (JSONException e) {
							try {
								JSONArray responseArray = new JSONArray(response);
								System.out.println("Array");
								System.out.println(responseArray.toString());
								requestHandler(requestType,responseArray);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure the dialog closes and a toast asks the user to retry.
						if(dialog!=null) dialog.dismiss();
						Log.d("ERROR", "error => " + error.toString());
						Toast.makeText(GetExportCode.this, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Every request sends the application key from the intent in X-ZUMO-APPLICATION
				// and asks for JSON back.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("X-ZUMO-APPLICATION", GetExportCode.this.azureServerId);
				return headers;
			}
			
			// The body is the UTF-8 bytes of the JSON built above, matching the content type
			// declared below.
			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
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
		// Queued on the shared queue that MySingleton provides for this context.
		MySingleton.getInstance(this).addToRequestQueue(
				postRequest);
	}
	
	
}
