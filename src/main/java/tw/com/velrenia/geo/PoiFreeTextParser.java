package tw.com.velrenia.geo;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits free text into POI candidates (geo URIs, phone numbers and addresses) in the order they
 * appear.
 */
public class PoiFreeTextParser {
	private static final String _LOG_TAG = "PoiFreeTextParser";
	private static int MIN_TEL_DIGITS = 5;
	private static int MIN_ADDR_LENGTH = 2;
	private static int MAX_HITS = 10;

	// private constructor to prohibit construction of the class
	private PoiFreeTextParser() {
	}

	/**
	 * Parsing stops once maxHits entries are found. Entries added from a geo URI query skip that
	 * check. If nothing matches and the text is under 24
	 * characters, the whole text is returned as a single name.
	 */
	public static ArrayList<ProfilePoiGpsDataData> parse(CharSequence input,
			int maxHits) {
		final ArrayList<ProfilePoiGpsDataData> rst = new ArrayList<ProfilePoiGpsDataData>();
		ProfilePoiGpsDataData profilePoiGpsDataData;

		Pattern newLineReplacerPattern = Pattern.compile("(\\n|\\n )");
		Pattern plusDashParenthesesRemoverPattern = Pattern
				.compile("[\\+\\-\\(\\)]");

		// group 1: geo URI, group 2: phone number, group 3: address
		final Pattern poiPattern = Pattern
				.compile("(geo:\\S*)|(\\+[\\d-\\(\\)]{3,20}|[\\d-\\(\\)]{3,20})|((\\w{1,2}市)?(\\w{1,4}區)?(\\w{1,3}縣)?(\\w{1,3}鄉|\\w{1,3}鎮)?(\\w{1,3}里)?(\\w{1,3}鄰)?(\\w{1,3}村(\\w*))?(\\w{1,4}(路(\\s*\\w{1,2}\\s*段)?|街|臨))?(\\s*\\w{1,4}\\s*巷)?(\\s*\\w{1,4}\\s*弄)?(\\s*\\w{1,4}\\s*號(\\s*\\w{1,3}\\s*樓)?)?((之\\s*\\w{1,2})|(\\s*\\w{1,2}\\s*室|座))?)");

		final CharSequence newLineReplacedWithSpaceInput = newLineReplacerPattern
				.matcher(input).replaceAll(" ");
		final Matcher poiMatcher = poiPattern
				.matcher(newLineReplacedWithSpaceInput);
		// Every part of the address alternative is optional, so find() also yields empty matches
		// between tokens.
		while (poiMatcher.find()) {
			profilePoiGpsDataData = null;

			// skip empty matches
			if (poiMatcher.group().length() == 0) {
				continue;
			}

			// a geo URI without coordinates is searched by its "q" parameter
			if (poiMatcher.group(1) != null) {
				try {
					final GeoUri geoUri = GeoUri.parse(Uri.parse(poiMatcher
							.group(1)));
					final HashMap<String, String> geoExtraParams = geoUri
							.getGeoExtraParams();
					profilePoiGpsDataData = geoUri.getProfilePoiGpsDataData();
					if (geoExtraParams != null) {
						final String geoExtraParamsString = geoExtraParams
								.get("q");
						if (geoExtraParamsString != null) {
							// Both coordinates at 0 count as "no coordinates". In that case the
							// "q" text is parsed recursively with the same maxHits, and its
							// results replace this entry.
							if (profilePoiGpsDataData.gpsDataData.y == 0
									&& profilePoiGpsDataData.gpsDataData.x == 0) {
								// no coordinates, so parse the query text instead
								final ArrayList<ProfilePoiGpsDataData> geoExtraParamsProfilePoiGpsDataDataArrayList = parse(
										geoExtraParamsString, maxHits);

								rst.addAll(geoExtraParamsProfilePoiGpsDataDataArrayList);
								// invalidate current profilePoiGpsDataData
								profilePoiGpsDataData = null;
							}
						}
					}
				} catch (IllegalArgumentException e) {
					Log.w(_LOG_TAG, "GeoURI parsing error - parse()");
					continue;
				}
			} else if (poiMatcher.group(2) != null) {
				String tmp = poiMatcher.group(2);

				// strip '+', '-', '(' and ')'
				tmp = plusDashParenthesesRemoverPattern.matcher(tmp)
						.replaceAll("");
				// Only digits are counted. For example, "(02)-123" becomes "02123", which has 5
				// digits. That is not above MIN_TEL_DIGITS, so it is dropped.
				if (tmp.length() > MIN_TEL_DIGITS) {
					profilePoiGpsDataData = new ProfilePoiGpsDataData();
					profilePoiGpsDataData.tel = tmp;
				}
			} else {
				String tmp = poiMatcher.group(3);

				if (tmp != null) {
					// skip addresses that hold only a number or room part
					if (tmp.length() > MIN_ADDR_LENGTH
							&& !isAddrContainsOnlyNumberOrRoom(poiMatcher)) {
						profilePoiGpsDataData = new ProfilePoiGpsDataData();
						profilePoiGpsDataData.address = tmp;
					}
				} else {
					assert false;
				}
			}

			if (profilePoiGpsDataData == null) {
				continue;
			} else {
				rst.add(profilePoiGpsDataData);
				if (rst.size() >= maxHits) {
					break;
				}
			}
		}
		if (rst.size() == 0
				&& newLineReplacedWithSpaceInput.length() < 24) {
			profilePoiGpsDataData = new ProfilePoiGpsDataData();
			profilePoiGpsDataData.name = newLineReplacedWithSpaceInput
					.toString();
			rst.add(profilePoiGpsDataData);
		}
		return rst;
	}

	/**
	 * True when groups 4 to 12 all failed to match, leaving only lane, alley, number, floor or
	 * room parts. These groups cover the parts from 市 up to the road or street. Adding or
	 * reordering groups in poiPattern shifts these numbers.
	 */
	private static boolean isAddrContainsOnlyNumberOrRoom(Matcher poiMatcher) {
		return poiMatcher.group(4) == null && poiMatcher.group(5) == null
				&& poiMatcher.group(6) == null && poiMatcher.group(7) == null
				&& poiMatcher.group(8) == null && poiMatcher.group(9) == null
				&& poiMatcher.group(10) == null
				&& poiMatcher.group(11) == null
				&& poiMatcher.group(12) == null;
	}

	public static ArrayList<ProfilePoiGpsDataData> parse(final CharSequence input) {
		return parse(input, MAX_HITS);
	}
}
