/*
 * Groups the rows of a flat JSON array into chemical recommendation records by their "chemrecid"
 * value and shows one record at a time. Each record's header fields go in text views, and its
 * chemical applications go in a list view. jsonToList walks the rows: a change of id starts a new
 * record, adds its header values to the parallel lists and closes the previous group of
 * application maps into listOfChemList, so index k in every structure refers to record k. showRec
 * fills the header at the current index and calls setUpList to bind that record's application
 * maps. The next and back handlers move visibleResultCounter like a pager and change button
 * visibility at either end.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChemRecsNew extends Activity {

	private Bundle extras;
	private String jsonString;

	ListView list;
	BaseAdapter adapter;

	TextView
		fieldNameValue,
		acresValue,
		programValue,
		cropYearValue,
		recDateValue,
		programNotesValue;
	Button
		nextButton,
		previousButton;

	List<String>
		fieldName = new ArrayList<String>(),
		acres = new ArrayList<String>(),
		program = new ArrayList<String>(),
		cropYear = new ArrayList<String>(),
		recDate = new ArrayList<String>(),
		programNotes = new ArrayList<String>();

	/**
	 * One list of application maps per record, in the same order as the header lists; each map
	 * holds the keys that the SimpleAdapter in setUpList binds to item views.
	 */
	ArrayList<ArrayList<HashMap<String, String>>> listOfChemList = new ArrayList<ArrayList<HashMap<String, String>>>();

	private int visibleResultCounter = 0;
	/**
	 * Number of distinct id changes seen while parsing; the navigation handlers use it as the
	 * record count.
	 */
	private int numberOfRecs = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chemrecsnew);

		/* get extras */
		extras = getIntent().getExtras();

		/* set up textviews to hold values */
		fieldNameValue = (TextView) findViewById(R.id.fieldNameValue);
		acresValue = (TextView) findViewById(R.id.acresValue);
		programValue = (TextView) findViewById(R.id.programValue);
		cropYearValue = (TextView) findViewById(R.id.cropYearValue);
		recDateValue = (TextView) findViewById(R.id.recDateValue);
		programNotesValue = (TextView) findViewById(R.id.programNotesValue);

		/* set up buttons */
		nextButton = (Button) findViewById(R.id.nextRecordButton);
		previousButton = (Button) findViewById(R.id.backRecordButton);

		/* set up list */
		list = (ListView) findViewById(R.id.list);

		/* assign jsonString from extra bundle */
		jsonString = extras.getString("jsonString");

		System.out.println(jsonString);

		/* parse the jsonString */
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			jsonToList(jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new SimpleAdapter on every call from the current record's maps, pairing the four
	 * map keys with the four item views in order, and replaces the list view's adapter.
	 */
	private void setUpList() {
		System.out.println("testingtesting");
		ArrayList<HashMap<String, String>> list = listOfChemList.get(visibleResultCounter);
		System.out.println(listOfChemList);

		adapter = new SimpleAdapter(this, list,
				R.layout.chemrecsnewlistitems,
				new String[] { "applicationNumberMap", "chemicalNameMap", "rateMap", "notesMap" },
				new int[] { R.id.applicationNumber, R.id.chemicalName, R.id.rate, R.id.notes });

		this.list.setAdapter(adapter);
	}

	private void jsonToList(JSONArray jsonArray) {

		int arrayLength = jsonArray.length();
		visibleResultCounter = 0;
		// chemrecid is not reset for each row, so a row without the key keeps the previous id and
		// joins the current record.
		int chemrecid = 0;
		// The holder starts at 0, so the first row with a nonzero id opens record 0. Rows must
		// arrive grouped by id: an id that reappears after a different one opens a further record.
		int chemrecidHolder = 0;

		ArrayList<HashMap<String, String>> chems = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < arrayLength; i++) {
			HashMap<String, String> chemsInRecord = new HashMap<String, String>();
			
			try {
				JSONObject parentObject = jsonArray.getJSONObject(i);

				if (parentObject.has("chemrecid")) {
					chemrecid = parentObject.getInt("chemrecid");
				}

				// Worked example with ids 5, 5, 7: row 0 opens record 0 and row 1 joins it. Row 2
				// closes that two-entry group as listOfChemList[0] and opens record 1. The final
				// add after the loop stores record 1's single entry.
				if (chemrecidHolder != chemrecid) {
					chemrecidHolder = chemrecid;

					numberOfRecs++;

					// When the first record opens, nothing has been gathered yet, so this check
					// keeps an empty group out of listOfChemList; groups are stored only when the
					// next id appears or after the loop.
					if (!chems.isEmpty()) {
						listOfChemList.add(chems);
					}

					chems = new ArrayList<HashMap<String, String>>();

					if (parentObject.has("fieldname")) {
						fieldName.add(parentObject.getString("fieldname"));
					}
					if (parentObject.has("acres")) {
						acres.add(parentObject.getString("acres"));
					}
					if (parentObject.has("description")) {
						program.add(parentObject.getString("description"));
					}
					if (parentObject.has("cropyear")) {
						cropYear.add(parentObject.getString("cropyear"));
					}
					
					if (parentObject.has("chemrecdate")) {
						String rd = parentObject.getString("chemrecdate");
						rd = rd.substring(0, rd.indexOf('T'));
						recDate.add(rd);
					}
					if (parentObject.has("programnotes")) {
						programNotes.add(parentObject.getString("programnotes"));
					}
					
					// The row that opens a record also carries that record's first application, so
					// it fills the same map keys as the rows that follow.
					if (parentObject.has("applicationnumber")) {
						chemsInRecord.put("applicationNumberMap", parentObject.getString("applicationnumber"));
					}
					if (parentObject.has("rate")) {
						chemsInRecord.put("rateMap", parentObject.getString("rate"));
					}
					if (parentObject.has("chemicalname")) {
						chemsInRecord.put("chemicalNameMap", parentObject.getString("chemicalname"));
					}
					if (parentObject.has("notes")) {
						chemsInRecord.put("notesMap", parentObject.getString("notes"));
					}
				} else {
					if (parentObject.has("applicationnumber")) {
						chemsInRecord.put("applicationNumberMap", parentObject.getString("applicationnumber"));
					}
					if (parentObject.has("rate")) {
						chemsInRecord.put("rateMap", parentObject.getString("rate"));
					}
					if (parentObject.has("chemicalname")) {
						chemsInRecord.put("chemicalNameMap", parentObject.getString("chemicalname"));
					}
					if (parentObject.has("notes")) {
						chemsInRecord.put("notesMap", parentObject.getString("notes"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			/* the entry is added even if parsing it failed */
			chems.add(chemsInRecord);
		}

		// Stores the last open group, which no id change closes. This runs even for an empty
		// array, adding one empty list.
		listOfChemList.add(chems);

		// The next button is shown only when a second record exists.
		if (numberOfRecs > 1) {
        	makeNextButtonVisible();
        }

		// Reads index 0 of every header list, so it runs only when there is a record.
		if (numberOfRecs > 0) {
			showRec(visibleResultCounter);
		}
	}

	/**
	 * The header lists are indexed by record, while the application rows come from listOfChemList
	 * at the same index through setUpList.
	 */
	private void showRec(int rec) {
		fieldNameValue.setText(fieldName.get(rec));
		acresValue.setText(acres.get(rec));
		programValue.setText(program.get(rec));
		cropYearValue.setText(cropYear.get(rec));
		programNotesValue.setText(programNotes.get(rec));
		recDateValue.setText(recDate.get(rec));

		setUpList();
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
	 * Same stepping as a pager: with 3 records, index 0 moves to 1 in the first branch, and index
	 * 1 moves to 2 in the else branch, which hides next at the last record.
	 */
	public void nextRecordClicked(View view) {
		if (visibleResultCounter < (numberOfRecs-2)) {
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
	 * Moving from index 1 hides back; moving from the last index re-shows the next button that was
	 * hidden there.
	 */
	public void backRecordClicked(View view) {
		if (visibleResultCounter == 1) {
			makeBackButtonInvisible();
			visibleResultCounter--;
			makeNextButtonVisible();
            showRec(visibleResultCounter);
		} else if (visibleResultCounter == (numberOfRecs-1)) {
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
		setResult(RESULT_OK, intent);
		finish();
	}
}
