/*
 * Lets the user edit or delete one planting record, starting from a row map and a JSON payload
 * handed over by the launching screen. onCreate fills the text fields from the row map, then
 * builds the crop and variety spinners from tagged strings inside the JSON, preselecting the row's
 * stored ids. Update and delete each ask for confirmation and then POST a JSON body through
 * volleyAzurePostObject. When that response arrives as a JSON array, requestHandler shows a toast
 * and posts a list request. The array returned by the list request is passed back to the caller
 * with RESULT_OK, and the activity finishes.
 */
package com.solmevan.wnycmap;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantingEditAndDelete extends FragmentActivity {
    /**
     * Refers to this activity; dialogs, toasts and the crop adapter use it as their Context.
     */
    Context context = PlantingEditAndDelete.this;

    private String msToken;
    private String azureServerId;
    private String farmNumber;


    //TextViews fields
    TextView fieldName;
    String fieldNameValue;
    EditText date;
    String pickedDate;
    TextView plannedCrop;
    EditText population;
    String populationString;
    EditText comments;
    String commentsString;
    EditText acresPlanted;
    String acresPlantedString;
    EditText equipment;
    String equipmentString;

    //crop selection variables
    Spinner crop;
    String cropIdSelection;
    String cropSelection;
    int cropSpinnerIndex;

    //Variety selection variables
    Spinner variety;
    String varietyIdSelection;
    int varietySpinnerIndex;

    /**
     * Sent as the "fn" value when the planting list is requested again after a successful update
     * or delete.
     */
    String fn;

    /**
     * Key of the record being edited; both the update body and the delete body send it as
     * "plantingId".
     */
    String plantingId;

    /**
     * mMonth is one-based (1 to 12). All three stay 0 until dateGetter or dateClicked sets them.
     */
    int mMonth;
    int mDay;
    int mYear;

    /**
     * ProgressDialog used to show on server requests
     */
    private ProgressDialog dialog;

    /**
     * The view lookups come first because extractValuesFromHash writes straight into these views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plantingeditanddelete);

        fieldName = (TextView) findViewById(R.id.fieldName);
        date = (EditText) findViewById(R.id.date);
        crop = (Spinner) findViewById(R.id.crop);
        variety = (Spinner) findViewById(R.id.variety);
        population = (EditText) findViewById(R.id.population);
        acresPlanted = (EditText) findViewById(R.id.acresPlanted);
        equipment = (EditText) findViewById(R.id.equipment);
        comments = (EditText) findViewById(R.id.comments);

        //Get the Bundle
        Intent intent = getIntent();
        // Everything except the row map travels inside a nested Bundle stored under the extra "c".
        Bundle bundle = intent.getBundleExtra("c");

        azureServerId = bundle.getString("azureServerIdPass");
        msToken = bundle.getString("msTokenPass");
        String jsonBundledString = bundle.getString("jsonStringPass");
        System.out.println(jsonBundledString);

        fieldNameValue = bundle.getString("fieldNamePass");
        fn = bundle.getString("fnPass");
        farmNumber = bundle.getString("farmNumberPass");
        fieldName.setText(fieldNameValue);

        // The row map is a Serializable extra on the Intent itself, not in the nested bundle.
        HashMap<String, String> hash = (HashMap<String, String>) intent.getSerializableExtra("hashListRowPass");
        // The hash must be read first: it sets cropIdSelection and varietyIdSelection, which the
        // spinner setup in extractValuesFromJson uses to preselect the stored entries.
        extractValuesFromHash(hash);
        extractValuesFromJson(jsonBundledString);
    }

    /**
     * Copies the stored planting values into fields and views. The ids and descriptions become the
     * starting spinner selections and also the values sent if the user changes nothing.
     */
    private void extractValuesFromHash(HashMap<String, String> hash) {
        plantingId = hash.get("plantingIdMap");
        String plantingDate = hash.get("plantingDateMap");
        populationString = hash.get("populationMap");
        commentsString = hash.get("cropCommentsMap");
        varietyIdSelection = hash.get("varietyIdMap");
        equipmentString = hash.get("equipmentUsedMap");
        cropIdSelection = hash.get("cropIdMap");
        cropSelection = hash.get("cropDescriptionMap");
        acresPlantedString = hash.get("acresPlantedMap");

        // Only the text is set here; mYear stays 0, so the first tap on the date opens the picker
        // at today's date, not at this stored date.
        date.setText(plantingDate);
        // A missing value arrives as the literal text "null"; in that case the field is left empty
        // instead of showing that word.
        if(!populationString.equals("null")){
            population.setText(populationString);
        }
        if(!commentsString.equals("null")){
            comments.setText(commentsString);
        }
        if(!acresPlantedString.equals("null")){
            acresPlanted.setText(acresPlantedString);
        }
        if(!equipmentString.equals("null")){
            equipment.setText(equipmentString);
        }
    }

    /**
     * Parses the payload and hands its "crops" and "varieties" strings to the spinner builders. On
     * a parse failure the trace is printed and both spinners stay empty.
     */
    private void extractValuesFromJson(String jsonBundledString){
        try
        {
            JSONArray jsonArray = new JSONArray(jsonBundledString);
            // Only the first element of the array is read.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            String cropsString = jsonObject.getString("crops");
            String varietiesString = jsonObject.getString("varieties");

            setUpCropsSpinner(cropsString);
            setUpVarietiesSpinner(varietiesString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds two parallel lists from the same string. Position i of cropId pairs with position i
     * of crop only while each entry holds exactly one cropid and one cropdescription tag.
     */
    private void setUpCropsSpinner(String cropsString){
        final List<String> cropId = buildList(cropsString, "cropid");
        System.out.println("crop Id Works");
        final List<String> crop = buildList(cropsString, "cropdescription");
        System.out.println("crop works");
        // -1 means the stored crop id was "null" or is not in the list.
        cropSpinnerIndex = spinnerIndexGetter(cropId, cropIdSelection);

        ArrayAdapter<String> groupAdapter =
                new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, crop);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.crop.setAdapter(groupAdapter);
        // With -1 the spinner stays on its first entry, and the listener then records that entry's
        // values as soon as it fires for it.
        if(cropSpinnerIndex != -1){
            this.crop.setSelection(cropSpinnerIndex);
        }

        // Keeps cropIdSelection and cropSelection in step with the spinner; the update request
        // sends both.
        this.crop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                cropIdSelection = cropId.get(position);
                cropSelection = crop.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same pairing rule as the crop spinner. Only the id is tracked here, because the update body
     * sends no variety description.
     */
    private void setUpVarietiesSpinner(String varietiesString){
        final List<String> variety = buildList(varietiesString, "variety");
        final List<String> varietyId = buildList(varietiesString, "varietyid");

        varietySpinnerIndex = spinnerIndexGetter(varietyId, varietyIdSelection);

        ArrayAdapter<String> groupAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, variety);

        this.variety.setAdapter(groupAdapter);
        if(varietySpinnerIndex != -1){
            this.variety.setSelection(varietySpinnerIndex);
        }

        this.variety.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                varietyIdSelection = varietyId.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * Returns the position of selection in arrayList, or -1. For ids [10, 12, 15] and selection
     * "12" it returns 1. The loop does not stop at a match, so if an id repeats, the last position
     * wins.
     */
    private int spinnerIndexGetter(List<String> arrayList, String selection){
        int spinnerIndex = -1;
        if(!selection.equals("null")) {
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).equals(selection)) {
                    spinnerIndex = i;
                }
            }
        }
        return spinnerIndex;
    }

    /**
     * Splits a string of repeated <tag>value</tag> pairs into the values, in order. For
     * "<a>x</a><a>y</a>" and tag "a", the first end tag is at 4, giving "x". The search restarts
     * at 5, finds the next end tag at 12 and the start tag at 8, giving substring(11, 12) = "y".
     * The next search finds no end tag, so the result is [x, y]. Text with no end tag gives an
     * empty list.
     */
    private List<String> buildList(String part, String tag){
        List<String> list = new ArrayList<String>();
        String[] tags = tagBuilder(tag);
        String initialTag = tags[0];
        String endTag = tags[1];

        int endTagIndex = endTagIndexGetter(part, initialTag, endTag, 0);
        int start = 0;

        while(endTagIndex != -1) {
            String value = getValuesFromList(part, initialTag, endTag, start, endTagIndex);
            System.out.println(value);
            list.add(value);

            start = endTagIndex + 1;
            endTagIndex = endTagIndexGetter(part, initialTag, endTag, start);
        }
        return list;
    }

    /**
     * Index 0 holds the opening tag and index 1 the closing tag; for "cropid" these are <cropid>
     * and </cropid>.
     */
    private String[] tagBuilder(String tag){
        String[] tags = new String[2];
        String initialTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";

        tags[0] = initialTag;
        tags[1] = endTag;
        return tags;
    }

    private int endTagIndexGetter(String part, String initialTag, String endTag, int searchStart){
        int endTagIndex = part.indexOf(endTag, searchStart);
        return endTagIndex;
    }

    /**
     * The opening tag is searched from searchStart, the point just past the previous closing tag.
     * This finds the opening tag that belongs to the current entry, as long as no stray opening
     * tag sits between them.
     */
    private String getValuesFromList(String part, String initialTag, String endTag, int searchStart,
                                     int endTagIndex){
        int initialTagIndex = part.indexOf(initialTag, searchStart);
        int initialTagLength = initialTag.length();
        System.out.println(initialTagIndex);
        System.out.println(endTagIndex);
        return part.substring(initialTagIndex + initialTagLength, endTagIndex);
    }

    /**
     * getToday returns a zero-based month, and that month goes straight to dateGetter, which adds
     * the one itself.
     */
    private void setDefaultDate(){
        int[] dateParts = getToday();
        dateGetter(dateParts[1], dateParts[2], dateParts[0]);
    }

    private int[] getToday(){
        int[] dateParts = new int[3];
        Calendar calendar= Calendar.getInstance();
        dateParts[0]=calendar.get(Calendar.YEAR);
        dateParts[1]=calendar.get(Calendar.MONTH);
        dateParts[2]=calendar.get(Calendar.DAY_OF_MONTH);
        return dateParts;
    }

    /**
     * Takes a zero-based month, as DatePickerDialog reports it, and writes month/day/year text
     * without zero padding. For example, month 0 and day 9 give text that starts "1/9/", followed
     * by the year.
     */
    public void dateGetter (int month, int day, int year){
        mMonth = month + 1;
        mDay = day;
        mYear = year;
        pickedDate =
                Integer.toString(mMonth)+"/"+
                        Integer.toString(mDay)+"/"+
                        Integer.toString(mYear);
        date.setText(pickedDate);
    }

    public void dateClicked(View view){
        System.out.println(date.getText().toString());
        // A date shorter than two characters, or one never set through a picker or this branch
        // (mYear 0), opens the picker at today. mMonth is stored one-based to match dateGetter.
        if(date.getText().toString().length() < 2 || mYear == 0){
            int[] dateParts = getToday();
            mYear = dateParts[0];
            mMonth = dateParts[1] + 1;
            mDay = dateParts[2];
        }
        System.out.println(mYear);
        Bundle bundle = new Bundle();
        // mMonth is held one-based, as dateGetter stores it. The picker expects zero-based months,
        // so it is stepped back here.
        bundle.putInt("monthPass", mMonth - 1);
        bundle.putInt("dayPass", mDay);
        bundle.putInt("yearPass", mYear);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Declared static, with the default constructor, so the fragment manager can recreate it. The
     * date it opens at travels in the arguments bundle and survives that recreation.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = getArguments().getInt("yearPass");
            int month = getArguments().getInt("monthPass");
            int day = getArguments().getInt("dayPass");
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
        /**
         * Assumes the host activity is a PlantingEditAndDelete. The month arrives zero-based,
         * which is the form dateGetter expects.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ((PlantingEditAndDelete)getActivity()).dateGetter(month, day, year);
        }
    }

    /**
     * The text fields are read when the button is tapped. The crop and variety values are whatever
     * the spinner listeners last stored. An empty date only raises an alert, and nothing is sent.
     */
    public void updateClicked(View view){
        populationString = population.getText().toString();
        acresPlantedString = acresPlanted.getText().toString();
        equipmentString = equipment.getText().toString();
        commentsString = comments.getText().toString();
        // final so that the confirm listener below can capture it.
        final String plantingDate = date.getText().toString();

        if(plantingDate.length() < 1){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("More Information Required")
                    .setMessage("You need to pick a planting date.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Update Requested")
                    .setMessage("You are about to alter a Planting Record.  Are you sure you want to do this?")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // fieldNames and fieldValues are matched by position in jsonfyParams,
                            // so any new key must be added at the same index in both arrays.
                            String[] fieldNames = {
                                    "requestType",
                                    "cropId",
                                    "plantingDate",
                                    "population",
                                    "cropComments",
                                    "varietyId",
                                    "equipmentUsed",
                                    "acresPlanted",
                                    "plantingId",
                                    "cropDescription"
                            };
                            String[] fieldValues = {
                                    "plantingUpdate",
                                    cropIdSelection,
                                    plantingDate,
                                    populationString,
                                    commentsString,
                                    varietyIdSelection,
                                    equipmentString,
                                    acresPlantedString,
                                    plantingId,
                                    cropSelection
                            };
                            // requestType 2 makes requestHandler show the update toast and then
                            // request the list again.
                            volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder",
                                    fieldNames, fieldValues, 2, true);
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    /**
     * Sends only the request type and plantingId. requestType 1 selects the delete toast in
     * requestHandler.
     */
    public void deleteClicked(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete Requested")
                .setMessage("You are about to delete a Planting Record.  Are you sure you want to do this?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String[] fieldNames = {
                                "requestType",
                                "plantingId"
                        };
                        String[] fieldValues = {
                                "plantingDelete",
                                plantingId
                        };
                        volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder",
                                fieldNames, fieldValues, 1, true);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Dismissing and nulling the dialog here means a response that arrives later skips its dismiss
     * call because of the null checks.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Clear ProgressDialog
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Codes: 1 is a delete and 2 is an update, and each is followed by a list request. Code 3 is
     * that list result, which ends the activity. Any other code does nothing.
     */
    private void requestHandler(int requestType, JSONArray jsonArray){
        if(requestType == 1){
            Toast.makeText(context, "Planting Record Deleted", Toast.LENGTH_LONG).show();
            refreshPlantingList();
        }else if(requestType == 2){
            Toast.makeText(context, "Planting Record Updated", Toast.LENGTH_LONG).show();
            refreshPlantingList();
        }else if(requestType == 3){
            Intent returnIntent = new Intent();
            // The caller receives the refreshed list as a JSON array string under "jsonString".
            returnIntent.putExtra("jsonString",jsonArray.toString());
            setResult(RESULT_OK,returnIntent);
            finish();
        }
    }

    /**
     * Asks for the list for fn again. requestType 3 routes the reply to the branch that returns it
     * to the caller and finishes.
     */
    private void refreshPlantingList(){
        String[] fieldNames = {
                "fn",
                "requestType"
        };
        String[] fieldValues = {
                fn,
                "plantingList"
        };
        volleyAzurePostObject("tables", "recListPlaceHolder", fieldNames, fieldValues, 3,
                true);
    }

    /**
     * Builds a JSONObject string from the passed JSON tags and values.
     */
    private String jsonfyParams(String[] jsonTags, String[] values){
        JSONObject newParameters = new JSONObject();
        // Each tag is paired with the value at the same index, so values must have at least as
        // many entries as jsonTags. A null value leaves that key out of the object.
        for(int i = 0; i < jsonTags.length; i++){
            try {
                newParameters.put(jsonTags[i],values[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return newParameters.toString();
    }

    /**
     * Shows an optional "Loading" dialog, POSTs the tags and values as a JSON object to the base
     * URL plus tableOrApi/relativeUrl, and routes a JSON array reply to requestHandler with
     * requestType.
     */
    private void volleyAzurePostObject(String tableOrApi, String relativeUrl, String[] jsonTags,
                                       String[] values, final int requestType, Boolean showDialog){

        //Post data to server
        String BASE_URL = "https://mobile-service.example/"+ tableOrApi +"/" + relativeUrl;

        // Each call replaces the dialog field, so only the most recent dialog is dismissed by the
        // callbacks or by onPause.
        if (showDialog) {
            // Show Dialog
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();
        }

        // Built once, before the request; getBody encodes this same string.
        final String requestBody = jsonfyParams(jsonTags,values);

        StringRequest req = new StringRequest(Request.Method.POST, BASE_URL,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                        // dialog can be null here if onPause has already run or showDialog was
                        // false.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        System.out.println("response is here");
                        System.out.println(response);
                        //Object type is JSON Object
                        try {
                            // A reply that parses as an object is only printed. requestHandler is
                            // not called for it, so no toast, list refresh or result follows.
                            JSONObject jsonObject = new JSONObject(response);
                            System.out.println("object");
                            System.out.println(jsonObject.toString());
                        } catch (JSONException e1) {
                            try {
                                // Only reached when the object parse fails. If the array parse
                                // also fails, the trace is printed and the dialog has already been
                                // dismissed.
                                JSONArray jsonArray = new JSONArray(response);
                                System.out.println("Array");
                                System.out.println(jsonArray.toString());
                                requestHandler(requestType, jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Log.d("ERROR", "error => " + error.toString());
                Toast.makeText(PlantingEditAndDelete.this, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }){
            // Every request sends azureServerId in the X-ZUMO-APPLICATION header and asks for a
            // JSON reply.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("X-ZUMO-APPLICATION", azureServerId);
                return params;
            }

            // Sends the JSON text as UTF-8 bytes. If that encoding is reported unsupported, the
            // failure is logged and the body is null.
            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                try {
                    body = requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                            requestBody, "utf-8");
                }
                return body;
            }

            // Labels the body as UTF-8 JSON, matching the bytes getBody produces.
            @Override
            public String getBodyContentType(){ return "application/json; charset=utf-8"; }

        };
        // The request is handed to the queue held by MySingleton; the callbacks above run when the
        // response or error arrives.
        MySingleton.getInstance(this).addToRequestQueue(req);

    }

    private void returnedObjectDecider(JSONObject jsonObject, String tag) {

    }

    private void returnedArrayDecider(JSONArray jsonArray, String tag) {


    }
}
