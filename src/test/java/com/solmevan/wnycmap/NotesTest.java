/*
 * Drives the note screens from MainMap against the local service that ServiceTest starts. The
 * tests create notes with and without sharing, show the message for a failed save, delete by map
 * point and page through the farm's note list. notesAt and newestNote build the chain of screens
 * each step starts from. Assertions wait on a screen finishing or on a started Intent, because the
 * service answers off the main thread.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

public class NotesTest extends ServiceTest {

	/**
	 * The zoom typed on MainMap reaches Notes only through the Intent that next() rebuilds the
	 * screen from.
	 */
	private Notes notesAt(String lat, String lng, String zoom) {
		MainMap map = mainMap("1234", lat, lng);
		type(map, R.id.zoom, zoom);
		return next(click(map, "New Note"), Notes.class);
	}

	/**
	 * Opens a fresh list with no point typed and reads row 0; the first test relies on the
	 * just-saved note appearing there.
	 */
	private String newestNote() {
		NotesList list = next(click(mainMap("1234", "", ""), "Notes List"), NotesList.class);
		return row(list, 0, R.id.noteDescription);
	}

	@Test
	public void addsANoteWithAndWithoutSharing() throws Exception {
		Notes notes = notesAt("42.8051", "-76.0951", "15");
		type(notes, R.id.description, "Low spot holds water");
		click(notes, "Save Note");
		// The negative answer saves without sharing; the positive answer further down leads to a
		// share Intent instead.
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(notes::isFinishing);
		assertEquals("Notes Added", toast());
		assertEquals("Low spot holds water", newestNote());

		notes = notesAt("42.8052", "-76.0952", "15");
		type(notes, R.id.description, "Call the drainage contractor");
		click(notes, "Save Note");
		ok();
		// notes is reassigned above, so the lambda needs a copy that is never reassigned.
		Notes sharing = notes;
		waitFor(() -> shadowOf(sharing).peekNextStartedActivityForResult() != null);
		Intent share = shadowOf(notes).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String message = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message, message.startsWith("Click the link to view shared note  http://127.0.0.1:"));
		// The link runs from the first "http" to the end of the message; fetching it checks that
		// the service serves the shared note's text.
		assertTrue(fetch(message.substring(message.indexOf("http"))).contains("Call the drainage contractor"));
	}

	@Test
	public void tellsTheUserWhenANoteCannotBeSaved() throws Exception {
		Notes notes = notesAt("42.8051", "-76.0951", "15");
		// With the service stopped, the save request fails, so the screen must show the failure
		// toast and stay open.
		stopService();
		type(notes, R.id.description, "Low spot holds water");
		click(notes, "Save Note");
		answer(DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> toast() != null);
		assertEquals("The request failed. Please try again.", toast());
		assertFalse(notes.isFinishing());
	}

	@Test
	public void deletesTheOneNoteNearThePointOnly() {
		Notes notes = notesAt("42.8140", "-76.0950", "18");
		// At this zoom-18 point the first delete, once confirmed, removes the one note there.
		click(notes, "Delete Note");
		ok();
		waitFor(notes::isFinishing);
		assertEquals("Your note has been deleted.", toast());

		// The same point again finds nothing and finishes with no confirm dialog.
		notes = notesAt("42.8140", "-76.0950", "18");
		click(notes, "Delete Note");
		waitFor(notes::isFinishing);
		assertEquals("You didn't select any points. Please Zoom closer and try again.", toast());

		// A point to the west covers more than one note, so nothing is deleted.
		notes = notesAt("42.8130", "-76.1050", "18");
		click(notes, "Delete Note");
		waitFor(notes::isFinishing);
		assertEquals("You selected more than one point to delete.  Please zoom closer and try again.", toast());
	}

	@Test
	public void listsTheFarmsNotesInPagesAndReturnsTheTappedPoint() {
		MainMap map = mainMap("1234", "", "");
		NotesList list = next(click(map, "Notes List"), NotesList.class);
		assertEquals("Scouting note 1", row(list, 0, R.id.noteDescription));
		assertEquals("2026-12-01", row(list, 0, R.id.noteDate));
		// the last row of a full page in view asks for the next 50
		waitFor(() -> list(list).getCount() == 63);
		assertEquals("Fence down", row(list, 60, R.id.noteDescription));

		// Tapping row 11 puts its point in the result Intent; giveBack hands it to MainMap, which
		// fills lat and lng from it.
		tap(list, 11);
		assertEquals("42.8031", shadowOf(list).getResultIntent().getStringExtra("latOut"));
		giveBack(map, list);
		assertEquals("42.8031", text(map, R.id.lat));
		assertEquals("-76.104", text(map, R.id.lng));
	}
}
