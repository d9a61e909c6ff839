/*
 * Covers the variety screens for farm 1234: a refused and then a successful insert, renaming and
 * retiring a variety, and deleting one. The list starts with four varieties, and each child
 * screen's result is handed back before rows are read.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;

public class VarietiesTest extends ServiceTest {

	private VarietiesList varieties() {
		VarietiesList list = next(click(mainMap("1234", "", ""), "Varieties"), VarietiesList.class);
		assertEquals(4, list(list).getCount());
		return list;
	}

	@Test
	public void addsAVariety() {
		VarietiesList list = varieties();
		VarietiesEntry entry = next(click(list, "New Variety"), VarietiesEntry.class);
		// An insert with no variety name is refused by dialog, and the screen stays open.
		click(entry, "Insert");
		assertEquals("You need to add a variety name.", ok());
		assertFalse(entry.isFinishing());

		// Crop position 2 shows as Soybeans in the list. The name column joins company and
		// variety.
		pick(entry, R.id.crop, 2);
		type(entry, R.id.company, "Lakeside");
		type(entry, R.id.variety, "LS 3.1");
		click(entry, "Insert");
		waitFor(entry::isFinishing);
		assertEquals("Variety Inserted", toast());
		giveBack(list, entry);
		assertEquals(5, list(list).getCount());
		assertEquals("Soybeans", row(list, 4, R.id.crop));
		assertEquals("Lakeside LS 3.1", row(list, 4, R.id.varietyName));
	}

	@Test
	public void renamesRetiresAndDeletesAVariety() {
		VarietiesList list = varieties();
		tap(list, 0);
		VarietiesEditAndDelete edit = next(list, VarietiesEditAndDelete.class);
		assertEquals("Corn Grain", ((Spinner) edit.findViewById(R.id.crop)).getSelectedItem());
		assertEquals("VS 9520", text(edit, R.id.variety));
		type(edit, R.id.variety, "VS 9600");
		((CheckBox) edit.findViewById(R.id.retired)).setChecked(true);
		click(edit, "Update");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Variety Updated", toast());
		giveBack(list, edit);
		assertEquals("Valley Seed VS 9600", row(list, 0, R.id.varietyName));
		assertEquals("Retired", row(list, 0, R.id.retired));

		// Row 3 opens with retired already ticked; deleting it takes the list from four rows to
		// three.
		tap(list, 3);
		edit = next(list, VarietiesEditAndDelete.class);
		assertTrue(((CheckBox) edit.findViewById(R.id.retired)).isChecked());
		click(edit, "Delete");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Variety Deleted", toast());
		giveBack(list, edit);
		assertEquals(3, list(list).getCount());
	}
}
