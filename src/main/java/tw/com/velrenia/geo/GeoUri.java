/*
 * Converts between geo URIs and a point-of-interest record. The first parse reads the URI's
 * scheme-specific part with one of two regular expressions. It turns latitude, longitude and
 * elevation into integers scaled by a million, and sorts query parameters into the record's name,
 * tel and photoUrl fields or into a map of extra parameters. The other parse wraps an existing
 * record without a Uri. Every string and hyperlink getter first calls prepareUri, which builds the
 * semicolon form, the "?q=" form and the title once and caches them, so later changes to the
 * record do not show.
 */
package tw.com.velrenia.geo;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * GeoUri - a class that represents a geo "URI"
 * 
 */
public class GeoUri {
	private static final String SCHEME_GEO = "geo";

	/**
	 * A parameter string must be longer than this many characters before extractParams looks at
	 * it; both names share one value.
	 */
	private static final int MIN_MEANINGFUL_PARAM_VALUE = 3, MIN_MEANINGFUL_PARAMS_STRING = MIN_MEANINGFUL_PARAM_VALUE;
	
	/**
	 * Each pattern is compiled on the first call to parse that needs it and is then shared by
	 * every instance.
	 */
	private static Pattern rfc5870Pattern = null,
						   googleMapsPattern = null,
						   dotRemoverPattern = null;

	private Uri uri;

	protected ProfilePoiGpsDataData profilePoiGpsDataData = null;
	/**
	 * Created only when a parameter other than name, tel or photoUrl is seen, or when a "?q="
	 * value is found; otherwise it stays null.
	 */
	protected HashMap<String, String> geoExtraParams = null;
	/**
	 * The title and both URI strings stay null until a getter runs prepareUri, which fills them
	 * together.
	 */
	protected String title = null,
					 stringUriRfc5870 = null,
					 stringUriGoogleMaps = null;
	
	/**
	 * Default c'tor is private in order be used through static factory methods parse()(s)
	 */
	private GeoUri() {}
	
	/**
	 * Geo URI parser
	 * @param uri - URI to parse
	 * @return a parsed GeoUri object
	 * @throws IllegalArgumentException
	 */
	public static GeoUri parse(Uri uri) throws IllegalArgumentException {
		assert uri.getScheme().equals(GeoUri.SCHEME_GEO);
		assert uri.isAbsolute();

		if (GeoUri.dotRemoverPattern == null)
			GeoUri.dotRemoverPattern = Pattern.compile("\\.");
	
		GeoUri geoUri = new GeoUri();
		geoUri.uri = uri;
		
		// Everything after "geo:", e.g. "25.033,121.5,100;name=Foo".
		String schemeSpecificPart = uri.getSchemeSpecificPart();
		
		// Groups 1 and 4 hold latitude (at most two integer digits) and longitude (at most three),
		// group 8 an optional whole-number elevation after a second comma, and group 9 whatever
		// follows a semicolon; without a semicolon this fails and the Google form is tried.
		if (GeoUri.rfc5870Pattern == null)   
			GeoUri.rfc5870Pattern = Pattern.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?;(.*)");
		
		Matcher rfc5870Matcher = GeoUri.rfc5870Pattern.matcher(schemeSpecificPart);
        if (rfc5870Matcher.matches()) {
        	geoUri.profilePoiGpsDataData = new ProfilePoiGpsDataData();
        	// Fixing six decimals and deleting the dot scales degrees by a million: "25.033"
        	// becomes "25.033000", then 25033000; "-121.5" becomes -121500000.
        	geoUri.profilePoiGpsDataData.gpsDataData.y = Integer.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(rfc5870Matcher.group(1)) ) ).replaceAll(""));
        	geoUri.profilePoiGpsDataData.gpsDataData.x = Integer.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(rfc5870Matcher.group(4)) ) ).replaceAll(""));
        	// Elevation goes through the same scaling, so "100" is stored as 100000000; without an
        	// elevation group it is 0.
        	geoUri.profilePoiGpsDataData.gpsDataData.elevation = (rfc5870Matcher.group(8) == null) ? 0 : Long.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(rfc5870Matcher.group(8)) ) ).replaceAll(""));
        	geoUri.extractParams(rfc5870Matcher.group(9));
        } else {        
        	// Same coordinate groups, but the tail starts at "?" (group 9 catches an optional
        	// "q=") or at the end of the string, in which case group 10 is empty.
        	if (GeoUri.googleMapsPattern == null)
        		GeoUri.googleMapsPattern = Pattern.compile("(-?\\d{1,2}(\\.)?(\\d){0,9}).*?,(-?\\d{1,3}(\\.)?(\\d){0,9}).*?(,(\\d{1,6})){0,1}.*?(?:\\?(q=){0,1}|$)(.*)");
        	
			Matcher googleMapsMatcher = GeoUri.googleMapsPattern.matcher(schemeSpecificPart);		
			
			// Reached only when neither pattern matches, e.g. when no comma separates the two
			// numbers.
			if (!googleMapsMatcher.matches())
				throw new IllegalArgumentException("Parsing failed - syntax error of given geo URI");	
			
			geoUri.profilePoiGpsDataData = new ProfilePoiGpsDataData();
			geoUri.profilePoiGpsDataData.gpsDataData.y = Integer.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(googleMapsMatcher.group(1)) ) ).replaceAll(""));
			geoUri.profilePoiGpsDataData.gpsDataData.x = Integer.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(googleMapsMatcher.group(4)) ) ).replaceAll(""));
			geoUri.profilePoiGpsDataData.gpsDataData.elevation = (googleMapsMatcher.group(8) == null) ? 0 : Long.valueOf(GeoUri.dotRemoverPattern.matcher( String.format(Locale.US, "%.6f", Double.valueOf(googleMapsMatcher.group(8))) ).replaceAll(""));
			
			// Without "q=", the text after "?" is read as key=value pairs; an empty tail is under
			// the length limit and adds nothing.
			if (googleMapsMatcher.group(9) == null)
				geoUri.extractParams(googleMapsMatcher.group(10));
			else {
				assert geoUri.geoExtraParams == null;
				geoUri.geoExtraParams = new HashMap<String, String>(); 
				// With "q=", the whole decoded remainder becomes the single "q" entry and is not
				// split into name or tel.
				geoUri.geoExtraParams.put("q", URLDecoder.decode(googleMapsMatcher.group(10)).trim());
			}
        }
			
		return geoUri;
	}
	
	/**
	 * Geo URI static factory, given ProfilePoiGpsDataData
	 * @param profilePoiGpsDataData
	 * @return a GeoUri object
	 */
	public static GeoUri parse(ProfilePoiGpsDataData profilePoiGpsDataData) {		
		// The record must carry usable coordinates or at least a name, tel or address; this is
		// checked only when assertions are enabled.
		assert (profilePoiGpsDataData.gpsDataData != null && profilePoiGpsDataData.gpsDataData.x != -1 && profilePoiGpsDataData.gpsDataData.y != -1) || profilePoiGpsDataData.name != null || profilePoiGpsDataData.tel != null || profilePoiGpsDataData.address != null;
		
		GeoUri geoUri = new GeoUri();

		// The record is kept by reference and uri stays null, so getUri returns null for objects
		// made here.
		geoUri.profilePoiGpsDataData = profilePoiGpsDataData;
		
		return geoUri;
	}
	
	public Uri getUri() {
		return this.uri;
	}
	
	public ProfilePoiGpsDataData getProfilePoiGpsDataData() {
		return this.profilePoiGpsDataData;
	}
	
	public HashMap<String, String> getGeoExtraParams() {
		return this.geoExtraParams;
	}
	
	private void extractParams(String paramsString) {
		// Strings of three characters or fewer, such as "a=b", are ignored entirely.
		if (paramsString.length() > MIN_MEANINGFUL_PARAMS_STRING) {
			String[] params = paramsString.split("(&|;)");
			
			String[] keyValuePair;
	
			for (String s: params) {
				// Pieces that do not split into exactly two parts, such as "flag", "a=" or
				// "a=b=c", are skipped.
				keyValuePair = s.split("=");
				
				if (keyValuePair.length != 2)
					continue;
	
				if (keyValuePair[0].equals("name"))
					this.profilePoiGpsDataData.name = URLDecoder.decode(keyValuePair[1]).trim();
				else
				if (keyValuePair[0].equals("tel"))
					this.profilePoiGpsDataData.tel = URLDecoder.decode(keyValuePair[1]).trim();
				else
				if (keyValuePair[0].equals("photoUrl"))
					this.profilePoiGpsDataData.photoUrl = URLDecoder.decode(keyValuePair[1]).trim();
				else {
					if (this.geoExtraParams == null)
						this.geoExtraParams = new HashMap<String,String>();
						
					// For a repeated key, the last value wins.
					this.geoExtraParams.put(keyValuePair[0], URLDecoder.decode(keyValuePair[1]).trim());
				}
			}
		}
	}
	
	/**
	 * Inputs are microdegrees: 25033000 and 121500000 give "25.033000,121.500000".
	 */
	public static String toCoordinateString(double y, double x) {
		return new StringBuilder(String.format(Locale.US, "%.06f", y/1E6)).append(",").append(String.format(Locale.US, "%.06f", x/1E6)).toString();
	}
	
	public static StringBuilder toCoordinateStringBuilder(double y, double x) {
		StringBuilder coordinateStr = new StringBuilder();
		
		coordinateStr.append(String.format(Locale.US, "%.06f", y/1E6)).append(",").append(String.format(Locale.US, "%.06f", x/1E6));
		
		return coordinateStr;
	}
	
	private void prepareUri() {
		// Both strings are built together once. When x or y is -1 there are no coordinates, and 0,0
		// is written, which parse reads back as none.
		if (this.stringUriRfc5870 == null) {
			assert this.stringUriGoogleMaps == null;
	    		    	
			// With no gpsDataData nothing is built, and the cached strings and title stay null.
			if (this.profilePoiGpsDataData.gpsDataData != null) {
				boolean noCoordinates = this.profilePoiGpsDataData.gpsDataData.x == -1 || this.profilePoiGpsDataData.gpsDataData.y == -1;
				double y = noCoordinates ? 0 : this.profilePoiGpsDataData.gpsDataData.y, x = noCoordinates ? 0 : this.profilePoiGpsDataData.gpsDataData.x;
				StringBuilder rfc5870UrlStr = GeoUri.toCoordinateStringBuilder(y,x);
				StringBuilder googleMapsUrlStr = GeoUri.toCoordinateStringBuilder(y,x);
				
				rfc5870UrlStr.insert(0, GeoUri.SCHEME_GEO + ":"); // prefix with scheme "geo:" 
				googleMapsUrlStr.insert(0, GeoUri.SCHEME_GEO + ":"); // prefix with scheme "geo:"
				
				rfc5870UrlStr.append(";");	// RFC 5870
				googleMapsUrlStr.append("?q=");	// Google Maps

				// len marks the end of "geo:<coords>;". The Google builder has the same prefix
				// followed by "?q=", which is two characters longer, so its first parameter starts
				// at len + 2.
				int len = rfc5870UrlStr.length();
				String encodedParam;
				
				// The title becomes the first present of name, address and tel, unless it is
				// already set.
				if (this.profilePoiGpsDataData.name != null) {
					encodedParam = URLEncoder.encode(this.profilePoiGpsDataData.name);					
					rfc5870UrlStr.append("&name=").append(encodedParam);
					googleMapsUrlStr.append("+").append(encodedParam);
					
					if (this.title == null)
						this.title = this.profilePoiGpsDataData.name;
				}
			
				// The address is written only to the output strings; parse puts an incoming
				// address key into geoExtraParams, not back into this field.
				if (this.profilePoiGpsDataData.address != null) {
					encodedParam = URLEncoder.encode(this.profilePoiGpsDataData.address);					
					rfc5870UrlStr.append("&address=").append(encodedParam);
					googleMapsUrlStr.append("+").append(encodedParam);
				
					if (this.title == null)
						this.title = this.profilePoiGpsDataData.address;
				}
			
				if (this.profilePoiGpsDataData.tel != null) {
					encodedParam = URLEncoder.encode(this.profilePoiGpsDataData.tel);					
					rfc5870UrlStr.append("&tel=").append(encodedParam);
					googleMapsUrlStr.append("+").append(encodedParam);
								
					if (this.title == null)
						this.title = this.profilePoiGpsDataData.tel;
				}
			
				// photoUrl appears only in the RFC 5870 string, not in the Google search terms.
				if (this.profilePoiGpsDataData.photoUrl != null) 
					rfc5870UrlStr.append("&photoUrl=").append(URLEncoder.encode(this.profilePoiGpsDataData.photoUrl));			
			
				// drop the leading separator of the first parameter
				if (rfc5870UrlStr.length() > len)
					rfc5870UrlStr.deleteCharAt(len);
				// Removes the "+" before the first Google search term, so a name Foo gives
				// "geo:25.033000,121.500000?q=Foo".
				if (googleMapsUrlStr.length() > len + 2)
					googleMapsUrlStr.deleteCharAt(len + 2);
				
				this.stringUriRfc5870 = rfc5870UrlStr.toString();
				this.stringUriGoogleMaps = googleMapsUrlStr.toString();
			}
		}		
	}
	
	@Override
	public String toString() {
		this.prepareUri();
		
		return this.stringUriGoogleMaps.toString();
	}
	
	public String toStringRfc5870() {
		this.prepareUri();
		
		return this.stringUriRfc5870.toString();
	}
	
	public String getTitle() {
		this.prepareUri();
		
		return this.title;
	}
	
	public String getHyperLinkGoogleMaps() {
		this.prepareUri();		
		
		// The title is HTML-escaped for the link text, while the href uses the cached Google
		// string as built.
		return "<a href=\"" + this.stringUriGoogleMaps.toString() + "\">" + (this.title == null ? null : TextUtils.htmlEncode(this.title)) + "</a>";
	}
	
	public String getHyperLinkRfc5870() {
		this.prepareUri();
				
		// Same link as the Google form, but pointing at the semicolon-style string that carries
		// named parameters.
		return "<a href=\"" + this.stringUriRfc5870.toString() + "\">" + (this.title == null ? null : TextUtils.htmlEncode(this.title)) + "</a>";
	}
}
