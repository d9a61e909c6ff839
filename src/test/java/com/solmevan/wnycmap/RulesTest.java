/*
 * Feeds screens directly with JSON and tag-list text shaped like the service's answers, and pins
 * down the rules the screens apply to them. These rules cover paging button visibility, grouping
 * chemical lines by recommendation id, manure colours, parsing BOX and POINT text and reading tag
 * lists into spinners. No service call is needed, because each screen is started with its extras.
 */
package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

/** The rules the jobs rest on, fed with the shapes the service sends. */
public class RulesTest extends ServiceTest {

	/**
	 * Each record's crop year is 2020 plus its index, so the page on show can be told by its year.
	 */
	private static String limeRecords(int count) {
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < count; i++) {
			json.append(i > 0 ? "," : "").append("{\"fieldname\":\"F\",\"acres\":\"1\",\"cropyear\":\"")
					.append(2020 + i).append("\",\"limerate\":\"1\",\"limetype\":\"C\"}");
		}
		return json.append("]").toString();
	}

	/** "nb" gives the visibility of Next and Back: v visible, i invisible. */
	private static void assertButtons(LimeRecs lime, String year, String nb) {
		assertEquals(year, text(lime, R.id.cropYearValue));
		assertEquals(nb.charAt(0) == 'v' ? View.VISIBLE : View.INVISIBLE, lime.findViewById(R.id.nextRecordButton).getVisibility());
		assertEquals(nb.charAt(1) == 'v' ? View.VISIBLE : View.INVISIBLE, lime.findViewById(R.id.backRecordButton).getVisibility());
	}

	@Test
	public void recordPagingAtOneTwoAndSeveralRecords() {
		// With one record both buttons hide. With two, only Next shows on the first and only Back
		// on the last.
		assertButtons(start(LimeRecs.class, extras("jsonString", limeRecords(1))), "2020", "ii");

		LimeRecs two = start(LimeRecs.class, extras("jsonString", limeRecords(2)));
		assertButtons(two, "2020", "vi");
		assertButtons(click(two, "Next Record"), "2021", "iv");
		assertButtons(click(two, "Back Record"), "2020", "vi");

		// With four, both buttons show on the middle records.
		LimeRecs four = start(LimeRecs.class, extras("jsonString", limeRecords(4)));
		assertButtons(click(four, "Next Record"), "2021", "vv");
		assertButtons(click(four, "Next Record"), "2022", "vv");
		assertButtons(click(four, "Next Record"), "2023", "iv");
		assertButtons(click(four, "Back Record"), "2022", "vv");
		// This unchecked Back moves from the third record to the second.
		click(four, "Back Record");
		assertButtons(click(four, "Back Record"), "2020", "vi");
	}

	@Test
	public void chemicalRowsGroupByConsecutiveRecommendationIds() {
		// The format arguments are the chemrecid, the description number, the day of the month and
		// the chemical number.
		String row = "{\"chemrecid\":%d,\"fieldname\":\"F\",\"acres\":\"1\",\"description\":\"P%d\",\"cropyear\":\"2026\","
				+ "\"chemrecdate\":\"2026-05-0%dT00:00:00\",\"programnotes\":\"n\",\"applicationnumber\":\"1\",\"rate\":\"r\",\"chemicalname\":\"C%d\",\"notes\":\"\"}";
		// The ids run 5, 5, 7, 5. Adjacent 5s form one recommendation of two lines, 7 stands
		// alone, and the last 5 starts a new group because it does not follow the first ones. That
		// gives three records of 2, 1 and 1 lines.
		String json = "[" + String.format(row, 5, 1, 1, 1) + "," + String.format(row, 5, 1, 1, 2) + ","
				+ String.format(row, 7, 2, 2, 3) + "," + String.format(row, 5, 3, 3, 4) + "]";
		ChemRecsNew chem = start(ChemRecsNew.class, extras("jsonString", json));
		assertEquals(2, list(chem).getCount());
		assertEquals("C2", row(chem, 1, R.id.chemicalName));
		click(chem, "Next Record");
		assertEquals("P2", text(chem, R.id.programValue));
		assertEquals("C3", row(chem, 0, R.id.chemicalName));
		click(chem, "Next Record");
		assertEquals("2026-05-03", text(chem, R.id.recDateValue));
		assertEquals(1, list(chem).getCount());
		assertEquals(View.INVISIBLE, chem.findViewById(R.id.nextRecordButton).getVisibility());
	}

	@Test
	public void manureColoursCompareAppliedWithRecommended() {
		// Each pair is recommended then applied gallons. Against 100 recommended, 89 stays dim
		// gray and 90 turns orange. Against 0 recommended, any amount applied turns red and 0
		// stays dim gray.
		int[][] recAndApplied = {{100, 89}, {100, 90}, {100, 100}, {0, 5}, {0, 0}};
		StringBuilder json = new StringBuilder("[");
		for (int[] amounts : recAndApplied) {
			// The buffer starts as "[", so a length above 1 means a record is already written and
			// needs a comma.
			json.append(json.length() > 1 ? "," : "").append(String.format("{\"fieldname\":\"F\",\"acres\":\"1\",\"mnrrecscropyear\":\"2026\","
					+ "\"Season\":\"S\",\"frozengroundspreading\":\"\",\"emergencyspreadingfield\":\"\",\"ManurelimitsComments\":\"\","
					+ "\"ManureSpreadingComments\":\"\",\"incorporation\":\"\",\"manureSource\":\"\",\"recGallons\":%d,\"recTons\":0,"
					+ "\"appliedGallons\":%d,\"appliedTons\":0}", amounts[0], amounts[1]));
		}
		ManureRecs recs = start(ManureRecs.class, extras("jsonString", json + "]", "fnPass", "1"));
		int[] expected = {R.color.dimGray, R.color.orange, R.color.red, R.color.red, R.color.dimGray};
		for (int i = 0; i < expected.length; i++) {
			assertEquals("record " + i, recs.getColor(expected[i]), ManureTest.background(recs, R.id.appGallonsValue));
			// The label takes the value's colour except where that colour is dim gray, where the
			// label shows black.
			assertEquals(recs.getColor(expected[i] == R.color.dimGray ? R.color.black : expected[i]),
					ManureTest.background(recs, R.id.gallonsLabel));
			// No Next click after the last record.
			if (i < expected.length - 1) {
				click(recs, "Next Record");
			}
		}
	}

	@Test
	public void fieldExtentsAndNotePointsAreReadFromTheirText() {
		// BOX text gives longitude then latitude, with the south-west corner first and the
		// north-east second.
		FieldList fields = start(FieldList.class, extras("extentsResults",
				"{\"total_rows\":1,\"rows\":[{\"extent\":\"BOX(-76.5 42.1,-76.4 42.25)\",\"fieldname\":\"A\"}]}"));
		tap(fields, 0);
		Bundle corners = shadowOf(fields).getResultIntent().getExtras();
		assertEquals("-76.5 42.1 -76.4 42.25", corners.getString("swLng") + " " + corners.getString("swLat") + " "
				+ corners.getString("neLng") + " " + corners.getString("neLat"));

		NotesList notes = start(NotesList.class, extras("FarmNumberPass", "1", "jsonString", "{\"total_rows\":1,\"rows\":"
				+ "[{\"notetext\":\"n\",\"updated_at\":\"2026-01-02T03:04:05Z\",\"st_astext\":\"POINT(10.5 20.25)\",\"priority\":\"Low\"}]}"));
		assertEquals("2026-01-02", row(notes, 0, R.id.noteDate));
		tap(notes, 0);
		Intent point = shadowOf(notes).getResultIntent();
		assertEquals("20.25 10.5", point.getStringExtra("latOut") + " " + point.getStringExtra("lngOut"));
	}

	@Test
	public void entryScreensReadTheirTagLists() {
		// The entry screens read their choices from this Bundle under the extra "c", as tag lists
		// embedded in JSON strings.
		Bundle c = new Bundle();
		c.putString("jsonStringPass", "[{\"spreaderChecker\":2,\"storageChecker\":1,"
				+ "\"incorporationPindex\":\"<incorporationType>A</incorporationType><id>1</id><incorporationType>B</incorporationType><id>2</id>"
				+ "<incorporationType>C</incorporationType><id>3</id><incorporationType>D</incorporationType><id>4</id>"
				+ "<incorporationType>E</incorporationType><id>5</id>\",\"manureStorages\":\"<storageid>9</storageid><description>Pit</description>\","
				+ "\"manureSpreaders\":\"<spreaderid>1</spreaderid><spreaderdescription>Tank</spreaderdescription><spreadertype>Liquid</spreadertype>"
				+ "<spreadercapacity>3000</spreadercapacity><spreaderid>2</spreaderid><spreaderdescription>Box</spreaderdescription>"
				+ "<spreadertype>Solid</spreadertype><spreadercapacity>10</spreadercapacity>\"}]");
		ManureAppEntry manure = start(ManureAppEntry.class, new Intent().putExtra("c", c));
		Spinner spreader = manure.findViewById(R.id.spreader);
		// Each spreader label joins description and capacity with a unit from its type: Liquid
		// gives Gals, Solid gives Tons.
		assertEquals("Tank 3000Gals Box 10Tons", spreader.getItemAtPosition(0) + " " + spreader.getItemAtPosition(1));
		// The last of the five incorporation types is the one selected.
		assertEquals("E", ((Spinner) manure.findViewById(R.id.incorporation)).getSelectedItem());
		assertEquals("Pit", ((Spinner) manure.findViewById(R.id.source)).getSelectedItem());
		pick(manure, R.id.spreader, 1);
		type(manure, R.id.loads, "2");
		// Two loads of the 10-ton spreader give 20.0 Tons.
		assertEquals("20.0 Tons", text(manure, R.id.manureAppliedValue));

		// One crop fills the crop spinner; the variety tags pair each name with its id, so V2 is
		// at position 1.
		c.putString("jsonStringPass", "[{\"varietyCount\":1,\"crops\":\"<cropid>4</cropid><cropdescription>Oats</cropdescription>\","
				+ "\"varieties\":\"<variety>V1</variety><varietyid>8</varietyid><variety>V2</variety><varietyid>9</varietyid>\"}]");
		PlantingEntry planting = start(PlantingEntry.class, new Intent().putExtra("c", c));
		assertEquals(1, ((Spinner) planting.findViewById(R.id.crop)).getCount());
		assertEquals("V2", ((Spinner) planting.findViewById(R.id.variety)).getItemAtPosition(1));
	}
}
