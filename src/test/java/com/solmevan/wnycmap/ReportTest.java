/*
 * Walks the planting report form through each refusal in the order the screen checks them: start
 * date, end date, their order, then the email. It ends by opening the report page and checking
 * that only plantings inside the chosen range appear.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReportTest extends ServiceTest {

	/** Taps the date box and sets the picker that opens. */
	private static void pickDate(GetExportCode screen, int box, int year, int month, int day) {
		screen.findViewById(box).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One idle round lets the picker's date callback write the box text.
		waitFor(() -> true);
		// Without these resets the next pickDate's wait would match the stale picker at once, and
		// answer() could find an old dialog.
		ShadowDialog.reset();
		org.robolectric.shadows.ShadowAlertDialog.reset();
	}

	@Test
	public void refusesIncompleteInputThenOpensTheReport() throws Exception {
		AllFieldsPlantingList all = next(click(mainMap("1234", "", ""), "Plantings"), AllFieldsPlantingList.class);
		GetExportCode report = next(click(all, "Planting Report"), GetExportCode.class);
		type(report, R.id.email, "grower@hillside.example");
		click(report, "Generate Report");
		assertEquals("You Must Enter A Starting Date", toast());

		// updateDate takes a zero-based month, so 5 shows as 6 in the box text.
		pickDate(report, R.id.startDate, 2026, 5, 1);
		assertEquals("6/1/2026", text(report, R.id.startDate));
		click(report, "Generate Report");
		assertEquals("You Must Enter A Ending Date", toast());

		// An end date earlier than the start is refused with this message.
		pickDate(report, R.id.endDate, 2026, 4, 10);
		click(report, "Generate Report");
		assertEquals("The Start Date Must Be After The End Date", toast());

		// Month 0 moves the start before the end so the range passes. The short address typed next
		// is then refused as the email.
		pickDate(report, R.id.startDate, 2026, 0, 1);
		type(report, R.id.email, "a@b");
		click(report, "Generate Report");
		assertEquals("You Must Enter An EmailAddress", toast());

		type(report, R.id.email, "grower@hillside.example");
		click(report, "Generate Report");
		// After confirmation the report opens as an ACTION_VIEW Intent whose URL the test fetches.
		ok();
		Intent view = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		String page = fetch(view.getDataString());
		// plantings from 1/1/2026 to 5/10/2026: not the 2025 wheat nor the soybeans of 5/20/2026
		assertTrue(page, page.contains("<td>North Hill</td><td>Corn Grain</td>") && page.contains("South Forty"));
		assertTrue(page, !page.contains("Winter Wheat") && !page.contains("Creek Flat"));
	}
}
