/*
 * Robolectric tests of PoiFreeTextParser.parse. It scans free text for phone numbers, street
 * addresses and geo: queries and returns one POI per hit, in the order found, up to an optional
 * maximum.
 */
package tw.com.velrenia.geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PoiFreeTextParserTest {
	@Test
	public void freeTextGivesPhonesAddressesAndGeoQueriesInOrder() {
		ArrayList<ProfilePoiGpsDataData> hits = PoiFreeTextParser.parse(
				// the JVM's \w is ASCII (Android's is Unicode), so the address names are Latin here
				"Call (02)2345-6789\nor visit AB市CD區EF路100號 geo:0,0?q=0912345678");
		assertEquals(3, hits.size());
		// Brackets and dashes are stripped from the phone number. The digits in the geo query
		// later give the third hit, a phone.
		assertEquals("0223456789", hits.get(0).tel);
		assertEquals("AB市CD區EF路100號", hits.get(1).address);
		assertEquals("0912345678", hits.get(2).tel);
	}

	@Test
	public void freeTextDropsShortNumbersAndBareLaneNumbers() {
		ArrayList<ProfilePoiGpsDataData> hits = PoiFreeTextParser.parse("go 12巷3弄 or 12345");
		// nothing usable and short: the whole text becomes one name
		assertEquals(1, hits.size());
		assertEquals("go 12巷3弄 or 12345", hits.get(0).name);
		// A longer text with no hits gives an empty list instead of one named POI.
		assertEquals(0, PoiFreeTextParser.parse("this is a long text of no phone and no place at all").size());
	}

	@Test
	public void freeTextStopsAtMaxHits() {
		// Four phone numbers, but the second argument caps the list at 2.
		assertEquals(2, PoiFreeTextParser.parse("0911111111 0922222222 0933333333 0944444444", 2).size());
	}
}
