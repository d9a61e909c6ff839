package com.solmevan.wnycmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMapTest extends ServiceTest {

	@Test
	public void opensTheSpreaderListOfTheFarmTypedIn() {
		MainMap map = start(MainMap.class, null);
		type(map, R.id.farmNumber, "1234o5");
		click(map, "Spreaders");
		SpreaderList spreaders = next(map, SpreaderList.class);
		assertEquals(2, list(spreaders).getCount());
		assertEquals("Tanker", row(spreaders, 0, R.id.spreaderDescription));
		assertEquals("12 Tons", row(spreaders, 1, R.id.capacity));
	}
}
