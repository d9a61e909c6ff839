/*
 * Lists the fields returned by an extent search and hands the chosen field's corner coordinates
 * back to the caller. onCreate parses the "extentsResults" extra, and jsonToHash turns each row
 * into a map of field name plus four coordinate strings and shows the names in a ListView. A tap
 * returns that row's coordinates with RESULT_OK and closes the screen, while an empty result is
 * reported with a toast and RESULT_CANCELED.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FieldList extends Activity {
	ListView list;
	/**
	 * One map per result row, in row order; list positions index into it directly.
	 */
	ArrayList<HashMap<String, String>> fieldsAndExtents = new ArrayList<HashMap<String, String>>();
	Context context = this;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fieldlist);
		fieldsAndExtents = new ArrayList<HashMap<String, String>>();
		Bundle extras = getIntent().getExtras();
		String extentsResultsString = extras.getString("extentsResults");
		JSONObject extentsResults = null;
		try {
			extentsResults = new JSONObject(extentsResultsString);
			jsonToHash(extentsResults);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void jsonToHash(JSONObject jo) {
		JSONArray rows;
		try {
			// A total_rows of 0 closes the screen without reading "rows".
			if (jo.getInt("total_rows") == 0) {
				toastyBye(1);
			} else {
				rows = jo.getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					String extentPolygonString = row.getString("extent");
					// Drops the first four characters and the last one, then splits on the first
					// space, the first comma and the first space after that comma: "ABC(-76.5
					// 42.1,-76.4 42.2)" gives swLng -76.5, swLat 42.1, neLng -76.4, neLat 42.2.
					String extentPolygon = extentPolygonString.substring(4,
							extentPolygonString.length() - 1);
					System.out.println(extentPolygon);
					int firstSpace, firstComma, secondSpace;
					firstSpace = extentPolygon.indexOf(" ");
					firstComma = extentPolygon.indexOf(",");
					secondSpace = extentPolygon.indexOf(" ", firstComma);
					String swLng, swLat, neLng, neLat, fieldNameMap;
					swLng = extentPolygon.substring(0, firstSpace);
					swLat = extentPolygon.substring(firstSpace + 1, firstComma);
					neLng = extentPolygon.substring(firstComma + 1, secondSpace);
					neLat = extentPolygon.substring(secondSpace + 1);
					fieldNameMap = row.getString("fieldname");
					System.out.println(fieldNameMap);
					HashMap<String, String> thisMap = new HashMap<String, String>();
					thisMap.put("fieldnamemap", fieldNameMap);
					thisMap.put("swLng", swLng);
					thisMap.put("swLat", swLat);
					thisMap.put("neLng", neLng);
					thisMap.put("neLat", neLat);
					
					fieldsAndExtents.add(thisMap);
					
					//set list adapter
					list = (ListView) findViewById(R.id.list);					
					// Each pass sets a new adapter over the same growing list, so after the last
					// row the list shows every field name.
					SimpleAdapter adapter = new SimpleAdapter(context, fieldsAndExtents, 
							R.layout.listitems,	new String[] {"fieldnamemap"},
							new int[] {R.id.fieldname});					
					list.setAdapter(adapter);
					list.setOnItemClickListener(new OnItemClickListener() {

			            public void onItemClick(AdapterView<?> parent, View view,
			                int position, long id) {
			              System.out.println(position);
			              System.out.println(id);
			              // position is the row index in fieldsAndExtents, the adapter's data.
			              HashMap<String, String> entry = fieldsAndExtents.get(position);		
			          	Intent returnFieldExtent = new Intent();
			          	returnFieldExtent.putExtra("swLng", entry.get("swLng"));
			          	returnFieldExtent.putExtra("swLat", entry.get("swLat"));
			          	returnFieldExtent.putExtra("neLng", entry.get("neLng"));
			          	returnFieldExtent.putExtra("neLat", entry.get("neLat"));	          		
			          	setResult(RESULT_OK, returnFieldExtent);  	
			          	finish();
			            }
			          });
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a message for the given code, sets the result and finishes: 1 cancels, 2 returns
	 * RESULT_OK with an empty intent, and any other code shows a null message.
	 */
	private void toastyBye(int s) {
		String msg = null;
		Intent endGarbage = new Intent();
		switch (s) {
		case 1:
			msg = "Your field search yielded no results please try again.";
			setResult(RESULT_CANCELED, endGarbage);
			break;
		case 2:
			msg = "You didn't select any points. Please Zoom closer and try again.";
			setResult(RESULT_OK, endGarbage);
			break;
		}

		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		finish();
	}
}
