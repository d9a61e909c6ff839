/*
 * An Android screen that shows manure recommendation records one at a time from a JSON array and
 * links to applied-manure lists and an export request. The array arrives in the launching intent
 * under "jsonString". setUpRecsArrays splits it into parallel lists that all share one index.
 * visibleResultCounter holds that index, and showRec and the next/back handlers read and move it.
 * The two action buttons post JSON to a remote service through Volley. An array reply starts
 * ManureAppList or GetExportCode for a result. When one of them returns OK with new JSON, the
 * lists are cleared and rebuilt, and that JSON is kept across recreation in the saved state.
 */
package com.solmevan.wnycmap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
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

public class ManureRecs extends Activity {

    Button nextButton;
    Button previousButton;
    //--
    ProgressDialog dialog;
    //--
    private int resultLength = 0;
    /**
     * Index of the record on screen, always valid for every parallel list once at least one record
     * has been parsed. The navigation handlers keep it between 0 and resultLength-1 by hiding the
     * buttons at either end.
     */
    private int visibleResultCounter = 0;

    /**
     * Passed in as "fnPass", sent as the "fn" request parameter, and handed back to the caller
     * when this screen closes.
     */
    private String fn = null;
    /**
     * Set only by a returning child activity and saved in onSaveInstanceState, so a recreated
     * screen can rebuild from the newer data instead of the launching intent's JSON.
     */
    private String resultJsonString = null;
    private String azureServerId;
    private String farmNumber;
    private String msToken;
    private Bundle extras;


    TextView fieldNameValue;
    TextView acresValue;
    TextView cropYearValue;
    TextView gallonsValue;
    TextView tonsValue;
    TextView winterSpreadingValue;
    TextView emergencySpreadingValue;
    TextView timingValue;
    TextView groupingCommentsValue;
    TextView commentsValue;
    TextView appGallonsValue;
    TextView appTonsValue;
    TextView sourceValue;
    TextView incorpValue;

    TextView gallonsLabel;
    TextView tonsLabel;
    TextView appGallonsLabel;
    TextView appTonsLabel;

    /**
     * Parallel lists: position i in each list is a field of record i, so all of them must grow and
     * be cleared together.
     */
    List<String> fieldName = new ArrayList<>();
    List<String> acres = new ArrayList<>();
    List<String> cropYear = new ArrayList<>();
    List<String> gallons = new ArrayList<>();
    List<String> tons = new ArrayList<>();
    List<String> timing = new ArrayList<>();
    List<String> groupingComments = new ArrayList<>();
    List<String> comments = new ArrayList<>();
    List<String> appGallons = new ArrayList<>();
    List<String> appTons = new ArrayList<>();
    List<String> source = new ArrayList<>();
    List<String> incorp = new ArrayList<>();
    List<String> winterSpreading = new ArrayList<>();
    List<String> emergencySpreading = new ArrayList<>();
    /**
     * Colour codes from getColorCode (0, 1 or 2), one per record, for the gallons and the tons
     * pairs.
     */
    List<Integer> galsColor = new ArrayList<>();
    List<Integer> tonsColor = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manurerecs);

        fieldNameValue = (TextView) findViewById(R.id.fieldNameValue);
        acresValue = (TextView) findViewById(R.id.acresValue);
        cropYearValue = (TextView) findViewById(R.id.cropYearValue);
        gallonsValue = (TextView) findViewById(R.id.gallonsValue);
        tonsValue = (TextView) findViewById(R.id.tonsValue);
        winterSpreadingValue = (TextView) findViewById(R.id.winterSpreadingValue);
        emergencySpreadingValue = (TextView) findViewById(R.id.emergencySpreadingValue);
        timingValue = (TextView) findViewById(R.id.timingValue);
        groupingCommentsValue = (TextView) findViewById(R.id.groupingCommentsValue);
        commentsValue = (TextView) findViewById(R.id.commentsValue);
        appGallonsValue = (TextView) findViewById(R.id.appGallonsValue);
        appTonsValue = (TextView) findViewById(R.id.appTonsValue);
        sourceValue = (TextView) findViewById(R.id.sourceValue);
        incorpValue = (TextView) findViewById(R.id.incorpValue);

        gallonsLabel = (TextView) findViewById(R.id.gallonsLabel);
        tonsLabel = (TextView) findViewById(R.id.tonsLabel);
        appGallonsLabel = (TextView) findViewById(R.id.appGallonsLabel);
        appTonsLabel = (TextView) findViewById(R.id.appTonsLabel);

        nextButton = (Button) findViewById(R.id.nextRecordButton);
        previousButton = (Button) findViewById(R.id.backRecordButton);

        // The extras are read without a null check, so this screen must be started with an intent
        // that carries extras.
        extras = getIntent().getExtras();
        fn = extras.getString("fnPass");

        azureServerId = extras.getString("azureServerIdPass");
        msToken = extras.getString("msTokenPass");
        farmNumber = extras.getString("farmNumberPass");

        // After recreation the saved JSON wins. Without a saved value the intent's original JSON
        // is parsed again into the freshly built, empty lists.
        if (savedInstanceState != null) {
            resultJsonString = savedInstanceState.getString("resultJsonStringPass");
        }
        if (resultJsonString != null) {
            activityRefreshActions();
        } else {
            String jsonString = extras.getString("jsonString");
            System.out.println(jsonString);
            setUpRecsArrays(jsonString);
        }
    } // onCreate

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here and setting the field to null keeps the Volley listeners, which check
        // for null, from dismissing a dialog whose window is gone.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    //-----------------------------------------------------------------------
    private void setUpRecsArrays(String jsonString) {
        try {
            // resultLength is taken from the array before any record is read, so if a later record
            // fails to parse, the button state reflects the full count while the lists hold only
            // the records parsed before the failure.
            visibleResultCounter=0;
            JSONArray resultJsonArray = new JSONArray(jsonString);
            resultLength = resultJsonArray.length();
            System.out.println(resultLength);
            visibleResultCounter=0;
            // The first record is shown, so back is hidden and next is shown only when there is a
            // second record.
            makeBackButtonInvisible();
            if (resultLength > 1) {
                makeNextButtonVisible();
            } else {
                makeNextButtonInvisible();
            }
            for (int i = 0; i < resultLength; i++) {
                JSONObject resultObject = resultJsonArray.getJSONObject(i);

                // Every text list gets one entry per record; a missing key shows as empty text.
                fieldName.add(resultObject.optString("fieldname"));
                acres.add(resultObject.optString("acres"));
                cropYear.add(resultObject.optString("mnrrecscropyear"));
                timing.add(resultObject.optString("Season"));
                winterSpreading.add(resultObject.optString("frozengroundspreading"));
                emergencySpreading.add(resultObject.optString("emergencyspreadingfield"));
                groupingComments.add(resultObject.optString("ManurelimitsComments"));
                comments.add(resultObject.optString("ManureSpreadingComments"));
                incorp.add(resultObject.optString("incorporation"));
                source.add(resultObject.optString("manureSource"));
                String gallons_str = null;
                String tons_str = null;
                String appGallons_str = null;
                String appTons_str = null;
                // Unlike optString, an absent amount key stores a null entry rather than empty
                // text. getColorCode treats that as a missing amount and returns 0. getString also
                // turns a numeric JSON value into its text.
                if (resultObject.has("recGallons")) {
                    gallons_str = resultObject.getString("recGallons");
                }
                if (resultObject.has("recTons")) {
                    tons_str = resultObject.getString("recTons");
                }
                if (resultObject.has("appliedGallons")) {
                    appGallons_str = resultObject.getString("appliedGallons");
                }
                if (resultObject.has("appliedTons")) {
                    appTons_str = resultObject.getString("appliedTons");
                }

                gallons.add(gallons_str);
                tons.add(tons_str);
                appGallons.add(appGallons_str);
                appTons.add(appTons_str);
                // Gallons and tons are coloured independently, each by comparing applied against
                // recommended. For example, rec "100" and app "95" store 1.
                galsColor.add(getColorCode(gallons_str,appGallons_str));
                tonsColor.add(getColorCode(tons_str,appTons_str));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Index 0 needs at least one parsed record; with none the screen stays empty.
        if (!gallons.isEmpty()) {
            showRec(visibleResultCounter);
        }
    }//setUpRecsArrays

    // 0 = nothing planned/applied, 1 = applied within 90% of the recommendation, 2 = applied at or over the recommendation
    private int getColorCode(String rec_str, String app_str) {
        // A missing or non-numeric amount gives 0. With rec 100: app 100 or more gives 2, app 90
        // to 99.9 gives 1, and app 80 gives 0. With rec 0 and app 5 the result is 2. With both
        // zero it stays 0.
        int colorCode = 0;
        Float rec, app;
        try {
            rec = Float.parseFloat(rec_str);
            app = Float.parseFloat(app_str);
        } catch (NullPointerException | NumberFormatException e) {
            return colorCode;
        }
        if (rec != 0 || app !=0) {
            if (app >= rec) {
                colorCode = 2;
            } else if (app >= rec * .9) {
                colorCode = 1;
            }
        }
        return colorCode;
    }//getColorCode

    /**
     * Fills every view from position rec of the parallel lists, so rec must be below the size of
     * each list.
     */
    private void showRec(int rec) {
        fieldNameValue.setText(fieldName.get(rec));
        acresValue.setText(acres.get(rec));
        cropYearValue.setText(cropYear.get(rec));
        gallonsValue.setText(gallons.get(rec));
        tonsValue.setText(tons.get(rec));
        timingValue.setText(timing.get(rec));
        winterSpreadingValue.setText(winterSpreading.get(rec));
        emergencySpreadingValue.setText(emergencySpreading.get(rec));
        groupingCommentsValue.setText(groupingComments.get(rec));
        commentsValue.setText(comments.get(rec));
        appGallonsValue.setText(appGallons.get(rec));
        appTonsValue.setText(appTons.get(rec));
        sourceValue.setText(source.get(rec));
        incorpValue.setText(incorp.get(rec));
        // The same code colours both the applied and the recommended views of a pair; the
        // "app"/"rec" type only matters for code 0.
        int colorCode =galsColor.get(rec);
        coloringIsFun(colorCode,appGallonsValue,appGallonsLabel,"app");
        coloringIsFun(colorCode,gallonsValue,gallonsLabel,"rec");
        colorCode =tonsColor.get(rec);
        coloringIsFun(colorCode,appTonsValue,appTonsLabel,"app");
        coloringIsFun(colorCode,tonsValue,tonsLabel,"rec");
    }//showRec

    /**
     * Code 0 gives black behind recommended values and dim gray behind applied values. Code 1 is
     * orange and code 2 is red for both. Any other code leaves the backgrounds unchanged.
     */
    private void coloringIsFun(int colorCode,TextView text, TextView label, String type) {
        if (colorCode == 0) {
            if (type.equals("rec")) {
                text.setBackgroundColor(getResources().getColor(R.color.black));
                label.setBackgroundColor(getResources().getColor(R.color.black));
            }else {
                text.setBackgroundColor(getResources().getColor(R.color.dimGray));
                label.setBackgroundColor(getResources().getColor(R.color.dimGray));
            }
        } else if (colorCode == 1) {
            text.setBackgroundColor(getResources().getColor(R.color.orange));
            label.setBackgroundColor(getResources().getColor(R.color.orange));
        } else if (colorCode == 2) {
            text.setBackgroundColor(getResources().getColor(R.color.red));
            label.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }//coloringIsFun

    //----------------------------- Navigation ----------------------------------------------
    private void makeNextButtonVisible(){
        nextButton.setVisibility(View.VISIBLE);
    }// makeNextButtonVisible
    //----------------------------- Navigation ----------------------------------------------
    private void makeNextButtonInvisible(){
        nextButton.setVisibility(View.INVISIBLE);
    }// makeNextButtonInvisible
    //-------
    private void makeBackButtonVisible(){
        previousButton.setVisibility(View.VISIBLE);
    }// makeBackButtonVisible
    //----------------------------- Navigation ----------------------------------------------
    private void makeBackButtonInvisible(){
        previousButton.setVisibility(View.INVISIBLE);
    }// makeBackButtonInvisible

    //----------------------------- Navigation ----------------------------------------------
    public void nextRecordClicked(View view) {
        // Moves forward one record and hides next when the new index is the last one. With 4
        // records, from index 0 or 1 the first branch runs; from index 2 the else branch moves to
        // 3 and hides next. Next is only visible while a later record exists, so the index never
        // passes the end.
        if ( visibleResultCounter < resultLength-2 ) {
            makeBackButtonVisible();
            visibleResultCounter++;
            showRec(visibleResultCounter);
        } else {
            makeNextButtonInvisible();
            makeBackButtonVisible();
            visibleResultCounter++;
            showRec(visibleResultCounter);
        }
    }//nextRecordClicked

    //----------------------------- Navigation ----------------------------------------------
    public void backRecordClicked(View view) {
        // Moving back from index 1 reaches the first record, so back is hidden and next shown.
        // This branch also covers a two-record list, where index 1 is the last one. Leaving the
        // last record re-shows next; any middle index just steps back.
        if (visibleResultCounter == 1) {
            makeBackButtonInvisible();
            visibleResultCounter--;
            makeNextButtonVisible();
            showRec(visibleResultCounter);
        } else if (visibleResultCounter == resultLength-1) {
            makeNextButtonVisible();
            visibleResultCounter--;
            showRec(visibleResultCounter);
        } else {
            visibleResultCounter--;
            showRec(visibleResultCounter);
        }
    }
    //--------------------------------------------------------------------------------------
    public void backClicked(View view) {
        backClickActions();
    }
    //--------------------------------------------------------------------------------------
    private void backClickActions(){
        // Hands fn back to the calling activity with RESULT_OK before closing this screen.
        Intent resultIntent = new Intent();
        Bundle backBundle = new Bundle();
        backBundle.putString("fnPass",fn);
        resultIntent.putExtras(backBundle);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }//backClickActions
    //--------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultBackFromActivity) {

        // Any request code is handled the same way: an OK result must carry extras with a
        // "jsonString" array, which replaces all shown records and resets the view to the first
        // one.
        switch (resultCode) {
            case Activity.RESULT_OK:
                resultJsonString = resultBackFromActivity.getExtras().getString("jsonString");
                activityRefreshActions();
                break;
            case Activity.RESULT_CANCELED:
                //don't do anything
                break;
        }
    }//onActivityResult(
    //------------------------------------------------------------------------------
    private void activityRefreshActions(){
        // The lists must be emptied first, because setUpRecsArrays only appends; without this,
        // records from the old data would stay in front of the new ones.
        fieldName.clear();
        acres.clear();
        cropYear.clear();
        gallons.clear();
        tons.clear();
        timing.clear();
        groupingComments.clear();
        comments.clear();
        appGallons.clear();
        appTons.clear();
        source.clear();
        incorp.clear();
        galsColor.clear();
        tonsColor.clear();
        winterSpreading.clear();
        emergencySpreading.clear();
        setUpRecsArrays(resultJsonString);
    } //activityRefreshActions
    //--------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // Saves only the JSON from a returning child, which may be null; onCreate then falls back
        // to the intent's JSON.
        savedInstanceState.putString("resultJsonStringPass", resultJsonString);
    } // onSaveInstanceState
    //--------------------------------------------------------------------------------------
    public void manureRecordsClicked(View view) {
        //-- List Volley Paramaters --
        String[] paramKeys = {"fn", "requestType"};
        // Posts {"fn": fn, "requestType": "getManureApp"}. Check code 1 routes an array reply to
        // ManureAppList, which is started with request code 1.
        String[] paramValues = {fn, "getManureApp"};
        //-- Link the actions for the return --
        int checkCode = 1;
        volleyAzurePostObject("tables", "recListPlaceHolder", paramKeys, paramValues, checkCode,true);
    }
    //--------------------------------------------------------------------------------------
    public void manureExportClicked(View view) {
        //-- List Volley Paramaters --
        String[] paramKeys = {"farmNumber","requestType"};
        // Posts the farm number with request type "emailAddress". Check code 2 routes an array
        // reply to GetExportCode, started with request code 2.
        String[] paramValues = {farmNumber,"emailAddress"};
        //-- Link the actions for the return --
        int checkCode = 2;
        volleyAzurePostObject("tables","recListPlaceHolder", paramKeys,paramValues,checkCode,true);
    }//manureExportClicked
    //--------------------------------------------------------------------------------------
    private void requestHandler(int checkCode, JSONArray azureResults) {
        // checkCode picks the target activity and doubles as its request code. Both targets also
        // receive the reply array as "jsonString", plus the farm number, token and server id, so
        // they can issue their own requests.
        String azureResultsString = azureResults.toString(); // convert back to JSONString
        Intent listIntent = new Intent();
        Bundle bundle = new Bundle();
        if (checkCode == 1) {
            listIntent = new Intent(this, ManureAppList.class);
            bundle.putString("fnPass",fn);
            // The field name is read from the view rather than the lists, so it is whichever
            // record is on screen when the reply arrives.
            bundle.putString("fieldNamePass", fieldNameValue.getText().toString());
        } else if (checkCode == 2) {
            bundle.putString("requestTypePass", "manure");
            listIntent = new Intent(this, GetExportCode.class);
        }
        bundle.putString("jsonString", azureResultsString);
        bundle.putString("farmNumberPass",farmNumber);
        bundle.putString("msTokenPass", msToken);
        bundle.putString("azureServerIdPass",azureServerId);
        listIntent.putExtras(bundle);
        startActivityForResult(listIntent, checkCode);
    }//requestHandler
    //--------------------------------------------------
    private void returnedArrayDecider(JSONArray finalResults, String passType) {

    }
    //--------------------------------------------------
    private void returnedObjectDecider(JSONObject finalResults, String passType) {

    }
    //--------------------------------------------------------------------------------------
    private String jsonfyParams(String[] paramKeys, String[] paramValues) {
        // Pairs keys and values by position, so paramValues must be at least as long as paramKeys.
        // With org.json, a null value removes the key, so a null fn or farm number leaves that key
        // out of the body.
        JSONObject post_dict = new JSONObject();
        for (int i = 0; i < paramKeys.length; i++) {
            try {
                post_dict.put(paramKeys[i], paramValues[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return post_dict.toString();

    }
    //--------------------------------------------------------------------------------------
    private void volleyAzurePostObject(String aPIEndpoint, String aPIMethod, String[] paramKeys, String[] paramValues, final int actionKeyNum, final Boolean loadingIcon) {

        // The request address is the base address plus endpoint and method. For example, "tables"
        // and "recListPlaceHolder" give base + "tables/recListPlaceHolder".
        String azureURL = "https://mobile-service.example/";
        azureURL = azureURL + aPIEndpoint + "/" + aPIMethod;

        // The dialog is stored in the field so the response, error and onPause paths can all
        // dismiss the same instance.
        if (loadingIcon) {
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();
        }
        //-- Don't forget to set the mime type

        final String requestBody = jsonfyParams(paramKeys, paramValues);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, azureURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        System.out.println("response is here");
                        System.out.println(response);
                        JSONObject jsonResponse;
                        JSONArray jsonArrayResponse;
                        // An object response is only printed; an array response is passed on
                        try {
                            // The reply is first tried as a JSON object. Only when that parse
                            // fails is it tried as an array, and only an array reaches
                            // requestHandler. A reply that is neither is logged and nothing else
                            // happens.
                            jsonResponse = new JSONObject(response);
                            System.out.println("object");
                            System.out.println(jsonResponse.toString());

                        } catch (JSONException e) {
                            try {
                                jsonArrayResponse = new JSONArray(response);
                                System.out.println("Array");
                                System.out.println(jsonArrayResponse.toString());
                                requestHandler(actionKeyNum, jsonArrayResponse);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } // onResponse
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Log.d("ERROR", "error => " + error.toString());
                // Failed requests only show a toast; nothing on screen changes and nothing is
                // retried here.
                Toast.makeText(ManureRecs.this, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            } // onErrorResponse
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Every request sends the server id in the X-ZUMO-APPLICATION header and asks for
                // a JSON reply.
                params.put("Accept", "application/json");
                params.put("X-ZUMO-APPLICATION", azureServerId);
                return params;
            } // getHeaders

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] jsonBody = null;
                try {
                    // The body is the JSON text from jsonfyParams encoded as UTF-8, matching the
                    // content type declared below.
                    jsonBody = requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                }
                return jsonBody;
            } // getBody

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            } // getBodyContentType
        };
        // Access the RequestQueue through your singleton class.
        MySingleton.getInstance(this).addToRequestQueue(stringRequest);
    }// volleyAzurePostObject


} //-- End of ManureRecs Class --
