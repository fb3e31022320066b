/*
 * The position starts at 0,0, so a point reads as having no coordinates until gpsDataData is set.
 */
package tw.com.velrenia.geo;

/**
 * A point of interest: its name, address, phone number, photo and position. Unknown texts stay null.
 */
public class ProfilePoiGpsDataData {
	public String name = null;
	public String address = null;
	public String tel = null;
	public String photoUrl = null;
	public GpsDataData gpsDataData = new GpsDataData();
}
