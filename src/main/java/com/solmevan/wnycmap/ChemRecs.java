/*
 * Shows chemical recommendation records one at a time from a JSON array passed in the launching
 * intent's "jsonString" extra, with next and back buttons to step through them. onCreate parses
 * each array element into ten parallel lists, one per displayed field, and showRec fills the text
 * views from those lists at one index. visibleResultCounter is the shared cursor that
 * nextRecordClicked and backRecordClicked move, changing button visibility as it reaches either
 * end. backClicked hands RESULT_OK back to the caller and closes the screen.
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

public class ChemRecs extends Activity {

	private String jsonString;
	private Bundle extras;
	TextView
		fieldNameValue,
		acresValue,
		programValue,
		cropYearValue,
		cropValue,
		recDateValue,
		chemNotesValue;
	Button
		nextButton,
		previousButton;
	/**
	 * Parallel lists where index i holds the value from array element i, but only while every
	 * element carries every key: a missing key appends nothing, so later entries in that list
	 * shift down and no longer match the other lists.
	 */
	List<String>
		fieldName = new ArrayList<String>(),
		acres = new ArrayList<String>(),
		program = new ArrayList<String>(),
		cropYear = new ArrayList<String>(),
		crop = new ArrayList<String>(),
		recDate = new ArrayList<String>(),
		app1 = new ArrayList<String>(),
		app2 = new ArrayList<String>(),
		app3 = new ArrayList<String>(),
		chemNotes = new ArrayList<String>();
	/**
	 * Count of parsed array elements, used by the navigation handlers as the number of records; it
	 * stays 0 if the string is not a JSON array.
	 */
	private int resultLength = 0;
	/**
	 * Index of the record on screen; it starts at 0 and only the next and back handlers change it.
	 */
	private int visibleResultCounter = 0;
	TextView app1Value;
	TextView app2Value;
	TextView app3Value;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chemrecs);

		/* set up textviews to hold values */
		fieldNameValue = (TextView) findViewById(R.id.fieldNameValue);
		acresValue = (TextView) findViewById(R.id.acresValue);
		programValue = (TextView) findViewById(R.id.programValue);
		cropYearValue = (TextView) findViewById(R.id.cropYearValue);
		cropValue = (TextView) findViewById(R.id.cropValue);
		recDateValue = (TextView) findViewById(R.id.recDateValue);
		app1Value = (TextView) findViewById(R.id.app1Rate);
		app2Value = (TextView) findViewById(R.id.app2Rate);
		app3Value = (TextView) findViewById(R.id.app3Rate);
		chemNotesValue = (TextView) findViewById(R.id.chemNotesValue);
		
		/* set up buttons */
		nextButton = (Button) findViewById(R.id.nextRecordButton);
		previousButton = (Button) findViewById(R.id.backRecordButton);

		/* get extras */
		extras = getIntent().getExtras();
		jsonString = extras.getString("jsonString");

		System.out.println(jsonString);

		try {

			JSONArray jsonArray = new JSONArray(jsonString);
			resultLength = jsonArray.length();
			
			System.out.println(resultLength);
			
			visibleResultCounter = 0;
			
			// The next button is shown only when there is a second record to move to; with zero or
			// one record it keeps whatever visibility the layout gives it.
			if (resultLength > 1) {
	        	makeNextButtonVisible();
	        }

			for (int i = 0; i < resultLength; i++) {
				JSONObject parentObject = jsonArray.getJSONObject(i);

				if (parentObject.has("fieldname")) {
					fieldName.add(parentObject.getString("fieldname"));
				}
				if (parentObject.has("acres")) {
					acres.add(parentObject.getString("acres"));
				}
				if (parentObject.has("programdescription")) {
					program.add(parentObject.getString("programdescription"));
				}
				if (parentObject.has("cropyear")) {
					cropYear.add(parentObject.getString("cropyear"));
				}
				if (parentObject.has("cropdescription")) {
					crop.add(parentObject.getString("cropdescription"));
				}
				if (parentObject.has("applicationone")) {
					app1.add(parentObject.getString("applicationone"));
				}
				if (parentObject.has("applicationtwo")) {
					app2.add(parentObject.getString("applicationtwo"));
				}
				if (parentObject.has("applicationthree")) {
					app3.add(parentObject.getString("applicationthree"));
				}
				if (parentObject.has("chemrecdate")) {
					String rd = parentObject.getString("chemrecdate");
					// Keeps only the text before the first 'T', so a value shaped like
					// "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD".
					rd = rd.substring(0, rd.indexOf('T'));
					recDate.add(rd);
				}
				if (parentObject.has("chemprogramnotes")) {
					chemNotes.add(parentObject.getString("chemprogramnotes"));
				}
			}
		} catch (JSONException e) {
			// A parse failure stops the loop, so the lists keep only the elements read before it.
			e.printStackTrace();
		}
		
		showRec(visibleResultCounter);
	}

	/**
	 * Reads index rec from all ten lists, so rec must be below the size of the shortest list.
	 */
	private void showRec(int rec) {
		fieldNameValue.setText(fieldName.get(rec));
		acresValue.setText(acres.get(rec));
		programValue.setText(program.get(rec));
		cropYearValue.setText(cropYear.get(rec));
		cropValue.setText(crop.get(rec));
		recDateValue.setText(recDate.get(rec));
		app1Value.setText(app1.get(rec));
		app2Value.setText(app2.get(rec));
		app3Value.setText(app3.get(rec));
		chemNotesValue.setText(chemNotes.get(rec));
	}
	
    private void makeNextButtonVisible() {
        nextButton.setVisibility(View.VISIBLE);
    }
    
    private void makeNextButtonInvisible() {
        nextButton.setVisibility(View.INVISIBLE);
    }
    
    private void makeBackButtonVisible() {
        previousButton.setVisibility(View.VISIBLE);
    }
    
    private void makeBackButtonInvisible() {
        previousButton.setVisibility(View.INVISIBLE);
    }
	
	/**
	 * Worked example with 4 records: at index 0 or 1 the first branch steps forward, since 0 < 2
	 * and 1 < 2. At index 2 the else branch hides next and moves to index 3, the last record. The
	 * button is therefore gone before the counter could pass the end.
	 */
	public void nextRecordClicked(View view) {
		if (visibleResultCounter < (resultLength-2)) {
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
	
	/**
	 * Stepping from index 1 to 0 hides back and shows next again. Stepping from the last index
	 * re-shows next, which the next handler hid on arrival there. Any other index only steps back.
	 */
	public void backRecordClicked(View view) {
		if (visibleResultCounter == 1) {
			makeBackButtonInvisible();
			visibleResultCounter--;
			makeNextButtonVisible();
            showRec(visibleResultCounter);
		} else if (visibleResultCounter == (resultLength-1)) {
			makeNextButtonVisible();
            visibleResultCounter--;
            showRec(visibleResultCounter);
		} else {
            visibleResultCounter--;
            showRec(visibleResultCounter);
		}
	}

	public void backClicked(View view) {
		Intent intent = new Intent();
		// Sends RESULT_OK with an empty intent, so the caller gets no data back.
		setResult(RESULT_OK, intent);
		finish();
	}
}
