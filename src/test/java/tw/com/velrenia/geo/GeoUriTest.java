/*
 * Robolectric tests of GeoUri in both directions. One direction parses geo: URIs, in the
 * coordinate form with ;parameters and in the ?q= query form, into a ProfilePoiGpsDataData. The
 * other writes a POI back as either form or as an HTML link. Coordinates are held in millionths of
 * a degree, with x as longitude and y as latitude; elevation is scaled by 10^6 into a long.
 */
package tw.com.velrenia.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;

import java.util.Locale;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUriTest {
	@Test
	public void parsesTheRfcFormWithItsParameters() {
		// Percent escapes are decoded (Tower%20One becomes "Tower One"), name and tel fill the
		// POI, and other parameters such as zoom go to the extra params as strings.
		GeoUri geo = GeoUri.parse(Uri.parse("geo:25.0339,121.5645,12;name=Tower%20One&tel=0281018800&zoom=15"));
		ProfilePoiGpsDataData poi = geo.getProfilePoiGpsDataData();
		assertEquals(25033900, poi.gpsDataData.y);
		assertEquals(121564500, poi.gpsDataData.x);
		assertEquals(12000000, poi.gpsDataData.elevation);
		assertEquals("Tower One", poi.name);
		assertEquals("0281018800", poi.tel);
		assertEquals("15", geo.getGeoExtraParams().get("zoom"));
	}

	@Test
	public void parsesTheQueryFormAsOneQuery() {
		// + decodes to a space; the query stays in the extra params and does not become the name.
		GeoUri geo = GeoUri.parse(Uri.parse("geo:0,0?q=Main+Street+5"));
		assertEquals(0, geo.getProfilePoiGpsDataData().gpsDataData.x);
		assertEquals("Main Street 5", geo.getGeoExtraParams().get("q"));
		assertNull(geo.getProfilePoiGpsDataData().name);
	}

	@Test
	public void readsPlainSouthernWesternAndHighPlacesInACommaLocale() {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, so this shows parsing and
		// toCoordinateString keep "." regardless. The default is JVM-wide, hence the restore in
		// finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			GpsDataData gps = GeoUri.parse(Uri.parse("geo:-33.8688,-70.5,2500")).getProfilePoiGpsDataData().gpsDataData;
			assertEquals(-33868800, gps.y);
			assertEquals(-70500000, gps.x);
			// 2500 × 10^6 is beyond int range, which is why elevation is a long.
			assertEquals(2500000000L, gps.elevation);
			assertEquals("-33.868800,-70.500000", GeoUri.toCoordinateString(gps.y, gps.x));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsTextWithoutCoordinates() {
		// Text with no numbers is rejected with an exception rather than giving an empty POI.
		GeoUri.parse(Uri.parse("geo:somewhere"));
	}

	@Test
	public void writesBothFormsBackWithTheFirstTextAsTitle() {
		ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
		poi.gpsDataData.y = 25033900;
		poi.gpsDataData.x = 121564500;
		poi.address = "Main St 5";
		poi.tel = "0281018800";
		// Both forms print six decimals. The query form joins address and tel with spaces; the RFC
		// 5870 form writes each as its own parameter. The title is the address, the first text
		// set.
		GeoUri geo = GeoUri.parse(poi);
		assertEquals("geo:25.033900,121.564500?q=Main+St+5+0281018800", geo.toString());
		assertEquals("geo:25.033900,121.564500;address=Main+St+5&tel=0281018800", geo.toStringRfc5870());
		assertEquals("Main St 5", geo.getTitle());
		// and the written form reads back to the same place
		ProfilePoiGpsDataData back = GeoUri.parse(Uri.parse(geo.toStringRfc5870())).getProfilePoiGpsDataData();
		assertEquals(poi.gpsDataData.x, back.gpsDataData.x);
		assertEquals("0281018800", back.tel);
	}

	@Test
	public void writesANameWithoutCoordinatesAsAQueryAndEscapesItInLinks() {
		ProfilePoiGpsDataData poi = new ProfilePoiGpsDataData();
		// -1,-1 prints as 0.000000,0.000000 and the name goes into q. & is percent-escaped in the
		// URI and becomes &amp; in the link text.
		poi.gpsDataData.y = -1;
		poi.gpsDataData.x = -1;
		poi.name = "Fish & Chips";
		GeoUri geo = GeoUri.parse(poi);
		assertEquals("geo:0.000000,0.000000?q=Fish+%26+Chips", geo.toString());
		assertEquals("<a href=\"geo:0.000000,0.000000;name=Fish+%26+Chips\">Fish &amp; Chips</a>", geo.getHyperLinkRfc5870());
	}
}
