/*
 * Exercises the planting screens for farm 1234. It goes from the farm-wide list into one field's
 * plantings, then inserts, edits and deletes records, and checks the list after each child screen
 * returns through giveBack. A last case starts PlantingList directly for a farm with no varieties
 * and expects to be asked first.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;

public class PlantingTest extends ServiceTest {

	/**
	 * Checks that the farm list holds four plantings, then taps row 0, which opens the North Hill
	 * field that every test here works on.
	 */
	private PlantingList plantingsOfNorthHill() {
		AllFieldsPlantingList all = next(click(mainMap("1234", "", ""), "Plantings"), AllFieldsPlantingList.class);
		assertEquals(4, list(all).getCount());
		assertEquals("VS 9520", row(all, 0, R.id.variety));
		tap(all, 0);
		PlantingList field = next(all, PlantingList.class);
		assertEquals("North Hill", text(field, R.id.fieldName));
		return field;
	}

	@Test
	public void opensAFieldsPlantingsFromTheFarmsList() {
		PlantingList field = plantingsOfNorthHill();
		assertEquals(2, list(field).getCount());
		assertEquals("Winter Wheat", row(field, 1, R.id.crop));
		assertEquals("24.5 Acres Planted", row(field, 1, R.id.acresPlanted));
	}

	@Test
	public void addsEditsAndDeletesAPlanting() {
		PlantingList field = plantingsOfNorthHill();
		PlantingEntry entry = next(click(field, "New Planting"), PlantingEntry.class);
		// Spinner positions 2 and 1 pick the crop and variety that the third row shows once the
		// insert returns.
		pick(entry, R.id.crop, 2);
		pick(entry, R.id.variety, 1);
		type(entry, R.id.population, "150000");
		type(entry, R.id.acresPlanted, "10");
		click(entry, "Insert");
		waitFor(entry::isFinishing);
		assertEquals("Planting Record Inserted", toast());
		giveBack(field, entry);
		assertEquals(3, list(field).getCount());
		assertEquals("Soybeans", row(field, 2, R.id.crop));
		assertEquals("LS 2.4", row(field, 2, R.id.variety));

		// The new row opens with its population filled in; changing acres to 12 updates the row's
		// label after confirmation.
		tap(field, 2);
		PlantingEditAndDelete edit = next(field, PlantingEditAndDelete.class);
		assertEquals("150000", text(edit, R.id.population));
		type(edit, R.id.acresPlanted, "12");
		click(edit, "Update");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Planting Record Updated", toast());
		giveBack(field, edit);
		assertEquals("12 Acres Planted", row(field, 2, R.id.acresPlanted));

		// Deleting row 0 leaves the wheat record first and the count back at two.
		tap(field, 0);
		edit = next(field, PlantingEditAndDelete.class);
		click(edit, "Delete");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Planting Record Deleted", toast());
		giveBack(field, edit);
		assertEquals(2, list(field).getCount());
		assertEquals("Winter Wheat", row(field, 0, R.id.crop));
	}

	@Test
	public void aFarmWithoutVarietiesIsAskedFirst() {
		// The field JSON has a null plantingid, so the list shows no rows. This farm has no
		// varieties, so New Planting asks before the entry screen opens with an empty variety
		// spinner.
		PlantingList field = start(PlantingList.class, extras("farmNumberPass", "9012", "fnPass", "301",
				"azureServerIdPass", "test-key", "jsonString", "[{\"fieldname\":\"Ridge Top\",\"plantingid\":null}]"));
		assertEquals(0, list(field).getCount());
		click(field, "New Planting");
		assertEquals("Would You like to enter some varieties before you work on planting records?", ok());
		PlantingEntry entry = next(field, PlantingEntry.class);
		assertEquals(0, ((Spinner) entry.findViewById(R.id.variety)).getCount());
	}
}
