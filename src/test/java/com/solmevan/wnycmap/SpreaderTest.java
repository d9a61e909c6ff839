/*
 * Covers the spreader screens for farm 1234. They refuse an entry without a description, insert
 * one, edit capacity and unit, and delete. Each check reads the list after the child screen's
 * result is handed back. Spinner position 0 is Gallons and 1 is Tons.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Spinner;

import org.junit.Test;

public class SpreaderTest extends ServiceTest {

	@Test
	public void addsASpreaderAndRefusesOneWithoutDescription() {
		SpreaderList list = next(click(mainMap("1234", "", ""), "Spreaders"), SpreaderList.class);
		click(list, "New Spreader");
		SpreaderEntry entry = next(list, SpreaderEntry.class);
		type(entry, R.id.capacity, "6000");
		click(entry, "Insert");
		// A capacity alone is refused with a dialog, and the entry screen stays open.
		assertEquals("You need to add a spreader description or spreader capacity.", ok());
		assertFalse(entry.isFinishing());

		type(entry, R.id.spreaderDescription, "Drag Hose");
		click(entry, "Insert");
		waitFor(entry::isFinishing);
		assertEquals("Spreader Inserted", toast());
		giveBack(list, entry);
		// The farm starts with two spreaders, so the new one is row 2. Its capacity label joins
		// the number and the unit.
		assertEquals(3, list(list).getCount());
		assertEquals("Drag Hose", row(list, 2, R.id.spreaderDescription));
		assertEquals("6000 Gallons", row(list, 2, R.id.capacity));
	}

	/** Liquid opens on Gallons and Solid on Tons; Gallons is sent as Liquid, Tons as Solid. */
	@Test
	public void editsAndDeletesSpreadersMappingGallonsToLiquid() {
		SpreaderList list = next(click(mainMap("1234", "", ""), "Spreaders"), SpreaderList.class);
		tap(list, 1);
		SpreaderEditAndDelete edit = next(list, SpreaderEditAndDelete.class);
		Spinner unit = edit.findViewById(R.id.liquidSolid);
		// Row 1 is stored as Solid, so it opens on Tons.
		assertEquals("Tons", unit.getSelectedItem());
		type(edit, R.id.capacity, "3000");
		pick(edit, R.id.liquidSolid, 0);
		click(edit, "Update");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Spreader Updated", toast());
		giveBack(list, edit);
		assertEquals("3000 Gallons", row(list, 1, R.id.capacity));

		tap(list, 1);
		edit = next(list, SpreaderEditAndDelete.class);
		// Reopening on Gallons shows the unit chosen at the last update was kept.
		assertEquals("Gallons", ((Spinner) edit.findViewById(R.id.liquidSolid)).getSelectedItem());
		pick(edit, R.id.liquidSolid, 1);
		click(edit, "Update");
		ok();
		waitFor(edit::isFinishing);
		giveBack(list, edit);
		assertEquals("3000 Tons", row(list, 1, R.id.capacity));

		tap(list, 0);
		edit = next(list, SpreaderEditAndDelete.class);
		click(edit, "Delete");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Spreader Deleted", toast());
		giveBack(list, edit);
		// Deleting row 0 leaves one spreader.
		assertEquals(1, list(list).getCount());
		assertEquals("Box Spreader", row(list, 0, R.id.spreaderDescription));
	}
}
