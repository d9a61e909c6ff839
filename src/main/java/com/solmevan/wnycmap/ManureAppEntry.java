/*
 * Shows a form for recording a manure application on one field and posts it as JSON to a remote
 * table service. onCreate reads a bundle of extras, including a JSON string whose first element
 * carries three tag-delimited lists for spreaders, incorporation types and storages. buildList
 * cuts each of these into parallel string lists that feed the three spinners. Spinner selections
 * and the loads box update shared fields (ids, spreaderSpinnerIndex, numberOfLoads, manureApplied)
 * that insertClicked later packs into a request. A successful insert (request type 2) triggers a
 * list fetch (type 3), whose array result is handed back to the calling activity before it
 * finishes.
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
import android.text.Editable;
import android.text.TextWatcher;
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

public class ManureAppEntry extends FragmentActivity {
	TextView fieldName;
	EditText date;
	Spinner source;
	Spinner spreader;
	EditText loads;
	TextView manureAppliedValue;
	Spinner incorporation;
	EditText weatherBefore;
	EditText weatherDuring;
	EditText weatherAfter;
	EditText comments;

	/**
	 * Date last set by dateGetter, with mMonth kept 1-based; mYear stays 0 until a date is set,
	 * which dateClicked treats as no date.
	 */
	int mMonth;
	int mDay;
	int mYear;
	/**
	 * Progress dialog of the request in flight; volleyAzurePostObject sets it, and onPause and the
	 * response handlers dismiss it.
	 */
	private ProgressDialog dialog;
	Context context = this;
	
	
	
	
	//intent extras strings
	private String azureServerId;
	private String msToken;
	private String fieldNameValue;
	private String fn;
	private String farmNumber;
	
	//values from entry
	String numberOfLoads;
	String sourceSelection;
	/**
	 * Set by the source spinner listener and sent as manureSourceId.
	 */
	String sourceId;
	String incorporationSelection;
	String incorporationId;
	String spreaderSelection;
	String spreaderId;
	/**
	 * Position in the spreader spinner and also the index into spreaderType and spreaderCapacity;
	 * it is 0 until a selection is reported.
	 */
	int spreaderSpinnerIndex;
	private String pickedDate;
	//result from calculation
	Float manureApplied;
	//extract from json string
	List<String> spreaderType;
	/**
	 * Both lists run parallel to the spreader spinner positions; setUpSpreadersSpinner fills them,
	 * and calculateManureApplied and insertClicked read them.
	 */
	List<String> spreaderCapacity;
		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setContentView(R.layout.manureappentry);
			fieldName = (TextView) findViewById(R.id.fieldName);
			date = (EditText) findViewById(R.id.date);
	    	source = (Spinner) findViewById(R.id.source);
	    	spreader = (Spinner) findViewById(R.id.spreader);
	    	loads = (EditText) findViewById(R.id.loads);
	    	manureAppliedValue = (TextView) findViewById(R.id.manureAppliedValue);
	    	incorporation = (Spinner) findViewById(R.id.incorporation);
	    	weatherBefore = (EditText) findViewById(R.id.weatherBefore);
	    	weatherDuring = (EditText) findViewById(R.id.weatherDuring);
	    	weatherAfter = (EditText) findViewById(R.id.weatherAfter);
	    	comments = (EditText) findViewById(R.id.comments);
	    	
	    	// The extras arrive as one bundle under the key "c", and every value below is read
	    	// from it.
	    	Bundle c = getIntent().getBundleExtra("c");
	    	//get extras from the intent
	    	azureServerId = c.getString("azureServerIdPass");
	    	msToken = c.getString("msTokenPass");
	    	fieldNameValue = c.getString("fieldNamePass");
	    	fn = c.getString("fnPass");
	    	farmNumber = c.getString("farmNumberPass");
	    	fieldName.setText(fieldNameValue);
			String jsonString = c.getString("jsonStringPass");
			//pass json string to function to extract useable data from it
			extractValuesFromJson(jsonString);
			// when loads changed we want to know so we can calculate the manure applied
			setUpLoadsChangeListener();
			// Fills the date box with today's date and sets mMonth, mDay and mYear, so dateClicked
			// and insertClicked have a date even if the picker is never opened.
			setDefaultDate();
	
			
		}
		@Override
			public void onPause() {
					super.onPause();
					// Dismisses a dialog still showing for a pending request so it does not stay
					// on the paused activity; nulling the field makes the response handlers skip
					// their own dismiss.
					if (dialog != null){
						dialog.dismiss();
						dialog = null;
					}
			}
		private void setUpLoadsChangeListener(){
			// Each text change recalculates, which also refreshes numberOfLoads, the value
			// insertClicked checks and sends.
			loads.addTextChangedListener(new TextWatcher(){
		            public void afterTextChanged(Editable s) {}
		            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
		            public void onTextChanged(CharSequence s, int start, int before, int count){
		              calculateManureApplied();
		            }
		        });

		}
		
		
		private void extractValuesFromJson(String jsonString){
			
			try{
				JSONArray jsonArray = new JSONArray(jsonString);
				// Only the first array element is read. All three strings are fetched before any
				// spinner is built, so a missing key throws before setup and leaves every spinner
				// without an adapter.
				JSONObject objectArray = jsonArray.getJSONObject(0);
				String incorporationString = objectArray.getString("incorporationPindex");
				String storageString = objectArray.getString("manureStorages");
				String spreaderString = objectArray.getString("manureSpreaders");
				setUpSpreadersSpinner(spreaderString);
				setUpIncorporationSpinner(incorporationString);
				setUpStoragesSpinner(storageString);
				

			}
			catch (JSONException e) {
				// On malformed JSON, spreaderType and spreaderCapacity stay null.
				e.printStackTrace();
			}
		}
		
		private void setUpSpreadersSpinner(String spreaderString){
			
			final List<String> spreaderId;
			final List<String> spreaderDescription;
			List<String> spreaderDisplayString;
			
			String tag;
			
			// Four lists come from the same string, one per tag; position i in each describes the
			// same spreader as long as every spreader carries all four tags.
			tag = "spreaderid";
			spreaderId = buildList(spreaderString, tag);
			tag = "spreaderdescription";
			spreaderDescription = buildList(spreaderString, tag);
			tag = "spreadertype";
			spreaderType = buildList(spreaderString, tag);
			tag = "spreadercapacity";
			spreaderCapacity = buildList(spreaderString, tag);
			spreaderDisplayString = spreaderDisplayString(spreaderDescription, spreaderType, spreaderCapacity);
			ArrayAdapter<String> SpreaderAdapter = new ArrayAdapter<String> (context,android.R.layout.simple_spinner_item, spreaderDisplayString);
			SpreaderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spreader.setAdapter(SpreaderAdapter);
	        spreader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					spreaderSpinnerIndex = position;
					// ManureAppEntry.this is needed because the local list spreaderId shadows the
					// field of the same name.
					ManureAppEntry.this.spreaderId = spreaderId.get(position);
					// A new spreader means a new capacity and unit, so the total is recomputed for
					// the current loads.
					calculateManureApplied();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
        		
        	});
			
		}
		private void setUpIncorporationSpinner(String incorporationString){
			
			List<String> incorporationTypes;
			final List<String> incorporationIds;
			
			String tag;
			
			// Type names and ids are matched by position, like the spreader lists.
			tag = "incorporationType";
			incorporationTypes = buildList(incorporationString, tag);
			tag = "id";
			incorporationIds = buildList(incorporationString, tag);			
			ArrayAdapter<String> incorporationAdapter = new ArrayAdapter<String> (context, android.R.layout.simple_spinner_item, incorporationTypes);
			incorporationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
			incorporation.setAdapter(incorporationAdapter);
			// Preselects position 4, the fifth entry; the listener set below then stores that
			// entry's id in incorporationId.
			incorporation.setSelection(4);
			
			incorporation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					incorporationId = incorporationIds.get(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			
			
		}
		private void setUpStoragesSpinner(String storageString){
			
			final List<String> storageId;
			List<String> storageDescription;
			String tag;
			
			tag = "storageid";
			storageId = buildList(storageString, tag);
			
			tag = "description";
			storageDescription = buildList(storageString, tag);
			
			ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String> (context,android.R.layout.simple_spinner_item, storageDescription);
			sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			source.setAdapter(sourceAdapter);
			// sourceId follows the selected position in storageId, which lines up with the
			// descriptions shown.
			source.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					sourceId = storageId.get(position);
					System.out.println(sourceId);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			
			
		}
		
		/**
		 * Pairs each description with its capacity and units by index; type "Liquid" gives "Gals",
		 * and any other type gives "Tons". Example: description "Tanker", capacity "4200" and type
		 * "Liquid" give "Tanker 4200Gals", with no space before the units.
		 */
		private List<String> spreaderDisplayString(List<String> spreaderDescription, List<String> spreaderType, List<String> spreaderCapacity){
			List<String> spreaderDisplayString = new ArrayList<String>();
			String units;
			for (int i = 0 ; i < spreaderDescription.size(); i++){
				if(spreaderType.get(i).equals("Liquid")){units = "Gals";
				} else {units = "Tons";}
				spreaderDisplayString.add(spreaderDescription.get(i) + " " + spreaderCapacity.get(i) + units);
			}
			return spreaderDisplayString;
		}
		
		/**
		 * Cuts every value enclosed in <t> and </t> out of listString, in order. Example with t
		 * "id" and "<id>3</id><id>7</id>": the first end tag is at 5, giving "3". Start becomes 6,
		 * the next end tag is at 15 and the start tag found from 6 is at 10, giving "7". No end
		 * tag follows 16, so the result is ["3", "7"]. The do-while reads one value before
		 * testing, so listString must hold at least one end tag.
		 */
		private List<String> buildList(String listString, String t){
			List<String> listElements = new ArrayList<String>();
			String[] tags = tagBuilder(t);
			int start = 0;
			int end = endTagIndexGetter(listString, tags[0], tags[1], start);
			String value;
			do 
			{
				//for all elements in list add them to list
				value = getValuesFromList(listString, tags[0], tags[1], start , end);
				System.out.println(value);
				listElements.add(value);
				// Searching resumes one past the start of the last end tag, which is enough to
				// skip it and find the next pair.
				start = end + 1;
				end = endTagIndexGetter(listString, tags[0], tags[1], start);
			}
			//if there are no more elements in the list return -1 and stop
			while (end != -1);
			return listElements;
		}
		//builds strings for use in searching lists
		private String[] tagBuilder(String t) {
			String[] tags = new String[2];
			tags[0] = '<' + t + '>';
			tags[1] = "</" + t + '>';
			return tags;
		}

		/**
		 * Returns the index of the first end tag at or after start, or -1 when there is none,
		 * which ends buildList's loop.
		 */
		private int endTagIndexGetter(String s, String sTag, String eTag, int start) {
			int endIndex = s.indexOf(eTag, start);
			return endIndex;
		}
		
		/**
		 * The start tag is searched from the same start as the end tag, so both belong to one
		 * pair, and the value is the text between them.
		 */
		private String getValuesFromList(String listString, String startTag, String endTag, int start, int end){
			//using the index positions of the tags, substring out that section
			int tagIndex = listString.indexOf(startTag, start);
			//increase by the start tag length to get just to the word without the tag
			int startIndex = tagIndex + startTag.length();
			System.out.println(tagIndex);
			System.out.println(end);
			String substring = listString.substring(startIndex, end);
			return substring;
		}
		/**
		 * The spinner index picks type and capacity from the lists built in setUpSpreadersSpinner.
		 * Example: 3 loads with capacity "4200" on a "Liquid" spreader shows "12600.0 Gals". Empty
		 * loads text, or text that is not a number, leaves both the shown value and manureApplied
		 * unchanged.
		 */
		private void calculateManureApplied(){
			// Reads both lists at the spinner index, so setUpSpreadersSpinner must already have
			// filled them.
			String type = spreaderType.get(spreaderSpinnerIndex);
			String capacity = spreaderCapacity.get(spreaderSpinnerIndex);
			numberOfLoads = loads.getText().toString();
			if (numberOfLoads.length() > 0){
				try {
					manureApplied = (Float.parseFloat(numberOfLoads)) * Float.parseFloat(capacity);
				} catch (NumberFormatException e) {
					// Text that is not yet a number, such as ".", counts as an empty box.
					numberOfLoads = "";
					return;
				}
				// Units follow the same "Liquid" rule as the spinner labels.
				if (type.equals("Liquid")){
				manureAppliedValue.setText(manureApplied.toString() + " Gals");
				} else {manureAppliedValue.setText(manureApplied.toString() + " Tons");}
			}

		}


		/**
		 * getToday returns year, month, day, while dateGetter takes month, day, year, so the
		 * values are reordered here.
		 */
		private void setDefaultDate(){
			//gets the system date and sets it to be the default 
			int monthNow, dayNow, yearNow;
			int[] currentDate = getToday();
			yearNow = currentDate[0];
			monthNow = currentDate[1];
			dayNow = currentDate[2];
			dateGetter(monthNow, dayNow, yearNow);
			
		}
		
		/**
		 * Calendar.MONTH is 0-based, so January comes back as 0; dateGetter and dateClicked add 1.
		 */
		private int[] getToday(){
			int[] currentDate = new int[3];
			int mYear;
			int mMonth;
			int mDay;
			final Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);	
			currentDate[0] = mYear;			
			currentDate[1] = mMonth;
			currentDate[2] = mDay;
			return currentDate;
		}
		
		/**
		 * Takes a 0-based month, as Calendar and DatePickerDialog give it, and shows the date as
		 * month/day/year. Example: month 11 and day 3 give text starting "12/3/". It is public so
		 * DatePickerFragment can call it on the activity.
		 */
		public void dateGetter(int mMonth, int mDay, int mYear){
			//sets the scope of the necessary globals, the month is kept 1-based for display
			this.mMonth = mMonth + 1;
			this.mDay = mDay;
			this.mYear = mYear;
			String month = Integer.toString(this.mMonth); 
			String day = Integer.toString(this.mDay);
			String year = Integer.toString(this.mYear);
			pickedDate = month + '/' + day + '/' + year;
			date.setText(pickedDate);
			
		}

			
			
		/**
		 * Opens the picker at the date last set by dateGetter. Text typed straight into the box
		 * does not change mMonth, mDay or mYear, so the picker ignores it.
		 */
		public void dateClicked(View view){
			//need to default to the current date
			System.out.println(date.getText().toString());
			// mMonth is kept 1-based, as dateGetter stores it; the picker takes a 0-based month.
			if (date.getText().toString().length() <  2 || this.mYear == 0){
				int[] currentDate = getToday();
				this.mYear = currentDate[0];
				this.mMonth = currentDate[1] + 1;
				this.mDay = currentDate[2];

			}

			System.out.println(this.mYear);
			Bundle args = new Bundle();
			//back to the 0-based month the picker expects
			args.putInt("monthPass", mMonth - 1);
			args.putInt("dayPass", mDay);
			args.putInt("yearPass", mYear);
			// Values go through arguments so a recreated fragment still has them.
			DialogFragment dFragment = new DatePickerFragment();
			dFragment.setArguments(args);
			dFragment.show(getSupportFragmentManager(), "datePicker");

		}
		/**
		 * Static so the fragment manager can recreate it without an outer instance; onDateSet
		 * needs the host activity to be a ManureAppEntry.
		 */
		public static class DatePickerFragment extends DialogFragment
							implements DatePickerDialog.OnDateSetListener {


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			//get the global values and pass them in again (simpler that way)
			int yearPass = getArguments().getInt("yearPass");
			int monthPass = getArguments().getInt("monthPass");
			int dayPass = getArguments().getInt("dayPass");

			// This fragment is the listener, so the chosen date comes back through onDateSet.
			return new DatePickerDialog(getActivity(), this, yearPass, monthPass, dayPass);
		}
		//if date set then take values given and assign them into the global values to be used to make the string for display
		public void onDateSet(DatePicker view, int year, int month, int day) {
			((ManureAppEntry) getActivity()).dateGetter(month, day, year);
		}
		}
		
		/**
		 * Validates the form, asks for confirmation, then posts the record with request type 2.
		 * numberOfLoads is the text last read by calculateManureApplied and is "" after
		 * unparseable input, so such input fails the check; only the exact text "0" is refused as
		 * zero.
		 */
		public void insertClicked(View view){
			if (numberOfLoads.length() > 0 && !numberOfLoads.equals("0") 
					&& date.getText().toString().length() > 0){
				new AlertDialog.Builder(context)
				.setTitle("Insert Requested")
				.setMessage("You are about to add a Manure Application Record.  Are you sure you want to do this?")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String gallonsTons;
						// Unit label sent to the server is spelled out, unlike the "Gals" shown on
						// screen.
						if (spreaderType.get(spreaderSpinnerIndex).equals("Liquid")){gallonsTons = "Gallons";}
						else {gallonsTons = "Tons";}
						
						// Parallel key and value arrays that jsonfyParams pairs by index, so each
						// key must sit at the same index as its value. Keys are sent exactly as
						// written.
						String[] params = new String[13];
						String[] values = new String[13];
						params[0] = "fn";
						values[0] = fn;
						params[1] = "manureSourceId";
						values[1] = sourceId;
						params[2] = "gallonsTons";
						values[2] = gallonsTons;
						params[3] = "manureApplicationDate";
						values[3] = date.getText().toString();
						params[4] = "incorporation";
						values[4] = incorporationId;
						params[5] = "spreaderId";
						values[5] = spreaderId;
						params[6] = "numberOfLoads";
						values[6] = numberOfLoads;
						params[7] = "weatherConditons";
						values[7] = weatherDuring.getText().toString();
						params[8] = "comments";
						values[8] = comments.getText().toString();
						params[9] = "manureApplied";
						// manureApplied holds the result of the last successful calculation.
						values[9] = manureApplied.toString();
						params[10] = "weatherBefore";
						values[10] = weatherBefore.getText().toString();
						params[11] = "weatherAfter";
						values[11] = weatherAfter.getText().toString();
						params[12] = "requestType";
						values[12] = "manureAppInsert";
						
						// On an array reply, type 2 makes requestHandler show a toast and then
						// fetch the refreshed list.
						volleyAzurePostObject("tables", "manureTransactionsPlaceHolder", params, values, 2, true);
					  	    
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.show();
			} else{new AlertDialog.Builder(context)
				.setTitle("More Information Required")
				.setMessage("You need to add a number of " + "Loads or an application date")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();}

		}
		
		/**
		 * Asks for this field's records; type 3 makes requestHandler hand the array back to the
		 * caller.
		 */
		private void refreshManureAppList(){
			
			String[] params = new String[2];
			String[] values = new String[2];
			params[0] = "fn";
			values[0] = fn;
			params[1] = "requestType";
			values[1] = "getManureApp";
			volleyAzurePostObject("tables", "recListPlaceHolder", params, values, 3, true);
		}
		
		/**
		 * Only array replies reach here. Types 2 and 3 are the ones this activity sends; types
		 * other than 1, 2 and 3 are ignored.
		 */
		private void requestHandler(int requestType, JSONArray result){
			if (requestType == 1){
				Toast.makeText(context, "Record Deleted", Toast.LENGTH_LONG).show();
				refreshManureAppList();
			} else if (requestType == 2){
				Toast.makeText(context, "Record Insert", Toast.LENGTH_LONG).show();
				refreshManureAppList();
			} else if (requestType == 3){
				// The list goes back to the starting activity as a JSON string extra named
				// jsonString, and then this activity closes.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("jsonString", result.toString());
				setResult(RESULT_OK,returnIntent);     
				finish();
			}
			
		}

	 	/**
	 	 * Builds one flat JSON object from the two arrays by index. A null value removes the key
	 	 * instead of storing null, so a value not yet set, such as sourceId, is left out of the
	 	 * body; a repeated key keeps its last value.
	 	 */
	 	private String jsonfyParams(String[] params, String[] values){
	 		JSONObject jsonObj = new JSONObject();
	 		for(int i=0; i < (params.length); i++){
	    		try {
					jsonObj.put(params[i], values[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	 		return jsonObj.toString();
	 		
	 	}
		
		/**
		 * Posts the JSON body to a path made from table and placeHolder, then routes the reply.
		 * The progress dialog goes into the shared dialog field so onPause can dismiss it.
		 */
		private void volleyAzurePostObject(String table, String placeHolder, String[] params, String[] values, final int requestType, Boolean showProgress) {
	 		//if showProgress is set to true show the dialog until a response or error arrives
            String url = "https://mobile-service.example/" + table + "/" + placeHolder;
    		if(showProgress == true)
    		{
    			dialog = new ProgressDialog(this);
    			dialog.setMessage("Loading");
    			dialog.show();
    		
    		}
    		// Built once here and captured by getBody, which Volley calls when it sends the
    		// request, after this method has returned.
    		final String requestBody = jsonfyParams(params, values);
    	// Request a json response from the provided URL.
    	StringRequest jsObjRequest = new StringRequest
    			(Request.Method.POST, url , new Response.Listener<String>(){
    				@Override
    				public void onResponse(String response) {
    					if(dialog != null)
 						   dialog.dismiss();
    					System.out.println("response is here");
    					System.out.println(response);
    						    					
    					JSONArray array;
    					JSONObject object;

    					// A reply that parses as an object is only printed. A reply that fails as
    					// an object is tried as an array, and only an array reaches
    					// requestHandler; text that is neither ends in a printed stack trace.
    					try {
    						object = new JSONObject(response);
    						System.out.println("object");
    						System.out.println(object.toString());
    						// if not an object then it is an array of objects
    					} catch (JSONException e){
    						try {
    							array = new JSONArray(response);
    							System.out.println("Array");
    							System.out.println(array.toString());
    							requestHandler(requestType, array);
    						} catch (JSONException e1) {
    							e1.printStackTrace();
    						}
    						
    					}
    				}},
				      new Response.ErrorListener() {
			    	    	@Override
			    	    	public void onErrorResponse(VolleyError error) {
			    		    	// A failed request only notifies the user; requestHandler is not
			    		    	// called, so the activity stays open.
			    		    	if(dialog != null)
			    					   dialog.dismiss();
			    				Log.d("ERROR","error => "+error.toString());
			    				Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
			    		    }
			    		}
			){
			        @Override
			        public Map<String, String> getHeaders() throws AuthFailureError {
			            Map<String, String>  headerParams = new HashMap<String, String>();
			        	headerParams.put("Accept", "application/json");
			    		// azureServerId from the intent is sent in the X-ZUMO-APPLICATION header
			    		// on every request.
			    		headerParams.put("X-ZUMO-APPLICATION", azureServerId); 
			        	return headerParams;
			         }
					@Override
					public byte[] getBody() throws AuthFailureError {
						   try {
						            // Encodes as UTF-8, matching the charset declared in
						            // getBodyContentType.
						            return requestBody == null ? null : requestBody.getBytes("utf-8");
						        } catch (UnsupportedEncodingException uee) {
						            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
						            return null;
						        }						
					}
					@Override
					public String getBodyContentType() {
					        return "application/json; charset=utf-8";
					    }
				  };
			// Access the RequestQueue through your singleton class.
			MySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
		    }
		private void returnedObjectDecider(JSONObject object, String tableType) {

		}
		private void returnedArrayDecider(JSONArray array, String tableType) {
		
		}
}
