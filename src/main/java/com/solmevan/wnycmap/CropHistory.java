/*
 * Lists crop year and crop description pairs taken from a JSON array in the launching intent's
 * "jsonString" extra. onCreate parses the string, jsonToHash turns each element into a two-key
 * map, and setUpList binds those maps to the list view through a SimpleAdapter. backClicked
 * returns RESULT_OK and closes the screen.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CropHistory extends Activity {

	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> cropHistoryList = new ArrayList<HashMap<String, String>>();
	ListView list;

	Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crophistorylist);

		cropHistoryList = new ArrayList<HashMap<String, String>>();

		Bundle extras = getIntent().getExtras();
		String jsonString = extras.getString("jsonString");

		System.out.println(jsonString);

		// If the string is not a JSON array, setUpList is skipped and the list view gets no
		// adapter.
		try {
			JSONArray jsonArray = new JSONArray(jsonString);
			jsonToHash(jsonArray);
			setUpList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void jsonToHash(JSONArray jsonArray) {
		// These are declared outside the loop, so an element missing a key reuses the previous
		// element's value, or null if no earlier element had it.
		String cropYear = null;
		String cropDescription = null;

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject obj = jsonArray.getJSONObject(i);

				if (obj.has("cropyear")) {
					cropYear = obj.getString("cropyear");
				}
				if (obj.has("cropdescription")) {
					cropDescription = obj.getString("cropdescription");
				}

				map = new HashMap<String, String>();
				map.put("cropYearMap", cropYear);
				map.put("cropDescriptionMap", cropDescription);
				cropHistoryList.add(map);
			} catch (JSONException e) {
				// An element that fails to parse adds no row, and the loop goes on with the next
				// element.
				e.printStackTrace();
			}
		}
	}
	
	private
	void setUpList() {
		list = (ListView) findViewById(R.id.list);

		// The map keys and view ids pair up in order: year to R.id.cropYear, description to
		// R.id.cropDescription.
		SimpleAdapter adapter = new SimpleAdapter(context, cropHistoryList, R.layout.crophistorylistitems, new String[] {
				"cropYearMap", "cropDescriptionMap" }, new int[] { R.id.cropYear, R.id.cropDescription
		});

		list.setAdapter(adapter);
	}

	public void backClicked(View view) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
