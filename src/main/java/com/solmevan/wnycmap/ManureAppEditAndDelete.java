/*
 * Lets the user edit or delete one stored manure application record and sends the change to a
 * remote mobile service as a JSON POST. onCreate reads the record from a serialized map extra and
 * the choice lists from a JSON string in a bundle, fills the form, and builds three spinners whose
 * entries buildList cuts out of tagged text. The amount applied is recomputed as loads times the
 * chosen spreader's capacity whenever the loads text or the spreader changes. Update and delete
 * each ask for confirmation and then post. An array reply triggers a request for the refreshed
 * list, and that list is handed back to the calling activity as the result before this activity
 * finishes.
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
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManureAppEditAndDelete extends FragmentActivity  {


	Context context = this;
	/**
	 * All of these are copied from the "c" bundle in onCreate. azureServerId goes into the
	 * X-ZUMO-APPLICATION header of every request, and fn is the key sent when the list is
	 * refreshed.
	 */
	private String azureServerId, msToken,fn, pickedDate, fieldNameValue, farmNumber;
	/**
	 * Progress dialog for the request in flight; volleyAzurePostObject shows it, and its callbacks
	 * or onPause dismiss it.
	 */
	private ProgressDialog dialog;

    TextView fieldName, manureAppliedValue;
    /**
     * Ids of the current source, spreader and incorporation choices. They start from the record
     * map, are overwritten by the spinner listeners, and updateClicked posts whatever they hold;
     * numberOfLoads holds the loads text as last read by calculateManureApplied.
     */
    String sourceId, spreaderId, manureApplicationId, numberOfLoads, incorporationId, incorporationSelection, spreaderSelection, sourceSelection ;
	/**
	 * Position of the chosen spreader in spreaderType and spreaderCapacity, which are parallel
	 * lists built from the same spreader text; -1 when the record's spreader id is not in the
	 * list.
	 */
	int spreaderSpinnerIndex;
    List<String> spreaderType, spreaderCapacity;
    /**
     * Amount applied, first parsed from the record and then replaced by loads times capacity; its
     * toString form is both shown and posted.
     */
    Float manureApplied ;
	/**
	 * Date parts; mMonth is 1-based as written in the date box, while the picker is given and
	 * returns a 0-based month.
	 */
	int mMonth, mDay, mYear;
	EditText date, loads,weatherBefore, weatherDuring, weatherAfter, comments;
	Spinner source,spreader,incorporation;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manureappeditanddelete);

        fieldName = (TextView) findViewById(R.id.fieldName);
        date = (EditText) findViewById(R.id.date);
        source = (Spinner) findViewById(R.id.source);
        spreader = (Spinner)findViewById(R.id.spreader);
        loads = (EditText)findViewById(R.id.loads);
        manureAppliedValue = (TextView)findViewById(R.id.manureAppliedValue);
        incorporation = (Spinner)findViewById(R.id.incorporation);
        weatherBefore = (EditText)findViewById(R.id.weatherBefore);
        weatherDuring = (EditText)findViewById(R.id.weatherDuring);
        weatherAfter = (EditText)findViewById(R.id.weatherAfter);
        comments = (EditText)findViewById(R.id.comments);

        Intent intent = this.getIntent();
        // Record fields arrive as a map of strings whose keys end in "Map"; the extract method
        // treats the text "null" as an empty value.
        HashMap<String, String> manureAppHashMap = (HashMap<String, String>)intent.getSerializableExtra("manureAppRowPass");

	    // Everything else comes in the bundle under "c", including the JSON that holds the
	    // spreader, storage and incorporation lists.
	    Bundle bundle = intent.getBundleExtra("c");

	    azureServerId = bundle.getString("azureServerIdPass");
        msToken   = bundle.getString("msTokenPass");
        fieldNameValue =bundle.getString("fieldNamePass");
		fn =bundle.getString("fnPass");
		farmNumber =bundle.getString("farmNumberPass");
        fieldName.setText(fieldNameValue);
		String jsonString = bundle.getString("jsonStringPass");

        // Order matters here. The hash must be read first so sourceId, spreaderId and
        // incorporationId exist when the spinners look up their starting positions. The loads
        // watcher is attached last because calculateManureApplied reads spreaderType, which is
        // null until the spreader spinner is built; attached earlier, the loads.setText in
        // extractValuesFromHash would call it.
        extractValuesFromHash(manureAppHashMap);
        extractValuesFromJson(jsonString);
        setUpLoadsChangeListener();
    } // onCreate

	public void onPause() {
		super.onPause();

		// get rid of the dialog in case the user has moved out of the app
		if (dialog != null) {
			dialog.dismiss();
			// Setting the field to null makes the Volley callbacks skip dismissing a dialog that
			// is already gone.
			dialog = null;

		}
	}


	/**
	 * Recomputes the amount on every change to the loads box, deletions included; the other two
	 * watcher methods do nothing.
	 */
	private void setUpLoadsChangeListener() {

        loads.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               calculateManureApplied();

            }

        });
	} // setUpLoadsChangeListener

    /**
     * Copies the record into the form and the id fields. The stored amount goes through
     * Float.parseFloat, so a missing or non-numeric "manureAppliedMap" throws here and stops
     * onCreate. Text fields equal to "null" are left blank, and the unit suffix follows the stored
     * gallonsTonsMap value: "Gallons" shows Gals and anything else shows Tons.
     */
    private void extractValuesFromHash(HashMap<String, String> manureAppHashMap) {


        manureApplicationId = manureAppHashMap.get("manureApplicationIdMap");
        sourceId =  manureAppHashMap.get("manureSourceIdMap");
        String manureAppliedString = manureAppHashMap.get("manureAppliedMap");

        manureApplied = Float.parseFloat(manureAppliedString);

        String gallonsOrTons = manureAppHashMap.get("gallonsTonsMap");  // for rendering split
        incorporationId = manureAppHashMap.get("incorporationMap");

        spreaderId   =  manureAppHashMap.get("spreaderIdMap");
        String applicationDate =  manureAppHashMap.get("manureApplicationDateMap");
        // This local shadows the field of the same name, so the field is not set here; only
        // calculateManureApplied fills it.
        String numberOfLoads =  manureAppHashMap.get("numberOfLoadsMap");
        String weatherDuringString =  manureAppHashMap.get("weatherConditionsMap");
        String weatherBeforeString =  manureAppHashMap.get("weatherBeforeMap");
        String weatherAfterString =  manureAppHashMap.get("weatherAfterMap");
        String commentsString =  manureAppHashMap.get("commentsMap");

        date.setText(applicationDate);

        if (!numberOfLoads.equals("null")) {
            loads.setText(numberOfLoads);
        }

        if (!weatherDuringString.equals("null")) {
            weatherDuring.setText(weatherDuringString);
        }

        if (!weatherBeforeString.equals("null")) {
            weatherBefore.setText(weatherBeforeString);
        }
        if (!weatherAfterString.equals("null")) {
            weatherAfter.setText(weatherAfterString);
        }
        if (!commentsString.equals("null")) {
            comments.setText(commentsString);
        }

        if (gallonsOrTons.equals("Gallons")) {
            manureAppliedValue.setText(manureAppliedString + " Gals");
        } else {
            manureAppliedValue.setText(manureAppliedString + " Tons");
        }




    } // extractValuesFromHash

    /**
     * The JSON is an array whose first object holds three strings, each a tagged list read by
     * buildList. All three keys are read before any spinner is built, so a JSONException such as a
     * missing key is only printed and leaves all three spinners without entries.
     */
    private void extractValuesFromJson(String loadJSON) {

        try {
            JSONArray ja = new JSONArray(loadJSON);
            JSONObject jo = ja.getJSONObject(0);

            String incorporationString = jo.getString("incorporationPindex");
            String sourcesString = jo.getString("manureStorages");
            String spreadersString = jo.getString("manureSpreaders");
            setUpSpreadersSpinner(spreadersString);
            setUpIncorporationSpinner(incorporationString);
            setUpStoragesSpinner(sourcesString);
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds four parallel lists from the spreader text, shows one label per spreader, and selects
     * the record's spreader if it is found. Selecting an item stores its id and position and
     * recomputes the amount, so changing the spreader changes the amount for the same loads.
     */
    private void setUpSpreadersSpinner(String xmlString) {

        // Declared final so the listener can map a position back to an id.
        final List <String> manureSpreaderId = buildList(xmlString, "spreaderid");
        List <String> spreaderDescription = buildList(xmlString, "spreaderdescription");
        spreaderType = buildList(xmlString, "spreadertype");
        spreaderCapacity = buildList(xmlString, "spreadercapacity");
       spreaderSpinnerIndex = spinnerIndexGetter(manureSpreaderId, spreaderId);
        List <String> spreaderString = spreaderDisplayString(spreaderDescription, spreaderType, spreaderCapacity);

        ArrayAdapter<String> userListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spreaderString);
        userListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spreader.setAdapter(userListAdapter);

        // With no match the spinner keeps its default first item, while spreaderSpinnerIndex stays
        // -1 until a selection event sets it.
        if (spreaderSpinnerIndex != -1) {
            spreader.setSelection(spreaderSpinnerIndex);
        }
        spreader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                spreaderSpinnerIndex = position;
                spreaderId = manureSpreaderId.get(position);
                calculateManureApplied();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) {

            }
        });
    }

    /**
     * Uses the same pattern for incorporation types, keyed by the "id" tag; a selection only
     * updates incorporationId.
     */
    private void setUpIncorporationSpinner(String xmlString) {

        List <String> incorporationString = buildList(xmlString, "incorporationType");
        final List <String> incorpId = buildList(xmlString, "id");

       int incorporationIndex = spinnerIndexGetter(incorpId, incorporationId);


        ArrayAdapter<String> userListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, incorporationString);
        userListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        incorporation.setAdapter(userListAdapter);

        if (incorporationIndex != -1) {
            incorporation.setSelection(incorporationIndex);
        }
        incorporation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                incorporationId = incorpId.get(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) {

            }
        });
    } // setUpIncorporationSpinner

    /**
     * Uses the same pattern for storage sources, keyed by "storageid" and labelled by
     * "description"; a selection only updates sourceId.
     */
    private void setUpStoragesSpinner(String xmlString) {

        final List <String> storageId = buildList(xmlString, "storageid");
        List <String> storageDescriptions = buildList(xmlString, "description");

        int sourceIndex = spinnerIndexGetter(storageId, sourceId);


        ArrayAdapter<String> userListAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, storageDescriptions);
        userListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        source.setAdapter(userListAdapter);

        if (sourceIndex != -1) {
           source.setSelection(sourceIndex);
        }
           source.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {

                sourceId =  storageId.get(position);
                System.out.println(sourceId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg) {

            }
        });
    }

    /**
     * Builds one label per spreader from the three parallel lists, with no space before the unit.
     * For example, description Tanker, capacity 3000 and type Liquid give "Tanker 3000Gals", and
     * any type other than "Liquid" gets Tons. The loop runs over spreaderDescription, so the other
     * two lists must be at least as long.
     */
    private List<String>  spreaderDisplayString(List<String> spreaderDescription,List<String> spreaderType, List<String> spreaderCapacity) {
        List<String> returnList = new ArrayList();
        String unitAbbr;

        for (int i = 0; i < spreaderDescription.size(); i++) {

            if (spreaderType.get(i).equals("Liquid")) {
                unitAbbr = "Gals";
            } else {
                unitAbbr = "Tons";
            }
                returnList.add(spreaderDescription.get(i) + " " + spreaderCapacity.get(i) + unitAbbr);
        }
        return returnList;
    }

    /**
     * Collects, in order, the text between every start and end tag for element. For
     * "<id>4</id><id>9</id>" and "id", the first end tag is at 5, giving "4". The search then
     * resumes at 6 and finds the next end tag at 15, giving "9", and from 16 no end tag remains,
     * so the loop stops with ["4","9"]. The do-while adds one value before it checks anything, so
     * the text is expected to hold at least one pair.
     */
    private List<String> buildList(String xmlString, String element) {
        List<String> listReturn = new ArrayList();
        String startTag, endTag;
        int startIndex, endIndex;

        String[] tagStrings = tagBuilder(element);
        startTag = tagStrings[0];
        endTag = tagStrings[1];

        endIndex = endTagIndexGetter(xmlString, startTag, endTag, 0);
        startIndex = 0;

        do {
            String value = getValuesFromList(xmlString, startTag, endTag, startIndex, endIndex);
            System.out.println(value);
            listReturn.add(value);
            // Restarting one past the last end tag makes both the start-tag and end-tag searches
            // skip the pair just read.
            startIndex = endIndex + 1;
            endIndex = endTagIndexGetter(xmlString, startTag, endTag, startIndex);
        } while (endIndex != -1);

        return listReturn;
    }

    /**
     * Returns the position of selection in arrayList, or -1 when selection is the text "null" or
     * is absent. With duplicates the last match wins because the loop keeps going; for example,
     * ["5","7"] and "7" give 1.
     */
    private int spinnerIndexGetter(List<String> arrayList, String selection) {
        int spinnerIndex = -1;
        // -1 if not found

        if (!selection.equals("null")) {
            for (int i = 0; i < arrayList.size(); i++) {

                if (arrayList.get(i).equals(selection)) {
                    spinnerIndex = i;
                }
            }
        }
        return spinnerIndex;
    }

    /**
     * For "id" this returns "<id>" and "</id>", matching only bare tags without attributes.
     */
    private String[] tagBuilder(String element) {

        String[] returnStrings = new String[2];
        String startTag,  endTag;

        startTag = "<"+element+">";
        endTag = "</"+element+">";

        returnStrings[0] = startTag;
        returnStrings[1] = endTag;

        return returnStrings;
    }

    /**
     * Uses a plain indexOf, which gives -1 when no end tag follows fromSize; that -1 is what ends
     * the loop in buildList.
     */
    private int endTagIndexGetter(String xString, String startTag, String endTag, int fromSize) {
        int endTagIndex;

        endTagIndex = xString.indexOf(endTag, fromSize);

        return endTagIndex;
    }

    /**
     * Finds the start tag at or after stringIndex, steps past its length, and cuts up to endIndex,
     * where the matching end tag begins. For example, "<id>4</id>" searched from 0 with endIndex 5
     * gives "4".
     */
    private String getValuesFromList(String xString,String startTag,String endTag,int stringIndex, int endIndex) {
        String returnString;
        int startTagIndex, startTagSize;

        startTagIndex = xString.indexOf(startTag, stringIndex);
        startTagSize = startTag.length();

        System.out.println(startTagIndex);
        System.out.println(endIndex);
        startTagIndex = startTagIndex +  startTagSize;
        returnString = xString.substring(startTagIndex, endIndex);
        return returnString;
    }

    /**
     * Multiplies loads by the selected spreader capacity, e.g. 4 loads of a 3000 capacity liquid
     * spreader shows "12000.0 Gals". An empty loads box, or one that is not a number, leaves the
     * previous amount and numberOfLoads as the empty string.
     */
    private void calculateManureApplied() {
        // called in the spreader spinner change and when a change is made to the
        // number of loads

        String dataType = spreaderType.get(spreaderSpinnerIndex);
        String capacity = spreaderCapacity.get(spreaderSpinnerIndex);

        // Read afresh on each call, so updateClicked later checks the text as last typed rather
        // than reading the box itself.
        numberOfLoads = loads.getText().toString();
        if (numberOfLoads.length() > 0) {

            try {
                manureApplied  = Float.parseFloat(numberOfLoads) *  Float.parseFloat(capacity);
            } catch (NumberFormatException e) {
                // Text that is not yet a number, such as ".", counts as an empty box.
                numberOfLoads = "";
                return;
            }

            // The unit follows the spreader type chosen now, whereas onCreate used the stored
            // gallonsTonsMap value.
            if (dataType.equals("Liquid")) {
                manureAppliedValue.setText( manureApplied.toString() + " Gals");
            } else {
                manureAppliedValue.setText( manureApplied.toString() + " Tons");
            }
        }

    }

     /**
      * Called back by DatePickerFragment.onDateSet with a 0-based month, so picker month 0 becomes
      * 1 in the text. The date is written as month/day/year without zero padding, the same shape
      * dateClicked parses back.
      */
     public void dateGetter(int month,int day,int year) {

        mMonth = month+1;
        mDay = day;
        mYear = year;

        pickedDate = Integer.toString(mMonth) + "/" + Integer.toString(mDay) + "/" + Integer.toString(mYear);
        date.setText(pickedDate);
    } // dateGetter



	/**
	 * Reads the date text as month/day/year, split at the first two slashes, and opens the picker
	 * at that date. Text without two slashes or with non-numeric parts throws here. The month is
	 * passed as mMonth-1 because the picker counts months from 0.
	 */
	public void dateClicked(View view) {

        String currentDate = date.getText().toString();
        int firstSlash = currentDate.indexOf("/");
        int lastSlash = currentDate.indexOf("/",firstSlash + 1);

        String monthString = currentDate.substring(0, firstSlash);
        String dayString = currentDate.substring(firstSlash + 1,lastSlash);
        String yearString = currentDate.substring(lastSlash + 1);


        mMonth = Integer.parseInt(monthString);
        mDay = Integer.parseInt(dayString);
        mYear = Integer.parseInt(yearString);

        System.out.println("day "+dayString);
        System.out.println(mDay);

        System.out.println("month "+monthString);
        System.out.println(mMonth);

        System.out.println("year "+yearString);
        System.out.println(mYear);

        Bundle args = new Bundle();
        args.putInt("monthPass", mMonth-1);
        args.putInt("dayPass", mDay);
        args.putInt("yearPass", mYear);

        DialogFragment dateDlg = new DatePickerFragment();
        dateDlg.setArguments(args);
        dateDlg.show(getSupportFragmentManager(), "datePicker");


	}


	/**
	 * Posts an update only when numberOfLoads is non-empty and not exactly "0"; otherwise it asks
	 * for a number of loads. numberOfLoads is the text last read by calculateManureApplied.
	 */
	public void updateClicked(View view) {


		if ((numberOfLoads.length() > 0) && !(numberOfLoads.equals("0"))) {
			AlertDialog.Builder dlgAlert3 = new AlertDialog.Builder(context);
			dlgAlert3.setTitle("Update Requested");
			dlgAlert3.setMessage("You are about to alter a Manure Application Record.  Are you sure you want to do this?");
			dlgAlert3.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

                            String gallonsOrTons;
                            // The unit sent follows the chosen spreader, so the stored gallonsTons
                            // value changes when the spreader type does.
                            String dataType = spreaderType.get(spreaderSpinnerIndex);

                            if (dataType.equals("Liquid")) {
                                gallonsOrTons = "Gallons";
                            } else {
                                gallonsOrTons = "Tons";
                            }
                            // The 13 keys and values are filled in matching order by the running
                            // index, and jsonfyParams pairs them by position. A new field
                            // therefore needs both arrays enlarged.
                            String[] parameters = new String[13];
                            String[] parmValues = new String[13];
                            int i = -1;
                            i++;
                            parameters[i] = "manureApplicationId";
                            parmValues[i] = manureApplicationId;
                            i++;
                            parameters[i] = "manureSourceId";
                            parmValues[i] = sourceId;
                            i++;
                            parameters[i] = "gallonsTons";
                            parmValues[i] = gallonsOrTons ;
                            i++;
                            parameters[i] = "manureApplicationDate";
                            parmValues[i] = date.getText().toString();
                            i++;
                            parameters[i] = "incorporation";
                            parmValues[i] = incorporationId;
                            i++;
                            parameters[i] = "spreaderId";
                            parmValues[i] = spreaderId;
                            i++;
                            parameters[i] = "numberOfLoads";
                            parmValues[i] = numberOfLoads;
                            i++;
                            parameters[i] = "weatherConditons";
                            parmValues[i] = weatherDuring.getText().toString();
                            i++;
                            parameters[i] = "comments";
                            parmValues[i] = comments.getText().toString();
                            i++;
                            parameters[i] = "manureApplied";
                            parmValues[i] = manureApplied.toString();
                            i++;
                            parameters[i] = "weatherBefore";
                            parmValues[i] = weatherBefore.getText().toString();
                            i++;
                            parameters[i] = "weatherAfter";
                            parmValues[i] = weatherAfter.getText().toString() ;
                            i++;
                            parameters[i] = "requestType";
                            parmValues[i] = "manureAppUpdate";

                            // Request code 2 makes requestHandler show "Record Updated" and
                            // refresh the list.
                            volleyAzurePostObject("tables",
                                    "manureTransactionsPlaceHolder",
                                    parameters, parmValues, 2, true);
						}
					});

			dlgAlert3.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});

			dlgAlert3.create().show();
		} else {
			AlertDialog.Builder dlgAlert4 = new AlertDialog.Builder(context);
			dlgAlert4.setTitle("More Information Required");
			dlgAlert4
					.setMessage("You need to add a number of loads.");
			dlgAlert4.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// just dismiss the dialog

						}
					});

			dlgAlert4.create().show();
		}
	}

	/**
	 * Sends only the request type and the record id; request code 1 leads to the "Record Deleted"
	 * toast and a list refresh.
	 */
	public void deleteClicked(View view) {

		AlertDialog.Builder dlgAlert3 = new AlertDialog.Builder(context);
		dlgAlert3.setTitle("Delete Requested");
		dlgAlert3.setMessage("You are about to delete a Manure Application Record.  Are you sure you want to do this?");
		dlgAlert3.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] parameters = new String[2];
						String[] parmValues = new String[2];
						int i = 0;

                        parameters[i] = "requestType";
                        parmValues[i] = "manureAppDelete";
						i++;

                        parameters[i] = "manureApplicationId";
                        parmValues[i] = manureApplicationId;

						volleyAzurePostObject("tables",
								 "manureTransactionsPlaceHolder",
								parameters, parmValues, 1, true);


					}// onClick
				});

		dlgAlert3.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});

		dlgAlert3.create().show();
	}


    /**
     * Requests the full list for key fn; request code 3 makes requestHandler return the reply to
     * the caller and finish.
     */
    private void refreshManureAppList() {
        String[] parameters = new String[2];
        String[] parmValues = new String[2];

        parameters[0] = "fn";
        parmValues[0] = fn;

        parameters[1] = "requestType";
        parmValues[1] = "getManureApp";

         volleyAzurePostObject("tables",
                "recListPlaceHolder",
                parameters, parmValues, 3, true);
    } // refreshManureAppList

   /**
    * Dispatches on the request code given to volleyAzurePostObject, and runs only for replies that
    * parse as a JSON array. Codes 1 and 2 chain into refreshManureAppList, and code 3 ends the
    * activity with the list under "jsonString" in the result intent. A successful edit or delete
    * therefore returns after two round trips, and any other code does nothing.
    */
   private void requestHandler(int requestCode, JSONArray msResponse) {

	   if (requestCode == 1) {
           Toast.makeText(context, "Record Deleted", Toast.LENGTH_LONG).show();
           refreshManureAppList();
       }// request Code
       if (requestCode == 2) {
           Toast.makeText(context, "Record Updated", Toast.LENGTH_LONG).show();
           refreshManureAppList();
       }

       if (requestCode == 3) {
           Intent data = new Intent();
           data.putExtra("jsonString", msResponse.toString());

           setResult(RESULT_OK, data);
           finish();
	   } // request code == 3

   } // request handler




// builds the JSON body for Azure POST requests
    private String jsonfyParams(String[] parameters, String[] parmValues) {

        JSONObject jo = new JSONObject();
        int i;
        // Keys and values are paired by index, so parmValues must be at least as long as
        // parameters; a repeated key keeps the later value, because put replaces it.
        for (i = 0; i < parameters.length; i++) {
            try {
                jo.put(parameters[i], parmValues[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return (jo.toString());
    } // jsonfyParams


    /**
     * Posts the parameters as a JSON object to the service path tableOrApi/relURL with the
     * application key header, optionally behind a progress dialog. The reply is tried first as a
     * JSON object, which is only printed. Only when that parse fails and the reply parses as an
     * array does requestHandler receive it with requestCode. Errors dismiss the dialog and show a
     * retry toast without calling requestHandler.
     */
    private void volleyAzurePostObject ( String tableOrApi,
                                    final String relURL,
                                    final String[] parameters,
                                    final String[] parmValues,
                                    final int requestCode,
                                    Boolean wantDialog) {
        final String URL = "https://mobile-service.example/" + tableOrApi + "/" + relURL;

        // Each call with wantDialog replaces the dialog field, so the callbacks dismiss only the
        // most recent dialog.
        if (wantDialog) {
            dialog = new ProgressDialog(this);
            dialog.setMessage("Loading");
            dialog.show();}
// Post params to be sent to the server
        final String requestBody = jsonfyParams(parameters, parmValues);


        StringRequest volleyAzurePostObjectReq = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {


                if (dialog != null) {
                    dialog.dismiss();
                }

                System.out.println("response is here");
                System.out.println(response);
                JSONObject jsonObjectResponse;
                JSONArray jsonArrayResponse;


                try {
                    jsonObjectResponse = new JSONObject(response);
                    System.out.println("object");
                    System.out.println(jsonObjectResponse.toString());

                } catch (JSONException e) {

                    try {
                        jsonArrayResponse = new JSONArray(response);
                        System.out.println("Array");
                        System.out.println(jsonArrayResponse.toString());
                        requestHandler(requestCode, jsonArrayResponse);
                    } catch (JSONException ee) {
                        ee.printStackTrace();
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
                Toast.makeText(context, "The request failed. Please try again.", Toast.LENGTH_LONG).show();
            }
        }

        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept","application/json");
                // Sends azureServerId from the launching bundle as the application key header.
                headers.put("X-ZUMO-APPLICATION", azureServerId);
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is the JSON text as UTF-8 bytes, matching the charset named in
                    // getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Queued through MySingleton.getInstance(this). Volley delivers the callbacks on the main
        // thread, so they can touch the views and the dialog directly.
        MySingleton.getInstance(this).addToRequestQueue(volleyAzurePostObjectReq);

    }

	private void returnedObjectDecider(JSONObject jo, String url){

    }

	private void returnedArrayDecider(JSONArray ja, String url){
    }





  /// *************Date Picker Fragment******************
   public static class DatePickerFragment extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	/**
	 * The arguments come from dateClicked, with the month already 0-based as DatePickerDialog
	 * expects.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// start the picker at the date passed in the arguments
		int year = getArguments().getInt("yearPass");
		int month = getArguments().getInt("monthPass");
		int day = getArguments().getInt("dayPass");

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	/**
	 * Hands the picked date back by casting the host activity, so this fragment works only inside
	 * ManureAppEditAndDelete; the month stays 0-based for dateGetter to adjust.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		((ManureAppEditAndDelete) getActivity()).dateGetter(month, day, year);

	}
   } // DatePickerFragment
}// ManureAppEditAndDelete
