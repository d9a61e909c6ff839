/*
 * Lets the user attach a text note with a priority to a map position passed in by the launching
 * screen, or delete the single note found there, by posting JSON to a remote service through
 * Volley. Button handlers fill parallel key and value arrays. volleyAzurePostObject turns those
 * arrays into a JSON body and sends it with a tag. The response is then routed by that tag through
 * returnedObjectDecider and tagDecider. Saving ends in noteAddedActions, sometimes after a share
 * sheet. Deleting first posts a lookup, asks for confirmation when exactly one note matches, then
 * posts the delete. Completed save and delete paths finish with RESULT_OK.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notes extends Activity{

	/**
	 * Loading dialog of the most recent request. It is replaced on each request, dismissed on
	 * response, error or pause, and set to null only in onPause.
	 */
	ProgressDialog dialog;
	/**
	 * farmNumber, msToken and azureServerId come from the intent extras. prioritySelection is set
	 * only by the spinner listener, and description is read from the text field at send time.
	 */
	private String farmNumber=null, msToken, azureServerId, prioritySelection=null, description=null;
	private Double lat, lng;
	private Float zoom;
	private Spinner priority;
	Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notes);

		// getExtras() must not be null, and FarmNumberPass must be present, since indexOf is
		// called on farmNumber below.
		Bundle dataFromMainMap = this.getIntent().getExtras();
		// getDouble and getFloat fall back to 0 when a key is absent, so a missing position is
		// sent as 0.0 rather than failing.
		lat= dataFromMainMap.getDouble("lat");
		lng= dataFromMainMap.getDouble("lng");
		farmNumber=dataFromMainMap.getString("FarmNumberPass");
		zoom=dataFromMainMap.getFloat("zoomValue");
		msToken=dataFromMainMap.getString("msTokenPass");
		azureServerId=dataFromMainMap.getString("azureServerIdPass");

		// Keeps only the text before the first 'o', and only when that 'o' is at index 2 or later.
		// For example, 1234o7 becomes 1234, while 1o5 stays as it is.
		if (farmNumber.indexOf("o")>1){ 
			farmNumber=farmNumber.substring(0, farmNumber.indexOf("o"));
		}
		System.out.println(farmNumber);

		// The order fixes positions: 0 High, 1 Medium, 2 Low, so setSelection(1) below makes
		// Medium the default shown.
		List<String> list = new ArrayList<String>();
		list.add("High");
		list.add("Medium");
		list.add("Low");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		priority = (Spinner) findViewById(R.id.priority);
		// attaching data adapter to spinner
		priority.setAdapter(dataAdapter);
		priority.setSelection(1);

		addListenerOnSpinnerItemSelection();

	}

	/**
	 * Stores the chosen label text in prioritySelection, which sendNoteToCarto sends as the
	 * priority value. Until a selection event arrives, the field stays null.
	 */
	public void addListenerOnSpinnerItemSelection(){
		priority.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				prioritySelection=parent.getItemAtPosition(position).toString();
				System.out.println(prioritySelection);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				System.out.println("Is this working");

			}

		});
	}

	/**
	 * No sends tag grower without a share link and finishes once the reply arrives. Yes requests a
	 * share link and sets shareActivate, so the reply opens a share sheet through shareNoteUrl.
	 */
	public void sendToCartoClicked(View caller){

		new AlertDialog.Builder(context)
		.setTitle("Sharing")
		.setMessage("Do you want to alert somebody to this note")
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendNoteToCarto("grower", "false", "false");
				
			}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendNoteToCarto("grower", "true", "true");
			}
		})
		.show();

	}

	/**
	 * Requests a share link under tag growerCma but passes shareActivate false, so the reply goes
	 * straight to noteAddedActions without opening a share sheet.
	 */
	public void shareNoteClicked(View caller){
		sendNoteToCarto("growerCma", "true","false");
	}


	/**
	 * First step of deletion: posts a checker lookup for notes at this position and zoom. It is
	 * tagged parseJsonAndDelete so the reply is counted before anything is removed.
	 */
	public void deleteNoteClicked(View caller){
		String[] keys = new String[5];
		String[] values = new String[5];

		keys[0] = "farmNumber";
		values[0]=farmNumber;
		keys[1] = "lat";
		values[1]=lat.toString();
		keys[2] = "lng";
		values[2]=lng.toString();
		keys[3] = "requestType";
		values[3] = "checker";
		keys[4] = "zoom";
		values[4]=zoom.toString();

		volleyAzurePostObject("tables", "cartonotesplaceholder", keys, values, "parseJsonAndDelete",true, "false");

	}
	/**
	 * Posts eight fields to the api path. requestType is both the server request type and the tag
	 * returnedObjectDecider routes on, and shareActivate is carried unchanged to that decider.
	 */
	public void sendNoteToCarto(String requestType, String shareLinkFlag, String shareActivate){

		EditText mEdit   = (EditText)findViewById(R.id.description);
		System.out.println(farmNumber.length());
		description = mEdit.getText().toString();
		String[] keys = new String[8];
		String[] values = new String[8];

		keys[0] = "farmNumber";
		values[0]=farmNumber;
		keys[1] = "lat";
		values[1]=lat.toString();
		keys[2] = "lng";
		values[2]=lng.toString();
		keys[3] = "requestType";
		values[3] = requestType;
		keys[4] = "notesText";
		values[4]=description;
		keys[5] = "priority";
		values[5]=prioritySelection;
		keys[6] = "zoom";
		values[6]=zoom.toString();
		keys[7] = "getShareLink";
		values[7]=shareLinkFlag;

		volleyAzurePostObject("api", "externalnotesmaker", keys, values, requestType, true, shareActivate);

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
	 * Decides from total_rows. Zero ends with message 2 and more than one ends with message 3.
	 * Exactly one shows that row's description in a confirmation dialog: Ok posts a delete with
	 * its cartodb_id under tag deleteQuery, which tagDecider answers with message 5, and Cancel
	 * ends with message 4. A missing field is only printed, leaving the activity open.
	 */
	private void parseJsonAndDelete(JSONObject jobj){

		try {
			int totalNotePoints = jobj.getInt("total_rows");
			System.out.println(totalNotePoints);

			if (totalNotePoints==0){
				toastyBye(2);
			} else if (totalNotePoints==1){

				JSONArray rows = jobj.getJSONArray("rows");

				JSONObject jObject = rows.getJSONObject(0);

				final String growerNoteCartoId=jObject.getString("cartodb_id");
				final String description = jObject.getString("description");

				new AlertDialog.Builder(context)
				.setTitle("Are you sure you want to delete this note?")
				.setMessage(description)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String[] keys = new String[6];
						String[] values = new String[6];

						keys[0] = "farmNumber";
						values[0]=farmNumber;
						keys[1] = "lat";
						values[1]=lat.toString();
						keys[2] = "lng";
						values[2]=lng.toString();
						keys[3] = "requestType";
						values[3] = "delete";
						keys[4] = "zoom";
						values[4]=zoom.toString();
						keys[5] = "growerNoteCartoId";
						values[5]=growerNoteCartoId;

						volleyAzurePostObject("tables", "cartonotesplaceholder", keys, values, "deleteQuery",true, "false");
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toastyBye(4);

					}
				})
				.show();




			}else {
				toastyBye(3);

			}



		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Reports RESULT_CANCELED with an empty intent, unlike the completed save and delete paths,
	 * which report RESULT_OK.
	 */
	public void backClicked(View caller){
		Intent colorDataIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, colorDataIntent);
		finish();
	}

	/**
	 * Codes 1 to 5 each pick a message and set RESULT_OK before the toast and finish. Any other
	 * code skips setResult and leaves the message null, yet still finishes.
	 */
	private void toastyBye(int bummerSelection){ 
		String bummerNote = null;

		Intent closesesMapIntent = new Intent();

		switch(bummerSelection) {
		case 1:
			bummerNote = "The point you clicked on was not inside the boundaries of a field. " +
					"Please try again";

			setResult(Activity.RESULT_OK,closesesMapIntent);

		break;

		case 2:
			bummerNote = "You didn't select any points. Please Zoom closer and try again.";

			setResult(Activity.RESULT_OK,closesesMapIntent);

			break;
		case 3:
			bummerNote = "You selected more than one point to delete.  Please zoom closer and try again.";

			setResult(Activity.RESULT_OK,closesesMapIntent);

			break;
		case 4:
				
			setResult(Activity.RESULT_OK,closesesMapIntent);
			bummerNote = "You decided that you didn't want to delete anything";

				break;
		case 5:
				
			setResult(Activity.RESULT_OK,closesesMapIntent);
			bummerNote = "Your note has been deleted.";

				break;

		}


		Toast.makeText(context, bummerNote, Toast.LENGTH_LONG).show();
		finish();
	}
	/**
	 * Reads noteShareUrl from the first element of the data array and starts a plain-text
	 * ACTION_SEND with request code 1. When that returns, onActivityResult runs noteAddedActions.
	 */
	private void shareNoteUrl (JSONObject jobj){
		final JSONArray shareUrl;
		try {
			shareUrl = jobj.getJSONArray("data");
			JSONObject jObject = shareUrl.getJSONObject(0);
			String shareLink=jObject.getString("noteShareUrl");

			String message="Click the link to view shared note  "+shareLink;
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivityForResult(sendIntent,1);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Ignores both codes, so backing out of the share still reports the note as added.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		noteAddedActions();

	}

	private void noteAddedActions(){
		Toast.makeText(context, "Notes Added", Toast.LENGTH_LONG).show();
		Intent noteAddedIntent = new Intent();
		setResult(Activity.RESULT_OK, noteAddedIntent);
		finish();
	}

	/**
	 * Routes the delete flow's tags: parseJsonAndDelete goes to counting, deleteQuery to the
	 * deleted message and growerNotes to the added actions. Any other tag does nothing.
	 */
	public void tagDecider(JSONObject jobj, String requestType){

		if (requestType=="parseJsonAndDelete"){
			parseJsonAndDelete(jobj);
		}else if (requestType=="deleteQuery"){
			System.out.println(jobj);
			toastyBye(5);

		}
		else if (requestType=="growerNotes"){
			noteAddedActions();
		}


	}
	
	/**
	 * Replies to "grower" and "growerCma" go to sharing or finishing depending on shareActivate.
	 * Every other tag goes to tagDecider.
	 */
	private void returnedObjectDecider (JSONObject jobj, String requestType, String shareActivate){
		if (requestType.equals("growerCma") || requestType.equals("grower")){
			if (shareActivate.equals("true")){
				shareNoteUrl( jobj);
			}else{
				noteAddedActions();
			}
			
		}else{
			tagDecider(jobj, requestType);
		}
		
	}

	private void returnedArrayDecider(JSONArray jArray, String requestType){
		//Place holder if we ever need it
	}
	
	/**
	 * Pairs keys[i] with values[i], so values must be at least as long as keys. A null value
	 * removes the key instead of storing JSON null, so an unset priority is left out of the body.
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
	 * Builds the URL from tableOrApi and scriptName, optionally shows a loading dialog, and queues
	 * a POST. The reply is parsed as an object and passed to returnedObjectDecider with
	 * requestType and shareActivate. If that parse fails, it is tried as an array; if both fail,
	 * it is only printed and the screen stays open.
	 */
	private void volleyAzurePostObject(String tableOrApi, String scriptName, final String[] keys,final String[] values, final String requestType, Boolean spinnySpin, final String shareActivate){
		String url = "https://mobile-service.example/"+tableOrApi+"/"+scriptName;
		if (spinnySpin){
			// Overwrites the field, so later callbacks and onPause can dismiss only the newest
			// dialog.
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

				            	returnedObjectDecider(serverResponseJson, requestType, shareActivate );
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
				// Failures only show a toast; the activity stays open so the user can press the
				// button again.
				Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
			}
		}
		){
		    @Override
		    public Map<String, String>  getHeaders() throws AuthFailureError {

		    	Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/json");
				// The service id from the intent is sent in the X-ZUMO-APPLICATION header of every
				// request.
				params.put("X-ZUMO-APPLICATION",azureServerId);
                return params;
		    }
		    
		    @Override
		    public byte[] getBody() throws AuthFailureError {
		        try {
		            // Encodes the prebuilt JSON body as UTF-8 to match the declared content type.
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

	
	
		
}
