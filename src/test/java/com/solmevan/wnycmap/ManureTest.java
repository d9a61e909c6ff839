/*
 * Robolectric tests of the manure screens, reached either from MainMap or started straight from
 * crafted extras, through ServiceTest helpers. They check the colours that compare applied amounts
 * against recommendations, record paging after a return from the application list, and how the
 * field list survives recreation. They also cover the checks for a missing storage or spreader,
 * load-times-capacity arithmetic, and edit, delete and insert round trips. Each result screen is
 * handed back to its caller with giveBack before the caller's state is asserted.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ManureTest extends ServiceTest {

	/**
	 * The cast assumes the view's background is a plain colour; any other drawable would throw
	 * ClassCastException.
	 */
	static int background(ManureRecs recs, int id) {
		return ((ColorDrawable) recs.findViewById(id).getBackground()).getColor();
	}

	/**
	 * Opens South Forty, the third row of the farm's manure list, and goes on to its application
	 * records.
	 */
	private ManureAppList applicationsOfSouthForty() {
		ManureList fields = next(click(mainMap("1234", "", ""), "Manure"), ManureList.class);
		tap(fields, 2);
		return next(click(next(fields, ManureRecs.class), "Manure Records"), ManureAppList.class);
	}

	@Test
	public void showsAFieldsRecommendationsAgainstWhatWasAppliedAndReturnsItsExtent() {
		MainMap map = mainMap("1234", "", "");
		ManureList fields = next(click(map, "Manure"), ManureList.class);
		assertEquals(4, list(fields).getCount());
		assertEquals("9000 G", row(fields, 2, R.id.galsValue));
		assertEquals("0 G/Ac", row(fields, 3, R.id.galsValue));
		tap(fields, 2);
		ManureRecs recs = next(fields, ManureRecs.class);
		assertEquals("South Forty", text(recs, R.id.fieldNameValue));
		assertEquals("9000", text(recs, R.id.gallonsValue));
		assertEquals("8400", text(recs, R.id.appGallonsValue));
		// 8400 of 9000 gallons is within 90%: orange; 12 of 15 tons is below: rec black, applied gray
		assertEquals(recs.getColor(R.color.orange), background(recs, R.id.appGallonsValue));
		assertEquals(recs.getColor(R.color.black), background(recs, R.id.tonsValue));
		assertEquals(recs.getColor(R.color.dimGray), background(recs, R.id.appTonsLabel));

		click(recs, "Back");
		giveBack(fields, recs);
		// ManureList must finish on its own after the records screen returns before its extent can
		// be given back to the map.
		waitFor(fields::isFinishing);
		giveBack(map, fields);
		assertEquals("Map extent: 42.802, -76.11 to 42.808, -76.1", text(map, R.id.mapPosition));
	}

	@Test
	public void backRecordStaysHiddenAfterTheRecordsComeBackFromTheApplications() {
		MainMap map = mainMap("1234", "", "");
		ManureList fields = next(click(map, "Manure"), ManureList.class);
		tap(fields, 0);
		ManureRecs recs = next(fields, ManureRecs.class);
		click(recs, "Next Record");
		assertEquals("Fall", text(recs, R.id.timingValue));
		ManureAppList apps = next(click(recs, "Manure Records"), ManureAppList.class);
		apps.onBackPressed();
		waitFor(apps::isFinishing);
		giveBack(recs, apps);
		assertEquals("Spring", text(recs, R.id.timingValue));
		// Back Record stays hidden after the records return, because paging restarts at the first
		// record.
		assertEquals(View.INVISIBLE, recs.findViewById(R.id.backRecordButton).getVisibility());
		click(recs, "Next Record");
		assertEquals("Fall", text(recs, R.id.timingValue));
	}

	@Test
	public void theFieldListKeepsItsRefreshedRowsWhenRecreated() {
		// The list starts with one row; after ManureRecs returns, the refresh must bring four
		// rows, and recreating the Activity must keep them.
		ActivityController<ManureList> screen = Robolectric.buildActivity(ManureList.class, farm("FarmNumberPass", "1234",
				"[{\"fieldName\":\"South Forty\",\"acres\":\"38\",\"manureGallons\":null,\"manureTons\":null,\"season\":\"Spring\",\"fn\":\"103\"}]")).setup();
		ManureList fields = screen.get();
		tap(fields, 0);
		ManureRecs recs = next(fields, ManureRecs.class);
		recs.onBackPressed();
		giveBack(fields, recs);
		waitFor(() -> list(fields).getCount() == 4);
		assertEquals(4, list(screen.recreate().get()).getCount());
	}

	@Test
	public void recordsMissingValuesStayInStepAndAnEmptyRefreshHidesPaging() {
		// Record A has no season, and 95 of 100 gallons gives orange. Record B's "x" for
		// recommended tons gives gray for applied tons.
		String json = "[{\"fieldname\":\"A\",\"recGallons\":100,\"appliedGallons\":95,\"recTons\":0,\"appliedTons\":0},"
				+ "{\"fieldname\":\"B\",\"Season\":\"Fall\",\"recTons\":\"x\",\"appliedTons\":0}]";
		ManureRecs recs = start(ManureRecs.class, extras("jsonString", json, "fnPass", "999", "farmNumberPass", "1234",
				"azureServerIdPass", "test-key"));
		assertEquals("", text(recs, R.id.timingValue));
		assertEquals(recs.getColor(R.color.orange), background(recs, R.id.appGallonsValue));
		click(recs, "Next Record");
		assertEquals("Fall", text(recs, R.id.timingValue));
		assertEquals(recs.getColor(R.color.dimGray), background(recs, R.id.appTonsValue));
		click(recs, "Back Record");

		ManureAppList apps = next(click(recs, "Manure Records"), ManureAppList.class);
		apps.onBackPressed();
		waitFor(apps::isFinishing);
		giveBack(recs, apps);
		// After this return both paging buttons are hidden.
		assertEquals(View.INVISIBLE, recs.findViewById(R.id.nextRecordButton).getVisibility());
		assertEquals(View.INVISIBLE, recs.findViewById(R.id.backRecordButton).getVisibility());
	}

	@Test
	public void listsAFieldsApplicationsAndChecksStoragesAndSpreaders() {
		ManureAppList apps = applicationsOfSouthForty();
		assertEquals("South Forty", text(apps, R.id.fieldName));
		assertEquals(2, list(apps).getCount());
		assertEquals("8400 Gallons", row(apps, 0, R.id.manureApplied));
		assertEquals("Crop Year 2026", row(apps, 1, R.id.cropYear));

		// Farm 9012 has no manure source, so New Record toasts and opens nothing.
		ManureAppList noStorage = start(ManureAppList.class, extras("farmNumberPass", "9012", "fnPass", "301",
				"azureServerIdPass", "test-key", "jsonString", "[]"));
		click(noStorage, "New Record");
		waitFor(() -> toast() != null);
		assertTrue(toast().startsWith("You don't have any manure sources."));
		assertNull(shadowOf(noStorage).peekNextStartedActivityForResult());

		// Farm 5678 has a storage but no spreader, so New Record opens SpreaderEntry instead.
		ManureAppList noSpreader = start(ManureAppList.class, extras("farmNumberPass", "5678", "fnPass", "201",
				"azureServerIdPass", "test-key", "jsonString", "[]"));
		click(noSpreader, "New Record");
		next(noSpreader, SpreaderEntry.class);
		assertEquals("You must enter a spreader before you can interact with manure records.", toast());
	}

	@Test
	public void addsAnApplicationOfLoadsTimesCapacity() {
		ManureAppList apps = applicationsOfSouthForty();
		ManureAppEntry entry = next(click(apps, "New Record"), ManureAppEntry.class);
		click(entry, "Insert");
		assertEquals("You need to add a number of Loads or an application date", ok());
		type(entry, R.id.loads, ".");
		click(entry, "Insert");
		assertEquals("You need to add a number of Loads or an application date", ok());

		type(entry, R.id.loads, "3");
		// 3 loads showing 12600.0 means the chosen spreader holds 4200 gallons per load.
		assertEquals("12600.0 Gals", text(entry, R.id.manureAppliedValue));
		click(entry, "Insert");
		ok();
		waitFor(entry::isFinishing);
		assertEquals("Record Insert", toast());
		giveBack(apps, entry);
		assertEquals(3, list(apps).getCount());
		assertEquals("12600.0 Gallons", row(apps, 2, R.id.manureApplied));
	}

	@Test
	public void editsAndDeletesAnApplication() {
		ManureAppList apps = applicationsOfSouthForty();
		tap(apps, 1);
		ManureAppEditAndDelete edit = next(apps, ManureAppEditAndDelete.class);
		assertEquals("4/23/2026", text(edit, R.id.date));
		assertEquals("12.0 Tons", text(edit, R.id.manureAppliedValue));
		// A bare "." is not a number, so the shown amount stays at 12.0. Two loads then give 24.0,
		// or 12 tons per load.
		type(edit, R.id.loads, ".");
		assertEquals("12.0 Tons", text(edit, R.id.manureAppliedValue));
		type(edit, R.id.loads, "2");
		assertEquals("24.0 Tons", text(edit, R.id.manureAppliedValue));
		click(edit, "Update");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Record Updated", toast());
		giveBack(apps, edit);
		assertEquals("24.0 Tons", row(apps, 1, R.id.manureApplied));

		tap(apps, 0);
		edit = next(apps, ManureAppEditAndDelete.class);
		click(edit, "Delete");
		ok();
		waitFor(edit::isFinishing);
		assertEquals("Record Deleted", toast());
		giveBack(apps, edit);
		assertEquals(1, list(apps).getCount());
		// The row left after the delete is the tons application.
		assertFalse(row(apps, 0, R.id.manureApplied).contains("Gallons"));
	}
}
