/*
 * Shows a farm's notes as a list of dates and texts. It starts from a JSON page passed in the
 * intent and fetches further pages of 50 as the user scrolls to the bottom. jsonToHash adds each
 * page's rows to listOfNotes at an offset set by queryResultIndex, and setUpList binds that list
 * to the view. Later pages arrive through volleyAzurePostObject, returnedObjectDecider and
 * extendedListResult. scrollBlocker says another page may exist, and minDate is sent as the cursor
 * for it. Tapping a row returns its coordinates to the caller and finishes.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotesList extends Activity{

	private ProgressDialog dialog;
	BaseAdapter adapter;
	ListView list;
	/**
	 * Holds the row being built; each row gets a fresh map.
	 */
	HashMap <String,String> map;
	/**
	 * Backs the adapter: position n in the view is element n here, which the click handler relies
	 * on.
	 */
	ArrayList<HashMap<String,String>> listOfNotes = new ArrayList<HashMap<String,String>>();

	Context context = this;
	/**
	 * Date part of the last row's updated_at, sent as minDate when asking for the next page.
	 */
	String minDate=null;
	/**
	 * True only after a page with total_rows 50 arrived and no follow-up request is pending; it
	 * gates the scroll trigger.
	 */
	private boolean scrollBlocker=false;
	private String farmNumber=null;
	private boolean useFarmQuery=false;
	/**
	 * Number of follow-up pages requested; page k's rows are inserted starting at k*50.
	 */
	private int queryResultIndex=0;
	private String azureServerId=null, msToken=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.noteslist);

		Bundle dataFromNotes = this.getIntent().getExtras();
		// On re-creation the cursor, gate and ids come from saved state, but the rows and
		// queryResultIndex do not, so the list is rebuilt below from the intent's first page.
		if (savedInstanceState!=null){
			minDate=savedInstanceState.getString("minDateSave");
			scrollBlocker=savedInstanceState.getBoolean("scrollBlockerSave");
			farmNumber=savedInstanceState.getString("farmNumberSave");
			azureServerId=savedInstanceState.getString("azureServerIdSave");
			msToken=savedInstanceState.getString("msTokenSave");

		}
		else{
			farmNumber=dataFromNotes.getString("FarmNumberPass");
			azureServerId=dataFromNotes.getString("azureServerIdPass");
			msToken=dataFromNotes.getString("msTokenPass");
		}
		 
		list = (ListView) findViewById(R.id.list);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				System.out.println(firstVisibleItem);
				System.out.println(visibleItemCount);
				System.out.println(totalItemCount);
				// Triggers when the last row is visible, the gate is open and at least 50 rows are
				// listed. For example, 50 rows with first visible 42 and 8 visible gives 42+8=50,
				// which requests page 1.
				if((firstVisibleItem + visibleItemCount == totalItemCount) && (scrollBlocker) && (totalItemCount>49)){ 
					//scroll blocker is only true if there is more data to pull down
					//totalcount lets us know how many rows are in the list view from the json object.
					System.out.println(firstVisibleItem);
					System.out.println(visibleItemCount);
					System.out.println(totalItemCount);
					String[] keys = new String[3];
					String[] values = new String[3];
					
					keys[0] = "farmNumber";
					values[0]=farmNumber;
					keys[1] = "requestType";
					values[1] = "appListNext";
					keys[2] = "minDate";
					values[2] = minDate;
					
					// Closing the gate and counting before sending stops further scroll events
					// during the request from asking for the same page again; the error listener
					// reverses both.
					scrollBlocker=false;
					queryResultIndex++;
								
					volleyAzurePostObject("tables", "cartonotesplaceholder", keys, values, "extendedList",true);
				}
	
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		//Get json string for initial list load
		String jsonString = dataFromNotes.getString("jsonString");
		try {
			jsonToHash(new JSONObject(jsonString));
			setUpList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {    
		super.onPause();
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}

	/**
	 * Adds one map per row. Zero rows on the first page ends the screen through toastyBye(1),
	 * while zero rows on a later page adds nothing. A total_rows of exactly 50 reopens
	 * scrollBlocker; any other count leaves it unchanged, which after a scroll request is false,
	 * so paging stops.
	 */
	private void jsonToHash(JSONObject prelimResBodOb){ 
		//Prelim response body object
		try {

			int totalrows = prelimResBodOb.getInt("total_rows"); 
			if (totalrows==50){
				scrollBlocker=true; //as long as we keep getting returns of 50 we will set scroll blocker to true
				//which in turn makes new queries happen at the bottom of the list view page
			}

			if ((totalrows==0)&&(queryResultIndex==0)){
				toastyBye(1);

			}else{
				JSONArray rows = prelimResBodOb.getJSONArray("rows");
				for (int i = 0; i < rows.length(); i++) { 
					JSONObject jObject = rows.getJSONObject(i);
					String notesText = jObject.getString("notetext");
					String updateDate = jObject.getString("updated_at");

					if (i==rows.length()-1){
						// The last row's date part, the text before its first T, becomes the
						// cursor for the next request.
						minDate=updateDate.substring(0, updateDate.indexOf("T"));
						System.out.println(updateDate);

					}

					updateDate=updateDate.substring(0, updateDate.indexOf("T"));
					String point = jObject.getString("st_astext");
					String priority = jObject.getString("priority");


					map=new HashMap<String,String>();
					map.put("notesTextMap", notesText);
					map.put("updateDateMap", updateDate);
					map.put("pointMap", point);
					map.put("priorityMap", priority);
					// Inserts at i + queryResultIndex*50, so row 3 of page 1 lands at index 53.
					// That is the list's end when each earlier page held 50 rows, the condition
					// under which scrollBlocker allows the next request.
					listOfNotes.add(i+queryResultIndex*50, map);
					
				}
				

			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds each map's updateDateMap and notesTextMap to the date and description views. pointMap
	 * is not shown and is read only by the click handler.
	 */
	private void setUpList(){ 
		adapter = new SimpleAdapter(this, listOfNotes,
				R.layout.noteslistitems,
				new String[] { "updateDateMap", "notesTextMap" },
				new int[] { R.id.noteDate, R.id.noteDescription });
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				System.out.println(position);
				System.out.println(id);

				String latLngstring = listOfNotes.get(position).get("pointMap"); //Pull latlng off of the selected object

				System.out.println(latLngstring);

				// pointMap holds text like POINT(-78.8 42.9). lng is the part between ( and the
				// first space, and lat is the part between that space and ), giving -78.8 and
				// 42.9, returned as strings under latOut and lngOut.
				String lat=latLngstring.substring(latLngstring.indexOf(" ")+1,latLngstring.indexOf(")")); //remove extra characters

				String lng=latLngstring.substring(latLngstring.indexOf("(")+1,latLngstring.indexOf(" "));

				System.out.println(lat);
				System.out.println(lng);


				Intent closesesMapIntent = new Intent();
				closesesMapIntent.putExtra("latOut", lat);
				closesesMapIntent.putExtra("lngOut", lng);
				setResult(Activity.RESULT_OK, closesesMapIntent);
				finish();
			}
		});
	}
	
	/**
	 * listOfNotes is changed in place, so the adapter must be told to redraw.
	 */
	private void extendedListResult(JSONObject jObject){
		jsonToHash(jObject);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * extendedList is the only tag this screen sends, so it is the only one handled.
	 */
	private void returnedObjectDecider (JSONObject jObject, String requestType){
		if (requestType=="extendedList"){
			extendedListResult(jObject);
		}
			
	}
	private void returnedArrayDecider(JSONArray jArray, String requestType){
		//Place holder if we ever need it
	}
	
	/**
	 * A null value removes the key, so a null minDate leaves it out of the body.
	 */
	private String jsonfyParams(String[] keys, String[] values){
		JSONObject jsonBody = new JSONObject();
		for(int i=0;i<keys.length;i++){
			try {
				jsonBody.put(keys[i],values[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonBody.toString();
		
	}
	
	/**
	 * Same POST sequence as in Notes but without a share flag; replies that parse as a JSON object
	 * go to returnedObjectDecider.
	 */
	private void volleyAzurePostObject(String tableOrApi, String scriptName, final String[] keys,final String[] values, final String requestType, Boolean spinnySpin){
		String url = "https://mobile-service.example/"+tableOrApi+"/"+scriptName;
		if (spinnySpin){
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}
		final String requestBody =jsonfyParams(keys,values);

		 StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							if (dialog!=null){
								dialog.dismiss();
							}

							System.out.println("response is here");
							System.out.println(response);
				            try{
				            	JSONObject serverResponseJson = new JSONObject(response);
				            	System.out.println("object");
				            	System.out.println(serverResponseJson.toString());

				            	returnedObjectDecider(serverResponseJson, requestType );
				            }
				            catch (JSONException e){
								
								try {
									JSONArray serverResponseArray = new JSONArray(response);
									System.out.println("Array");
									System.out.println(serverResponseArray.toString());

									returnedArrayDecider(serverResponseArray, requestType);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
				        }
		

		}, 

		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog!=null){
					dialog.dismiss();
				}

				Log.d("ERROR","error => "+error.toString());
				Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
				// A page that did not come back is asked for again on the next scroll.
				if (requestType.equals("extendedList")) {
					scrollBlocker=true;
					queryResultIndex--;
				}
			}
		}
		){
			

		    @Override
		    public Map<String, String>  getHeaders() throws AuthFailureError {

		    	Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/json");
				params.put("X-ZUMO-APPLICATION",azureServerId);
                return params;
		    }
		    
		    @Override
		    public byte[] getBody() throws AuthFailureError {
		        try {
		            return requestBody == null ? null : requestBody.getBytes("utf-8");
		        } catch (UnsupportedEncodingException uee) {
		            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
		            return null;
		        }
		    }
		    @Override
		    public String getBodyContentType()
		    {
		        return "application/json; charset=utf-8";
		    }

		};
		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("minDateSave", minDate);
		savedInstanceState.putBoolean("scrollBlockerSave", scrollBlocker);

		savedInstanceState.putString("farmNumberSave",farmNumber);
		savedInstanceState.putString("msTokenSave",msToken);
		savedInstanceState.putString("azureServerIdSave",azureServerId);
	}
	
	/**
	 * Shows the message for code 1 or 2, then finishes with RESULT_CANCELED whatever the code.
	 */
	private void toastyBye(int bummerSelection){ 
		String bummerNote = null;

		switch(bummerSelection) {
		case 1:
			bummerNote = "There Are No Notes Associated With Your Business.";
			break;

		case 2:
			bummerNote = "Field Search Canceled";
			break;
		}

		Toast.makeText(context, bummerNote, Toast.LENGTH_LONG).show();
		setResult(Activity.RESULT_CANCELED);
		finish();

	}
}
