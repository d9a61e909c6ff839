/*
 * Shows lime records from a JSON array string passed in the intent extra "jsonString", one record
 * at a time. onCreate parses each object into five parallel string lists. showRec fills the text
 * views from those lists at the shared index visibleResultCounter. The click handlers move that
 * index and toggle the buttons, hiding next on reaching the last record and back on returning to
 * the first. backClicked closes the screen with RESULT_OK.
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

public class LimeRecs extends Activity {

	TextView fieldNameValue, acresValue, cropYearValue, limeRateValue, limeTypeValue;
	/**
	 * These five lists are parallel: entry i should come from record i. A record missing a key
	 * shifts that list's later entries, so the fields only line up when every object has all five
	 * keys.
	 */
	List<String> fieldName = new ArrayList<String>();
	List<String> acres = new ArrayList<String>();
	List<String> cropYear = new ArrayList<String>();
	List<String> limeRate = new ArrayList<String>();
	List<String> limeType = new ArrayList<String>();

	Button nextButton, previousButton;
	private Bundle b;
	private String jsonString;
	private int resultLength = 0;
	/**
	 * Index of the record now on screen, kept between 0 and resultLength - 1 by the button
	 * visibility.
	 */
	private int visibleResultCounter = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limerecs);
		
		fieldNameValue = (TextView) findViewById(R.id.fieldNameValue);
        acresValue = (TextView) findViewById(R.id.acresValue);
        cropYearValue = (TextView) findViewById(R.id.cropYearValue);
        limeRateValue = (TextView) findViewById(R.id.limeRateValue);
        limeTypeValue = (TextView) findViewById(R.id.limeTypeValue);
        nextButton = (Button) findViewById(R.id.nextRecordButton);
        previousButton = (Button) findViewById(R.id.backRecordButton);
        
		b = getIntent().getExtras();
		jsonString = b.getString("jsonString");
		System.out.println(jsonString);
		
		try {
			JSONArray jArray = new JSONArray(jsonString);
			resultLength = jArray.length();
			System.out.println(resultLength);
			visibleResultCounter = 0;
			// Next is only made visible when a second record exists; with one record it keeps the
			// visibility the layout gives it.
			if (resultLength > 1){
				makeNextButtonVisible();
			}

			for (int i = 0; i < resultLength; i++) {
				JSONObject property = jArray.getJSONObject(i);
				if (property.has("fieldname")){
					fieldName.add(property.getString("fieldname"));					
				}
				if (property.has("acres")){
					acres.add(property.getString("acres"));					
				}
				if (property.has("cropyear")){
					cropYear.add(property.getString("cropyear"));					
				}
				if (property.has("limerate")){
					limeRate.add(property.getString("limerate"));					
				}
				if (property.has("limetype")){
					limeType.add(property.getString("limetype"));					
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty or unreadable list shows no record.
		if (resultLength > 0) {
			showRec(visibleResultCounter);
		}
		
	}
	
	/**
	 * Index 0 is the first record.
	 */
	private void showRec(int pointerLocation){
		fieldNameValue.setText(fieldName.get(pointerLocation));
		acresValue.setText(acres.get(pointerLocation));
		cropYearValue.setText(cropYear.get(pointerLocation));
		limeRateValue.setText(limeRate.get(pointerLocation));
		limeTypeValue.setText(limeType.get(pointerLocation));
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
	
	public void nextRecordClicked(View v){
		// moving onto the last record hides the next button
		if (visibleResultCounter < (resultLength - 2)){
			makeBackButtonVisible();
			visibleResultCounter++;
			showRec(visibleResultCounter);			
		} else {
			makeNextButtonInvisible();
			makeBackButtonVisible();
			visibleResultCounter++;	
			showRec(visibleResultCounter);
		}
	}
	
	public void backRecordClicked(View v){
		// Stepping from index 1 to 0 hides back. This branch also covers leaving the last of two
		// records, so it restores next as well.
		if (visibleResultCounter == 1) {
			makeBackButtonInvisible();
			visibleResultCounter--;
			makeNextButtonVisible();
			showRec(visibleResultCounter);	
		} else if (visibleResultCounter == (resultLength - 1)){
			makeNextButtonVisible();
			visibleResultCounter--;
			showRec(visibleResultCounter);	
		} else {
			visibleResultCounter--;
			showRec(visibleResultCounter);	
		}
		
	}
	
	public void backClicked (View v){
		// The result intent carries no data, only the result code.
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();	
	}
}
