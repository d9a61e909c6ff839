package com.solmevan.wnycmap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import java.util.HashMap;

/**
 * Edits or deletes one variety. After either succeeds, it fetches the farm's variety list and
 * returns it to the caller as "jsonString" with RESULT_OK, as VarietiesEntry does after an insert.
 */
public class VarietiesEditAndDelete extends VarietiesEntry {

	CheckBox retired;

	private String varietyId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		retired = (CheckBox) findViewById(R.id.retired);

		// The row comes as its own extra, in the keys VarietiesList.jsonToHash gives it.
		HashMap<String, String> row = (HashMap<String, String>) getIntent().getSerializableExtra("hashListRowPass");
		varietyId = row.get("varietyIdMap");
		company.setText(row.get("companyMap"));
		variety.setText(row.get("varietyMap"));
		traits.setText(row.get("traitsMap"));
		dayLength.setText(row.get("dayLengthMap"));
		retired.setChecked(row.get("retiredMap").equals("true"));
		if (cropId.indexOf(row.get("cropIdMap")) != -1) {
			crop.setSelection(cropId.indexOf(row.get("cropIdMap")));
		}
	}

	@Override
	protected int layoutId() {
		return R.layout.varietieseditanddelete;
	}

	/** The caller's values come in the Bundle extra "c". */
	@Override
	protected Bundle passedValues() {
		return getIntent().getBundleExtra("c");
	}

	public void updateClicked(View view) {
		if (variety.getText().toString().length() >= 1) {
			new AlertDialog.Builder(context)
			.setTitle("Update Requested")
			.setMessage("You are about to alter a Variety.  Are you sure you want to do this?")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String[] keysPass = {"requestType", "varietyId", "farmNumber", "cropId",
							"company", "variety", "traits", "dayLength", "retired"};
					String[] valuesPass = {"varietyUpdate", varietyId, farmNumber, cropIdSelection,
							company.getText().toString(), variety.getText().toString(),
							traits.getText().toString(), dayLength.getText().toString(),
							Boolean.toString(retired.isChecked())};
					// Request type 2 leads requestHandler to report an update and then refresh.
					volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder", keysPass, valuesPass, 2, true);
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		} else {
			// With no variety name, insertClicked only shows its More Information Required alert.
			insertClicked(view);
		}
	}

	public void deleteClicked(View view) {
		new AlertDialog.Builder(context)
		.setTitle("Delete Requested")
		.setMessage("You are about to delete a Variety.  Are you sure you want to do this?")
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String[] keysPass = {"requestType", "varietyId"};
				String[] valuesPass = {"varietyDelete", varietyId};
				// Request type 4 leads requestHandler to report a delete and then refresh.
				volleyAzurePostObject("tables", "plantingTransactionsPlaceHolder", keysPass, valuesPass, 4, true);
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}
}
