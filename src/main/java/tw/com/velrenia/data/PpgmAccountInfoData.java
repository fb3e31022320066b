/*
 * IMapHandler sends these fields URL-encoded, with a null sent as an empty value.
 */
package tw.com.velrenia.data;

/**
 * What the map server is told of the device.
 */
public class PpgmAccountInfoData {
	public String subscriberID;
	public String imei;
	public String deviceName;
}
