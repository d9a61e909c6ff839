package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Shows the farm's varieties from a JSON array and opens the edit or entry screen after first
 * fetching the crop list.
 */
public class VarietiesList extends Activity
{

	HashMap<String, String> map, hashListRow;
	ArrayList<HashMap<String, String>> hashList= new ArrayList<HashMap<String, String>>();
	Context context = this;
	ListView list;
	BaseAdapter adapter;
	private ProgressDialog dialog;
	private String azureServerId = null, msToken = null, farmNumber = null, fn=null;
	   // Updates page instead of starting new page.
		String resultJsonString = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.varietieslist);
		Bundle b = this.getIntent().getExtras();
		farmNumber = b.getString("farmNumberPass");
		azureServerId = b.getString("azureServerIdPass");
		msToken = b.getString("msTokenPass");
		list = (ListView) findViewById(R.id.list);
		// Restores the list from the last edit or add when the activity is recreated; it stays
		// null until onActivityResult has stored a result, so the list then comes from the intent
		// extras instead.
		if (savedInstanceState != null)  // This code section ensures that the page does not try to get the jsonString from the last page
			// if "onSaveInstanceState" has already stored the current jsonString in a variable.
			resultJsonString = savedInstanceState.getString("resultJsonStringPass"); // could be null if not from a rotation.	
		if (resultJsonString != null) // If it came from a rotation remake new json array.
		{
			activityRefreshActions();
		}
		else	// First time through.
		{
			String jsonString = b.getString("jsonString"); // Take JSONArray info from last page in string form
			try {
				jsonToHash(new JSONArray(jsonString)); // turn into json array and turn that json array into hash list.
				setUpList(); // set up list with hash string.
			} catch (JSONException e) {	e.printStackTrace();	}
		}
	}
	
	@Override 
	public void onPause()
	{
		super.onPause();
		// Dismissing here keeps the dialog from outliving the paused window. Clearing the field
		// means a late response does not dismiss it again.
		if (dialog != null)
		{
	    	dialog.dismiss();
	    	dialog = null;
		}
    }


	public void newVarietyClicked(View v) 
	{
		String[] params = {"requestType"};
		String[] values = {"getCrops"};
		volleyAzurePostObject("tables", "recListPlaceHolder", params, values, "2", true);
	}

	private void newVarietyActions(JSONArray cropsArray)
	{
		Bundle conData = new Bundle();
		Intent intent = new Intent(getApplicationContext(), VarietiesEntry.class);
		conData.putString("azureServerIdPass", azureServerId);
		conData.putString("msTokenPass", msToken);
		conData.putString("farmNumberPass", farmNumber);
		conData.putString("jsonStringPass", cropsArray.toString());
		intent.putExtras(conData);
		// Both child screens use request code 1; onActivityResult does not check it.
		startActivityForResult(intent, 1);
	}

	private void updateVarietyActions(JSONArray cropsArray)
	{
		String slJson =  cropsArray.toString();
		Bundle conData = new Bundle();
		Intent cmIntent = new Intent(context, VarietiesEditAndDelete.class);
		conData.putString("jsonStringPass", slJson);	
		conData.putString("azureServerIdPass", azureServerId);
		conData.putString("msTokenPass", msToken);
		conData.putString("farmNumberPass", farmNumber);
		cmIntent.putExtra("hashListRowPass", hashListRow);
		// The receiver has to read the row from "hashListRowPass" and the other values from the
		// "c" bundle.
		cmIntent.putExtra("c", conData); // cmIntent is collecting all the information we are passing through to VarietiesEditAndDelete.java
		startActivityForResult(cmIntent, 1);
	}
	
	private void jsonToHash(JSONArray jsonArray) // For parsing jsonArray for display on screen.
	{
		try 
		{
			for (int i = 0; i < jsonArray.length(); i++) 
			{
				// getString throws if a key is missing, which stops the loop; rows added before
				// that point stay in hashList.
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String varietyId = jsonObject.getString("varietyid");
				String variety = jsonObject.getString("variety");
				String traits = jsonObject.getString("traits");
				String dayLength = jsonObject.getString("daylength");
				String company = jsonObject.getString("company");
				String cropId = jsonObject.getString("cropid");
				String retired = jsonObject.getString("retired");
				String retiredText = jsonObject.getString("retiredText");
				String cropDescription = jsonObject.getString("cropDescription");
				String farmNumberMap = jsonObject.getString("farmnumber");
				map = new HashMap<String, String>();
				map.put("varietyIdMap", varietyId);
				map.put("varietyMap", variety);
				map.put("traitsMap", traits);
				map.put("dayLengthMap", dayLength);
				map.put("companyMap", company);
				map.put("cropIdMap", cropId);
				map.put("retiredMap", retired);
				map.put("retiredTextMap", retiredText);
				map.put("cropMap", cropDescription);
				// Company "X" and variety "Y" display as "X Y".
				map.put("varietyDisplayMap", company + " " + variety); // Strung together to get one variety name to display.
				map.put("farmNumberMap", farmNumberMap);
				hashList.add(map);
			} 
		}	
		catch (JSONException e){e.printStackTrace();}
	}
	
	private void setUpList()
	{
		list = (ListView) findViewById(R.id.list);
		adapter = new SimpleAdapter(context, hashList, R.layout.varietieslistitems, new String[] { "cropMap", "varietyDisplayMap", "retiredTextMap" }, new int[] { R.id.crop, R.id.varietyName, R.id.retired })
		{
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent)
		    {
		            View currentView = super.getView(position, convertView, parent);
		            // Shading depends on position, not on the view, so recycled rows are repainted
		            // to match their new position.
		            if (position % 2 == 0)// alternate between two shadings depending on on even or odd rows.
	            	{
	                    currentView.setBackgroundColor(context.getResources().getColor(R.color.dimGray));
		            }
	            	else
	            	{
	            		currentView.setBackgroundColor(context.getResources().getColor(R.color.black));
	            	}
		            return currentView;
		    }
		};
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	    @Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) 
		{
			System.out.println(position);
			System.out.println(id);
			// The row is kept in a field because the crops response arrives later, and
			// updateVarietyActions passes this row on.
			hashListRow = hashList.get(position); // This gives us all the information of our current row which we can use elsewhere.
			String[] params = {"requestType"};
			String[] values = {"getCrops"};
			// Request type "1" routes the crops array to the edit screen; "2" in newVarietyClicked
			// routes it to the entry screen.
			volleyAzurePostObject("tables", "recListPlaceHolder", params, values, "1", true);
	    }

		});
		
	}

	private void activityRefreshActions() // Refresh of activity after update.
	{
		if (hashList != null)
		{
			// jsonToHash appends to hashList, so it is emptied first or every row would show
			// twice. The same list object is kept because the adapter holds a reference to it.
			hashList.clear(); // clears only internal grouping not the reference to it, so we can still use it to again add to the map and create a new arrayList.
		}
		try
		{
			jsonToHash(new JSONArray(resultJsonString)); // goes through extracting and building up hash list again with "resultJsonString"
			// After recreation this activity has no adapter yet, so setUpList builds one around
			// hashList before it is notified.
			if (adapter == null) // If there is no adapter then set up list fresh.
			{
				setUpList(); 
			}
			adapter.notifyDataSetChanged();  // Refreshes the adapter so it displays things after a deletion/addition to that map.
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Save whatever you need to restore your UI to its 
		// current state to our bundle
		super.onSaveInstanceState(outState);
		// Saves the latest list so recreation shows it rather than the one from the original
		// intent.
		outState.putString("resultJsonStringPass", resultJsonString);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only RESULT_OK carries a new list in the "jsonString" extra; any other result leaves the
		// current list unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			resultJsonString = data.getExtras().getString("jsonString");
			activityRefreshActions();
		}
	}
			
	private void returnedArrayDecider(JSONArray jArray, String requestType)
	{
		if (requestType.equals("1"))
			{
				updateVarietyActions(jArray);
			}
		else if (requestType.equals("2"))
			{
				newVarietyActions(jArray);
			}
	}
		    
    private String jsonfyParams(String[] parameters, String[] dataDetails)
    {
      JSONObject object = new JSONObject();
      // Keys and values are paired by index, so dataDetails must be at least as long as
      // parameters. For example {"requestType"} and {"getCrops"} give {"requestType":"getCrops"}.
      for (int i = 0; i < parameters.length; i++)
      {
        try
        {
          object.put(parameters[i], dataDetails[i]);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
      return object.toString();
    }

private void returnedObjectDecider(JSONObject JObject, String requestType)
{
}
    
	    private void volleyAzurePostObject(String table, String procedure, String[] params, final String[] dataDetails, final String requestType, Boolean loadingIcon)
	    {
	    	// Full RequestURL example "https://mobile-service.example/table/procedure"
	        String url = "https://mobile-service.example/" + table + "/" + procedure;
	        
	        // Every response or error listener dismisses this dialog when the field is still set.
	        if (loadingIcon == true)
	        {
	        	dialog = new ProgressDialog(this);
	            dialog.setMessage("Loading");
	            dialog.show();
	        }
	        
	        // the volley section takes the actions of the different responses from our request from our data.
	        final String requestBody = jsonfyParams(params, dataDetails);
	        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
	        {
	            @Override
	            public void onResponse(String response)
	            {
	            	if (dialog != null)
	            	{
	            		dialog.dismiss();
	            	}
	            	// Decides whether the response is an array or object: first tries for an object, then for an array,
	            	// and handles it according to the requestType argument.
	            	JSONArray jArray = null;
	            	JSONObject JObject = null;
	            	System.out.println("response is here");
	            	System.out.println(response);
			            	// A JSON array string fails the object parse and is parsed as an array
			            	// in the catch block. Text that is neither is only logged, and no
			            	// screen opens.
			            	try  // For when it is an object instead of array
			            	{
			            		JObject = new JSONObject(response); 
			            		System.out.println("object");
			            		System.out.println(JObject.toString());
			            		returnedObjectDecider(JObject, requestType);
			            	}
			            	catch (JSONException e)
			            	{
			            		try  // For when it is an array and not an object.
				            	{
			            			jArray = new JSONArray(response);
				            		System.out.println("Array");
				            		System.out.println(jArray.toString());
			            			returnedArrayDecider(jArray, requestType);
			            		}
			            		catch (JSONException e2)
			            		{
			            			e2.printStackTrace();
			            		}
			            		
			            	}
		        }
		    },
		    new Response.ErrorListener()
		    {
	            @Override
	            public void onErrorResponse(VolleyError error)
	            {
	            	if (dialog != null)
	            	{
	            		dialog.dismiss();
	            	}
	                Log.d("ERROR","error => "+error.toString());    
	                Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
	            }
	        }) 
		    {
	            @Override
	            public Map<String, String> getHeaders() throws AuthFailureError
	            {
	                Map<String, String> params = new HashMap<String, String>();
	                params.put("Accept","application/json");
	                // Every request sends azureServerId in this header.
	                params.put("X-ZUMO-APPLICATION", azureServerId);
	                return params;
	            }
		 
		    	@Override
		        public byte[] getBody() throws AuthFailureError 
		        {
		            try 
		            {
		                // The body is encoded as UTF-8 to match getBodyContentType.
		                return requestBody == null ? null : requestBody.getBytes("utf-8");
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
	        MySingleton.getInstance(this).addToRequestQueue(postRequest);  // The queue comes from the singleton.
	    }

}
