/*
 * E.g. y = 25250000 stands for latitude 25.25 degrees.
 */
package tw.com.velrenia.geo;

/**
 * A position in millionths of a degree: x the longitude, y the latitude. 0,0 means no coordinates.
 */
public class GpsDataData {
	public int x = 0;
	public int y = 0;
	public long elevation = 0;
}
