/*
 * Opens each screen that MainMap starts for a map point and checks what it shows from the
 * service's answer. Several of these screens show one record at a time, with Next and Back buttons
 * that hide at either end. The last test starts the screens directly with hand-made JSON, to show
 * how they treat entries that are not records and empty arrays.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

/** The screens MainMap opens for the point on the map. */
public class PointScreensTest extends ServiceTest {

	@Test
	public void fieldInfoShowsTheFieldSoilAndWeatherAndPages() {
		FieldInfo info = next(click(mainMap("1234", "42.805", "-76.105"), "Field Info"), FieldInfo.class);
		assertEquals("South Forty", text(info, R.id.fieldNameValue));
		assertEquals("Hillside Farm", text(info, R.id.farmNameValue));
		assertEquals("Corn Silage", text(info, R.id.cropValue));
		assertEquals("5.9", text(info, R.id.pHValue));
		assertEquals("2025-04-22", text(info, R.id.sampleDateValue));
		// the latest day of April and May 2026 and the season's sums
		assertEquals("0.08", text(info, R.id.yesterdayPrecipValue));
		assertEquals("16.4", text(info, R.id.yesterdayGddValue));
		assertEquals("3.9", text(info, R.id.cumPrecipValue));
		assertEquals("579.1", text(info, R.id.cumGddValue));

		click(info, "Next Record");
		assertEquals("2023", text(info, R.id.yrValue));
		click(info, "Next Record");
		assertEquals("2021-04-19", text(info, R.id.sampleDateValue));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.nextRecordButton).getVisibility());
		click(info, "Back Record");
		click(info, "Back Record");
		assertEquals("2025", text(info, R.id.yrValue));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.backRecordButton).getVisibility());
	}

	@Test
	public void cropHistoryListsTheFieldsCropsNewestFirst() {
		// Four crop years, newest in row 0; Back finishes the screen.
		CropHistory history = next(click(mainMap("1234", "42.813", "-76.105"), "Crop History"), CropHistory.class);
		assertEquals(4, list(history).getCount());
		assertEquals("2026", row(history, 0, R.id.cropYear));
		assertEquals("Winter Wheat", row(history, 1, R.id.cropDescription));
		click(history, "Back");
		assertTrue(history.isFinishing());
	}

	@Test
	public void limeRecommendationsPage() {
		LimeRecs lime = next(click(mainMap("1234", "42.813", "-76.105"), "Lime Recommendations"), LimeRecs.class);
		assertEquals("North Hill", text(lime, R.id.fieldNameValue));
		assertEquals("2.0", text(lime, R.id.limeRateValue));
		click(lime, "Next Record");
		assertEquals("Dolomitic", text(lime, R.id.limeTypeValue));
	}

	@Test
	public void chemicalRecommendationsGroupApplicationLines() {
		// The first recommendation groups two application lines and the second groups three, so
		// the list is rebuilt on each Next.
		ChemRecsNew chem = next(click(mainMap("1234", "42.813", "-76.105"), "Chemical Recommendations"), ChemRecsNew.class);
		assertEquals("Corn pre-emerge", text(chem, R.id.programValue));
		assertEquals("2026-04-28", text(chem, R.id.recDateValue));
		assertEquals(2, list(chem).getCount());
		assertEquals("S-metolachlor", row(chem, 1, R.id.chemicalName));
		click(chem, "Next Record");
		assertEquals("Corn post", text(chem, R.id.programValue));
		assertEquals(3, list(chem).getCount());
		assertEquals("22 oz/A", row(chem, 2, R.id.rate));
	}

	@Test
	public void pointScreensShowOnlyTheRecordsTheyCanRead() {
		// The leading 1 is not an object, and the Oats record still lands in row 0.
		CropHistory history = start(CropHistory.class, extras("jsonString", "[1,{\"cropyear\":\"2025\",\"cropdescription\":\"Oats\"}]"));
		assertEquals("Oats", row(history, 0, R.id.cropDescription));

		String field = "{\"fieldname\":\"F\",\"acres\":\"1\",\"cropdescription\":\"C\",\"farmname\":\"N\",\"om\":\"3\",\"ph\":\"6\","
				+ "\"pvalue\":\"9\",\"kvalue\":\"90\",\"yr\":\"2025\",\"cec\":\"8\",\"sampledate\":null}";
		// The weather answer comes as single.data rows and range.smry sums. The trailing 5 in
		// fieldInfo does not count as a record, so Next stays hidden, and a null sampledate does
		// not stop the field from showing.
		FieldInfo info = start(FieldInfo.class, extras("jsonString", "{\"single\":{\"data\":[[\"d\",\"0.1\",\"5\"]]},"
				+ "\"range\":{\"smry\":[\"1\",\"2\"]},\"fieldInfo\":[" + field + ",5]}"));
		assertEquals("F", text(info, R.id.fieldNameValue));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.nextRecordButton).getVisibility());

		// An empty array leaves the first value of each screen blank instead of failing.
		assertEquals("", text(start(LimeRecs.class, extras("jsonString", "[]")), R.id.fieldNameValue));
		assertEquals("", text(start(ChemRecsNew.class, extras("jsonString", "[]")), R.id.programValue));
	}
}
