/*
 * Shows a farm's spreaders from a JSON array, opens the entry screen for new spreaders and the
 * edit screen for a tapped one, and rebuilds the list from the array a child Activity returns. The
 * array first comes from the "jsonString" Intent extra. After a child returns RESULT_OK,
 * resultJsonString holds the newer array and is saved across recreation. jsonToHash turns each
 * JSON object into a map in listOfSpreaders, which the SimpleAdapter from setUpList renders.
 * activityRefreshActions clears that list, refills it and notifies the adapter.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpreaderList extends Activity {
	
	Context context = this;
	
	ListView list;
	
	BaseAdapter adapter;
	
	ArrayList<HashMap<String, String>> listOfSpreaders = new ArrayList<HashMap<String, String>>();
	HashMap<String, String> map;
	
	/** Keys used in Bundle to pass variables between Activities. */
	private String azureServerId = null;
	private String msToken = null;
	private String farmNumber = null;
	
	String resultJsonString = null; // Used with onSavedInstanceState.
	
	/** Progress Dialog used to indicate background processes. */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.spreaderlist);

		// Reading values passed in by the calling Activity
		Bundle extras = getIntent().getExtras();
		farmNumber = extras.getString("farmNumberPass");
		azureServerId = extras.getString("azureServerIdPass");
		msToken = extras.getString("msTokenPass");
		
		list = (ListView) findViewById(R.id.list);
		
		// resultJsonString is only set in onActivityResult. A recreated Activity that never got a
		// child result therefore restores null and falls back to the original Intent extra below.
		if(savedInstanceState != null){
			resultJsonString = savedInstanceState.getString("resultJsonStringPass");
		}
		
		if ((resultJsonString != null)) {
			activityRefreshActions();
		} else {
			String jsonString = extras.getString("jsonString");
			
			try {
				jsonToHash(new JSONArray(jsonString));
				setUpList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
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
	        dialog = null;
	    }
	}

	/**
	 * Method used to redirect to add new spreaders.
	 * 
	 * @param v Just used to identify what calls method.
	 */
	public void newSpreaderButtonClicked(View v){

		Bundle b = new Bundle();

		Intent clickIntent = new Intent(getApplicationContext(),
				SpreaderEntry.class);

		b.putString("azureServerIdPass",
				azureServerId);

		b.putString("msTokenPass",
				msToken);

		b.putString("farmNumberPass",
				farmNumber);

		clickIntent.putExtras(b);
		
		// Request code 1 is shared with the edit screen; onActivityResult ignores the code and
		// acts on RESULT_OK alone.
		startActivityForResult(clickIntent, 1);
		
	}
	
	/**
	 * Appends to listOfSpreaders rather than replacing it, so callers clear it first when
	 * refreshing. Each object must have all five keys; a missing one throws, the loop stops, and
	 * entries already added stay.
	 */
	private void jsonToHash(JSONArray resultAfterJsonParsing) {

		try {
			for(int a=0 ; a < resultAfterJsonParsing.length(); a++){
				JSONObject temp = resultAfterJsonParsing.getJSONObject(a);

				String spreaderIdJson = temp.getString("spreaderid");
				String spreaderDescriptionJson = temp.getString("spreaderdescription");
				String unitJson = temp.getString("unit");
				String spreaderTypeJson = temp.getString("spreadertype");
				String spreaderCapacityJson = temp.getString("spreadercapacity");
				// Shown in the list's capacity column; for example, capacity "500" and unit
				// "Gallons" give "500 Gallons".
				String spreaderDisplaySizeJson = spreaderCapacityJson + " "+unitJson;
				
		        map = new HashMap<String, String>();

		        map.put("spreaderIdMap", spreaderIdJson);
		        map.put("spreaderDescriptionMap", spreaderDescriptionJson);
		        map.put("spreaderTypeMap", spreaderTypeJson);
		        map.put("spreaderCapacityMap", spreaderCapacityJson);
		        map.put("spreaderDisplaySizeMap", spreaderDisplaySizeJson);

		        listOfSpreaders.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	private void setUpList() {

		list = (ListView) findViewById(R.id.list);
		
		// Only the description and display size are bound to views; the id, type and raw capacity
		// stay in each map for the click handler.
		adapter = new SimpleAdapter(context, listOfSpreaders, R.layout.spreaderslistitems, new String[] {
		"spreaderDescriptionMap", "spreaderDisplaySizeMap"}, 
		new int[] {R.id.spreaderDescription, R.id.capacity})

		{
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView,
						parent);
				
				// Rows alternate dimGray for even positions and black for odd ones. Both branches
				// set a colour because a recycled view keeps its previous one.
				if(position %2 == 0){
					view.setBackgroundColor(context.getResources()
							.getColor(R.color.dimGray));
				} else {
					view.setBackgroundColor(context.getResources()
							.getColor(R.color.black));
				}
				
				return view;
			}
		};
		
		list.setAdapter(adapter);
	
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				  System.out.println(position);
				  System.out.println(id);
				  
			  	  // position indexes listOfSpreaders directly, which matches because the adapter
			  	  // is built on that same list.
			  	  HashMap<String, String> hashTemp = listOfSpreaders.get(position);
			  	  
			  	  // Go to Spreader's Editing Page with Bundle passes to get all necessary information.
			  	  
			  	  Intent intent = new Intent(getApplicationContext(),
							SpreaderEditAndDelete.class);
						
						Bundle b = new Bundle();

						b.putString("spreaderIdPass",
								hashTemp.get("spreaderIdMap"));

						b.putString("spreaderDescriptionPass",
								hashTemp.get("spreaderDescriptionMap"));

						b.putString("spreaderTypePass",
								hashTemp.get("spreaderTypeMap"));

						b.putString("spreaderCapacityPass",
								hashTemp.get("spreaderCapacityMap"));
						

						b.putString("azureServerIdPass",
								azureServerId);

						b.putString("msTokenPass",
								msToken);

						b.putString("farmNumberPass",
								farmNumber);
						
						intent.putExtras(b);
							
						startActivityForResult(intent, 1);
			  
			  }
			});
		
	}
	
	/**
     * This method is used to replicate onCreate for the spreader list.
     */
    private void activityRefreshActions() {
    	
    	// listOfSpreaders is created at declaration and not reassigned in this class, so clear
    	// runs each time and the refill does not duplicate rows.
    	if (listOfSpreaders != null) {
    		listOfSpreaders.clear();
    	}	
    	
		JSONArray resultAfterJsonParsing;
		try {
			resultAfterJsonParsing = new JSONArray(resultJsonString);
			jsonToHash(resultAfterJsonParsing);
			
			// The adapter only exists after setUpList, which has not yet run on the restore path.
			// It wraps the same list object, so notifyDataSetChanged shows the refilled rows.
			if(adapter == null)
					setUpList();
			
			adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.

		outState.putString("resultJsonStringPass", resultJsonString);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// A RESULT_OK result must carry a "jsonString" extra holding the full refreshed array.
			// It replaces the stored string, so it is also the one saved in onSaveInstanceState.
			resultJsonString = data.getExtras().getString("jsonString");
			activityRefreshActions();
		} 
	}

}
