/*
 * Shows one field record at a time from a JSON payload passed in the launching intent, along with
 * yesterday's and season-to-date weather figures. onCreate parses the payload once. Weather values
 * go straight into their text views, and each element of the field array is spread across parallel
 * string lists, one list per attribute. showRec copies position N of every list into the matching
 * view, and the next and back handlers move visibleResultCounter through the records while
 * toggling the two buttons at the ends.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldInfo extends Activity{
	TextView fieldNameValue, kLevelValue, farmNameValue, sampleDateValue, 
	yrValue, acresValue, pHValue, pLevelValue, omValue, cecValue, cropDescriptionValue;
	TextView yesterdayGddValue, yesterdayPrecipValue, cumGddValue, cumPrecipValue;
	TextView cumGddLabel, cumPrecipLabel;
	Button nextButton, previousButton;
	/**
	 * Parallel lists: index i of each list holds record i's value for that attribute, and showRec
	 * reads the same index from all of them.
	 */
	List<String> fieldName = new ArrayList<String>();
	List<String> cropDescription = new ArrayList<String>();
	List<String> farmName = new ArrayList<String>();
	List<String> acres = new ArrayList<String>();
	List<String> om = new ArrayList<String>();
	List<String> pH = new ArrayList<String>();
	List<String> pLevel = new ArrayList<String>();
	List<String> kLevel = new ArrayList<String>();
	List<String> sampleDate = new ArrayList<String>();
	List<String> yr = new ArrayList<String>();
	List<String> cec = new ArrayList<String>();
	/**
	 * Count of records available for paging: the field array length, or the number of parsed
	 * sample dates if parsing fails part way.
	 */
	private int resultLength = 0;
	/**
	 * Index of the record on screen; paging relies on hiding the button at each end to stay within
	 * 0..resultLength-1.
	 */
	private int visibleResultCounter = 0;
	private Bundle extras;
	private String jsonString;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fieldinfo);		
		fieldNameValue = (TextView) findViewById(R.id.fieldNameValue);
		cropDescriptionValue = (TextView) findViewById(R.id.cropValue);
		farmNameValue =  (TextView) findViewById(R.id.farmNameValue);
		acresValue = (TextView) findViewById(R.id.acresValue);
		pHValue = (TextView) findViewById(R.id.pHValue);
		pLevelValue = (TextView) findViewById(R.id.pValue);
		kLevelValue = (TextView) findViewById(R.id.kValue);
		sampleDateValue = (TextView) findViewById(R.id.sampleDateValue);
		omValue = (TextView) findViewById(R.id.omValue);
		cecValue = (TextView) findViewById(R.id.cecValue);
		yrValue = (TextView) findViewById(R.id.yrValue);
		nextButton = (Button) findViewById(R.id.nextRecordButton);
		previousButton = (Button) findViewById(R.id.backRecordButton);
		yesterdayPrecipValue = (TextView) findViewById(R.id.yesterdayPrecipValue);
		yesterdayGddValue = (TextView) findViewById(R.id.yesterdayGddValue);
		cumPrecipValue = (TextView) findViewById(R.id.cumPrecipValue);
		cumGddValue = (TextView) findViewById(R.id.cumGddValue);
		cumPrecipLabel = (TextView) findViewById(R.id.cumPrecip);
		cumGddLabel = (TextView) findViewById(R.id.cumGdd);
		
		extras = getIntent().getExtras();
		// The screen is driven by the "jsonString" extra, a JSON object with "single", "range" and
		// "fieldInfo" members.
		jsonString = extras.getString("jsonString");
		System.out.println(jsonString);
		JSONObject wholeThing, singleThing, seasonalWeather;
		JSONArray fieldInfoArray;
		try {
			wholeThing = new JSONObject(jsonString);
			// "single" and "range" are read as strings and parsed again; a missing member jumps to
			// the catch below before any field record is read.
			singleThing = new JSONObject(wholeThing.getString("single"));
			seasonalWeather = new JSONObject(wholeThing.getString("range"));
			processDailyWeather(singleThing);
			processSeasonalWeather(seasonalWeather);		
			fieldInfoArray =  wholeThing.getJSONArray("fieldInfo");			
			resultLength = fieldInfoArray.length();
			System.out.println(resultLength);
			visibleResultCounter = 0;
			// Next is only needed when there is a second record to move to.
			if(resultLength > 1){
				makeNextButtonVisible();
			}	
			for (int i = 0; i < resultLength; i++) {
				JSONObject anObject = fieldInfoArray.getJSONObject(i);
				if(anObject.has("fieldname")) {
					fieldName.add(anObject.getString("fieldname"));
				}
				if(anObject.has("acres")) {
					// An acres value whose text is "null" is stored as an empty string, so the
					// view shows blank.
					if(anObject.getString("acres").equals("null")){
						acres.add("");
					} else {
						acres.add(anObject.getString("acres"));
					}
				}
				if(anObject.has("cropdescription")) {
					cropDescription.add(anObject.getString("cropdescription"));
				}
				if(anObject.has("farmname")) {
					farmName.add(anObject.getString("farmname"));
				}
				if(anObject.has("om")) {
					om.add(anObject.getString("om"));
				}				
				if(anObject.has("ph"))
				{
					pH.add(anObject.getString("ph"));
				}
				if(anObject.has("pvalue")) {
					pLevel.add(anObject.getString("pvalue"));
				}
				if(anObject.has("kvalue")) {
					kLevel.add(anObject.getString("kvalue"));
				}
				if(anObject.has("yr")) {
					yr.add(anObject.getString("yr"));
				}
				if(anObject.has("cec")) {
					cec.add(anObject.getString("cec"));
				}
				if(anObject.has("sampledate")) {
					// A null sample date is stored as getString returns it; any other value keeps
					// only the text before the first 'T', so "yyyy-MM-ddTHH:mm:ss" becomes
					// "yyyy-MM-dd".
					if(anObject.isNull("sampledate")) {
						sampleDate.add(anObject.getString("sampledate"));
					} else {
						String longDate = anObject.getString("sampledate");
						String shortDate = longDate.substring(0, longDate.indexOf('T'));
						sampleDate.add(shortDate);
					}
				}
			}		
		} catch (JSONException e1) {
			e1.printStackTrace();
			// Only the records parsed before the failure are counted and shown.
			resultLength = sampleDate.size();
			// sampleDate is the last list appended for each record, so its size gives the count;
			// with fewer than two, the Next button shown earlier is hidden again.
			if (resultLength < 2) {
				makeNextButtonInvisible();
			}
		}
		if(resultLength > 0) {
			showRec(visibleResultCounter);
		}
	}
	
	/**
	 * Takes the first row of "data": column 1 is yesterday's precipitation and column 2
	 * yesterday's GDD; on any failure both views are set to empty text.
	 */
	private void processDailyWeather(JSONObject singleThing) {
		JSONArray yesterdayJsonGdd = null;
		String yesterdayGdd = "", yesterdayPrecip = "";
		try {
			yesterdayJsonGdd = singleThing.getJSONArray("data");
			JSONArray yesterdayJsonGdd2 = yesterdayJsonGdd.getJSONArray(0);
			yesterdayPrecip = yesterdayJsonGdd2.getString(1);
			yesterdayGdd = yesterdayJsonGdd2.getString(2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		yesterdayGddValue.setText(yesterdayGdd);
		yesterdayPrecipValue.setText(yesterdayPrecip);
	}
	
	/**
	 * Same pattern for season totals: "smry"[0] is cumulative precipitation and "smry"[1]
	 * cumulative GDD, both blank on failure.
	 */
	private void processSeasonalWeather(JSONObject seasonalWeather) {
		JSONArray seasonalJsonGdd = null;
		String cumPrecip = "", cumGdd = "";
		try {
			seasonalJsonGdd = seasonalWeather.getJSONArray("smry");
			cumPrecip = seasonalJsonGdd.getString(0);
			cumGdd = seasonalJsonGdd.getString(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cumGddValue.setText(cumGdd);
		cumPrecipValue.setText(cumPrecip);
	}
	
	private void showRec(int counter){
		fieldNameValue.setText(fieldName.get(counter));
		acresValue.setText(acres.get(counter));
		cropDescriptionValue.setText(cropDescription.get(counter));
		farmNameValue.setText(farmName.get(counter));
		pHValue.setText(pH.get(counter));
		pLevelValue.setText(pLevel.get(counter));
		kLevelValue.setText(kLevel.get(counter));
		sampleDateValue.setText(sampleDate.get(counter));
		omValue.setText(om.get(counter));
		yrValue.setText(yr.get(counter));
		cecValue.setText(cec.get(counter));
	}
	
	private void makeNextButtonVisible(){
		nextButton.setVisibility(View.VISIBLE);
	}
	
	private void makeNextButtonInvisible(){
		nextButton.setVisibility(View.INVISIBLE);
	}
	
	private void makeBackButtonVisible(){
		previousButton.setVisibility(View.VISIBLE);
	}
	
	private void makeBackButtonInvisible(){
		previousButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Moving onto the last index hides Next: with 3 records, from 0 the test 0 < 1 holds and the
	 * counter becomes 1; from 1 it fails, so Next is hidden and record 2 shown. Back is shown in
	 * both branches.
	 */
	public void nextRecordClicked(View v){
		if(visibleResultCounter < resultLength - 2) {
			makeBackButtonVisible();
			visibleResultCounter += 1;
			showRec(visibleResultCounter);
		}	else {
			makeNextButtonInvisible();
			makeBackButtonVisible();
			visibleResultCounter += 1;
			showRec(visibleResultCounter);
		}
	}
	
	/**
	 * Stepping from 1 to 0 hides Back and restores Next; stepping off the last record restores
	 * Next; elsewhere it only moves back. With 2 records the first case applies from index 1.
	 */
	public void backRecordClicked(View v){
		if(visibleResultCounter == 1){
			makeBackButtonInvisible();
			visibleResultCounter -= 1;
			makeNextButtonVisible();
			showRec(visibleResultCounter);
			
		} else if(visibleResultCounter == resultLength - 1) {
			makeNextButtonVisible();
			visibleResultCounter -= 1;
			showRec(visibleResultCounter);
		} else {
			visibleResultCounter -= 1;
			showRec(visibleResultCounter);
		}
	}
	
	/**
	 * Leaves this screen reporting RESULT_OK with no data.
	 */
	public void backClicked(View v) {
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
