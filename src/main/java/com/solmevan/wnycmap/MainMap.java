/*
 * Collects a farm number, a map point and a field name from entry fields, posts each request as a
 * JSON body to a mobile-service table through the shared Volley queue, and opens the screen that
 * shows the reply. Each button builds paired key and value arrays. volleyAzurePostObject turns
 * them into the body, sends the application key header, and parses the reply as an object first
 * and as an array second. It hands the request code to returnedObjectDecider or
 * returnedArrayDecider, which pick the screen. Results from those screens come back through
 * onActivityResult, which chooses its branch by the bundle's keys rather than by request code, and
 * updates mapPosition. The dialog field is shared by the request start, both listeners and
 * onPause.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start of the app. In the full app this is a map behind a sign-in; here both are plain stand-ins:
 * the farm number is typed in, the application key comes from a string resource and no token is
 * sent, the EditTexts for latitude, longitude and zoom stand for the point tapped on the map, and
 * a TextView shows where the map would move. Each button opens one of the app's screens with the
 * reply to the request that screen reads.
 */
public class MainMap extends Activity {

	/**
	 * Inside the anonymous Volley listeners `this` is the listener, so toasts and screen intents
	 * go through this field to reach the Activity.
	 */
	Context context = this;

	EditText farmNumberEntry, latEntry, lngEntry, zoomEntry, fieldNameEntry;

	/** Stand-in for the map: shows the extent or point it would move to. */
	TextView mapPosition;

	/**
	 * Read once in onCreate, then sent as the X-ZUMO-APPLICATION header and passed to every opened
	 * screen as "azureServerIdPass".
	 */
	private String azureServerId = null;
	private String msToken = null;

	/**
	 * Only one dialog is tracked at a time. Each request with showDialog replaces it, and the
	 * listeners and onPause dismiss whatever it holds then.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmap);

		farmNumberEntry = (EditText) findViewById(R.id.farmNumber);
		latEntry = (EditText) findViewById(R.id.lat);
		lngEntry = (EditText) findViewById(R.id.lng);
		zoomEntry = (EditText) findViewById(R.id.zoom);
		fieldNameEntry = (EditText) findViewById(R.id.fieldName);
		mapPosition = (TextView) findViewById(R.id.mapPosition);

		// Set before any button can fire, so every header and extra built later carries the
		// resource value.
		azureServerId = getString(R.string.azureServerId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the field as well means a reply that arrives after the pause skips its dismiss,
		// because the listeners check for null first.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Read fresh on each call, so every request and every opened screen uses the text at that
	 * moment, even an empty string.
	 */
	private String farmNumber() {
		return farmNumberEntry.getText().toString();
	}

	// Requests about the point on the map; codes 1 to 4 pick the screen in the deciders.
	public void fieldInfoClicked(View v) {
		pointRequest("fieldInfo", 1);
	}

	public void cropHistoryClicked(View v) {
		pointRequest("cropHistory", 2);
	}

	public void limeRecsClicked(View v) {
		pointRequest("limeRecs", 3);
	}

	public void chemRecsClicked(View v) {
		pointRequest("chemRecs", 4);
	}

	/**
	 * The four point requests share one table and differ only in requestType. Latitude and
	 * longitude go as the raw field text, unparsed, so blank text reaches the service unchanged.
	 */
	private void pointRequest(String requestType, int requestCode) {
		String[] keys = {"farmNumber", "lat", "lng", "requestType"};
		String[] values = {farmNumber(), latEntry.getText().toString(),
				lngEntry.getText().toString(), requestType};
		// Keys and values pair by index, so the two arrays must stay in the same order.
		volleyAzurePostObject("tables", "genericExternalCartoPlaceHolder", keys, values, requestCode, true);
	}

	public void fieldSearchClicked(View v) {
		String[] keys = {"farmNumber", "fieldName", "requestType"};
		String[] values = {farmNumber(), fieldNameEntry.getText().toString(), "fieldSearch"};
		// Code 5 is handled only when the reply is a JSON object; returnedArrayDecider has no
		// branch for it.
		volleyAzurePostObject("tables", "genericExternalCartoPlaceHolder", keys, values, 5, true);
	}

	public void notesListClicked(View v) {
		String[] keys = {"farmNumber", "requestType"};
		String[] values = {farmNumber(), "appList"};
		// Code 6 also needs an object reply; an array reply opens nothing.
		volleyAzurePostObject("tables", "cartonotesplaceholder", keys, values, 6, true);
	}

	// Farm lists; codes 7 to 10.
	public void manureListClicked(View v) {
		listRequest("manureList", 7);
	}

	public void spreaderListClicked(View v) {
		listRequest("spreaderList", 8);
	}

	public void varietyListClicked(View v) {
		listRequest("varietyList", 9);
	}

	public void plantingListClicked(View v) {
		listRequest("farmPlantingList", 10);
	}

	private void listRequest(String requestType, int requestCode) {
		String[] keys = {"farmNumber", "requestType"};
		String[] values = {farmNumber(), requestType};
		volleyAzurePostObject("tables", "recListPlaceHolder", keys, values, requestCode, true);
	}

	/**
	 * Notes needs no data from the service: it opens on the point straight away.
	 */
	public void notesClicked(View v) {
		Intent intent = new Intent(context, Notes.class);
		try {
			// Parsing happens before any extra is sent, so one bad field stops the screen from
			// opening; for example, an empty zoom makes Float.parseFloat throw.
			intent.putExtra("lat", Double.parseDouble(latEntry.getText().toString()));
			intent.putExtra("lng", Double.parseDouble(lngEntry.getText().toString()));
			intent.putExtra("zoomValue", Float.parseFloat(zoomEntry.getText().toString()));
		} catch (NumberFormatException e) {
			Toast.makeText(context, "Enter a latitude, longitude and zoom.", Toast.LENGTH_LONG).show();
			return;
		}
		// The key spelling differs between screens here and in the deciders, so each key must
		// match exactly what its receiving screen reads.
		intent.putExtra("FarmNumberPass", farmNumber());
		intent.putExtra("msTokenPass", msToken);
		intent.putExtra("azureServerIdPass", azureServerId);
		// Code 11 has no branch of its own, because onActivityResult chooses by bundle keys rather
		// than request codes.
		startActivityForResult(intent, 11);
	}

	/**
	 * Puts the reply under jsonKey and the farm number under farmKey, and always adds the server
	 * id and token. The request code only travels to startActivityForResult.
	 */
	private void openScreen(Class<?> screen, String jsonKey, String json, String farmKey, int requestCode) {
		Intent intent = new Intent(context, screen);
		Bundle b = new Bundle();
		b.putString(jsonKey, json);
		b.putString(farmKey, farmNumber());
		b.putString("azureServerIdPass", azureServerId);
		b.putString("msTokenPass", msToken);
		intent.putExtras(b);
		startActivityForResult(intent, requestCode);
	}

	private void notInFieldMessage() {
		Toast.makeText(context, "The point you clicked on was not inside the boundaries of a field. "
				+ "Please try again", Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles codes 1, 5 and 6 only; an object reply to any other code does nothing.
	 */
	private void returnedObjectDecider(JSONObject jsonObj, int requestCode) {
		if (requestCode == 1) {
			// optJSONArray gives null when "fieldInfo" is missing or is not an array. Both cases,
			// and an empty array, count as a point outside every field.
			if (jsonObj.optJSONArray("fieldInfo") == null || jsonObj.optJSONArray("fieldInfo").length() == 0) {
				notInFieldMessage();
			} else {
				openScreen(FieldInfo.class, "jsonString", jsonObj.toString(), "farmNumberPass", requestCode);
			}
		} else if (requestCode == 5) {
			openScreen(FieldList.class, "extentsResults", jsonObj.toString(), "farmNumberPass", requestCode);
		} else if (requestCode == 6) {
			openScreen(NotesList.class, "jsonString", jsonObj.toString(), "FarmNumberPass", requestCode);
		}
	}

	/**
	 * Codes 2 to 4 are point requests and codes 7 to 10 are farm lists. An array reply to codes 1,
	 * 5 or 6 does nothing.
	 */
	private void returnedArrayDecider(JSONArray jsonArray, int requestCode) {
		String json = jsonArray.toString();
		// Tested before the per-code branches, so an empty point result never opens a screen. List
		// codes 7 to 10 still open their screen when the array is empty.
		if (requestCode >= 2 && requestCode <= 4 && jsonArray.length() == 0) {
			notInFieldMessage();
		} else if (requestCode == 2) {
			openScreen(CropHistory.class, "jsonString", json, "farmNumberPass", requestCode);
		} else if (requestCode == 3) {
			openScreen(LimeRecs.class, "jsonString", json, "farmNumberPass", requestCode);
		} else if (requestCode == 4) {
			openScreen(ChemRecsNew.class, "jsonString", json, "farmNumberPass", requestCode);
		} else if (requestCode == 7) {
			openScreen(ManureList.class, "jsonString", json, "FarmNumberPass", requestCode);
		} else if (requestCode == 8) {
			openScreen(SpreaderList.class, "jsonString", json, "farmNumberPass", requestCode);
		} else if (requestCode == 9) {
			openScreen(VarietiesList.class, "jsonString", json, "farmNumberPass", requestCode);
		} else if (requestCode == 10) {
			openScreen(AllFieldsPlantingList.class, "jsonString", json, "farmNumberPass", requestCode);
		}
	}

	/**
	 * FieldList returns a field's corners, ManureList a field's extent as "BOX(swLng swLat,neLng
	 * neLat)" in its "jsonString" object, and NotesList the point of a note: the map moves there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled screen, or one that returns no extras, leaves the map text unchanged.
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		Bundle b = data.getExtras();
		// The keys are tested in a fixed order, so a bundle holding both "swLng" and "jsonString"
		// takes the corner branch.
		if (b.containsKey("swLng")) {
			moveMap(b.getString("swLng"), b.getString("swLat"), b.getString("neLng"), b.getString("neLat"));
		} else if (b.containsKey("latOut")) {
			latEntry.setText(b.getString("latOut"));
			lngEntry.setText(b.getString("lngOut"));
			mapPosition.setText("Map point: " + b.getString("latOut") + ", " + b.getString("lngOut"));
		} else if (b.containsKey("jsonString")) {
			try {
				String extent = new JSONObject(b.getString("jsonString")).getJSONArray("rows")
						.getJSONObject(0).getString("extent");
				// For example, "BOX(-76.11 42.802,-76.1 42.808)" loses "BOX(" and ")" and then
				// splits on spaces and commas into -76.11, 42.802, -76.1 and 42.808, which are
				// swLng, swLat, neLng and neLat.
				String[] corners = extent.substring(4, extent.length() - 1).split("[ ,]");
				moveMap(corners[0], corners[1], corners[2], corners[3]);
			} catch (JSONException e) {
				// A missing "rows" entry, an empty "rows" array or a missing "extent" throws here
				// and leaves the map text unchanged.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes its corners longitude first but prints each one latitude first, for example "42.802,
	 * -76.11".
	 */
	private void moveMap(String swLng, String swLat, String neLng, String neLat) {
		mapPosition.setText("Map extent: " + swLat + ", " + swLng + " to " + neLat + ", " + neLng);
	}

	/**
	 * The loop runs over keys.length, so values must be at least as long. A repeated key keeps its
	 * last value.
	 */
	private String jsonfyParams(String[] keys, String[] values) {
		JSONObject jsonObj = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			try {
				jsonObj.put(keys[i], values[i]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObj.toString();
	}

	private void volleyAzurePostObject(String tableOrApi, String tableName, String[] keys,
			String[] values, final int requestCode, Boolean showDialog) {

		// When the serviceUrl system property is set, MySingleton's queue replaces this scheme and
		// host and keeps the path.
		String url = "https://mobile-service.example/" + tableOrApi + "/" + tableName;

		// showDialog is a boxed Boolean, so a null here would throw when unboxed.
		if (showDialog) {
			dialog = new ProgressDialog(this);
			dialog.setMessage("Loading");
			dialog.show();
		}

		// Built once before the request, so getBody returns the same bytes however often Volley
		// calls it.
		final String requestBody = jsonfyParams(keys, values);

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The check is needed because onPause may already have dismissed the
						// dialog and cleared the field.
						if (dialog != null) {
							dialog.dismiss();
						}
						System.out.println("response is here");
						System.out.println(response);
						// Object first, array as the fallback; each shape has its own decider.
						try {
							// An array reply fails this constructor and falls through to the
							// JSONArray attempt. A reply that parses as neither is only printed as
							// a stack trace, so the user sees no screen and no toast.
							JSONObject jsonObj = new JSONObject(response);
							System.out.println("object");
							returnedObjectDecider(jsonObj, requestCode);
						} catch (JSONException e) {
							try {
								JSONArray jsonArray = new JSONArray(response);
								System.out.println("Array");
								returnedArrayDecider(jsonArray, requestCode);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (dialog != null) {
							dialog.dismiss();
						}
						Log.d("ERROR", "error => " + error.toString());
						// Network and HTTP errors end here with the same toast for every request
						// code.
						Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Accept", "application/json");
				// The header value comes from the field at send time, which onCreate has already
				// set.
				params.put("X-ZUMO-APPLICATION", azureServerId);
				return params;
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				try {
					// UTF-8 is a charset every Java platform must support, so the catch is reached
					// only in theory.
					return requestBody == null ? null : requestBody.getBytes("utf-8");
				} catch (UnsupportedEncodingException uee) {
					VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
							requestBody, "utf-8");
					return null;
				}
			}

			@Override
			public String getBodyContentType() {
				return "application/json; charset=utf-8";
			}
		};

		// getInstance keeps only the application context, so passing this Activity does not tie
		// the queue to it.
		MySingleton.getInstance(this).addToRequestQueue(stringRequest);
	}
}
