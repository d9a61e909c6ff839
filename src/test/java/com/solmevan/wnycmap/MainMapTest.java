/*
 * Drives MainMap through ServiceTest helpers against canned service replies, checking that a farm
 * list opens and that every point request outside a field shows a toast and opens nothing. A
 * further test shows that a field search moves the map and that a search with no match leaves
 * FieldList finishing as cancelled.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class MainMapTest extends ServiceTest {

	@Test
	public void opensTheSpreaderListOfTheFarmTypedIn() {
		// The farm number goes into the request as typed; the list contents asserted here come
		// from the service's reply to that text.
		MainMap map = mainMap("1234o5", "", "");
		SpreaderList spreaders = next(click(map, "Spreaders"), SpreaderList.class);
		assertEquals(2, list(spreaders).getCount());
		assertEquals("Tanker", row(spreaders, 0, R.id.spreaderDescription));
		assertEquals("12 Tons", row(spreaders, 1, R.id.capacity));
	}

	@Test
	public void aPointOutsideEveryFieldOpensNothing() {
		for (String screen : new String[] {"Field Info", "Crop History", "Lime Recommendations", "Chemical Recommendations"}) {
			MainMap map = mainMap("1234", "42.0", "-76.0");
			click(map, screen);
			// All four point screens must end in the same not-in-field toast.
			waitFor(() -> ("The point you clicked on was not inside the boundaries of a field. "
					+ "Please try again").equals(toast()));
			assertNull(shadowOf(map).peekNextStartedActivityForResult());
			// Resetting the toasts keeps the next iteration's wait from matching the previous
			// toast.
			org.robolectric.shadows.ShadowToast.reset();
		}
	}

	@Test
	public void findsAFieldByNameAndMovesTheMapToIt() {
		MainMap map = mainMap("1234", "", "");
		type(map, R.id.fieldName, "hill");
		FieldList fields = next(click(map, "Find Field"), FieldList.class);
		assertEquals(1, list(fields).getCount());
		assertEquals("North Hill", row(fields, 0, R.id.fieldname));
		tap(fields, 0);
		assertEquals("-76.11", shadowOf(fields).getResultIntent().getStringExtra("swLng"));
		giveBack(map, fields);
		// moveMap prints latitude before longitude, so swLng -76.11 appears second.
		assertEquals("Map extent: 42.81, -76.11 to 42.816, -76.1", text(map, R.id.mapPosition));

		type(map, R.id.fieldName, "orchard");
		fields = next(click(map, "Find Field"), FieldList.class);
		// With no matching field, FieldList still opens but finishes itself as cancelled and shows
		// its own toast.
		assertTrue(fields.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fields).getResultCode());
		assertEquals("Your field search yielded no results please try again.", toast());
	}
}
