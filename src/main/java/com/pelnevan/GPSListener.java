/*
 * Copies each location fix into static fields of PapagoJNI and reports a GPS status code after
 * each accepted fix. Fixes from the "network" provider get Papago's correction and random shift
 * values added to their coordinates and report status 2. Fixes from any other provider are stored
 * unchanged, report loc_status and restart the window in which network fixes are ignored. Provider
 * callbacks forward status codes: 1 when enabled, 0 when disabled, and the given status on a
 * change.
 */
package com.pelnevan;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import com.pelnevan.M10General.Papago;

class GPSListener implements LocationListener {
	public void onLocationChanged(Location location) {
		PapagoJNI.GPS_TIMER = SystemClock.elapsedRealtime();
	    PapagoJNI.location = location;
	    if (PapagoJNI.location.getProvider().equalsIgnoreCase("network"))
	    {
		    // network fixes are only used when no GPS fix arrived in the last 7 seconds
		    if (PapagoJNI.using_wifi_timer == 0 ||
		    	System.nanoTime()/PapagoJNI.al_nano2milli-PapagoJNI.using_wifi_timer > 7000L)
		    {
			    // Degrees are scaled by one million into ints, so 25.033 degrees becomes 25033000
			    // before the offsets are added. Fields whose has* check fails keep the previous
			    // fix's values.
			    PapagoJNI.latitude = (int)(location.getLatitude() * 1E6) + Papago.m_nCorrectLon + Papago.m_nGPSRandomShift;
		  	    PapagoJNI.longitude = (int)(location.getLongitude() * 1E6) + Papago.m_nCorrectLat + Papago.m_nGPSRandomShift;
		    	PapagoJNI.utctime = location.getTime();
				if (location.hasBearing())
					PapagoJNI.angle = (int)location.getBearing();
				if (location.hasAltitude())
					PapagoJNI.altitude = (int)location.getAltitude();
				if (location.hasSpeed())
					PapagoJNI.speedkm = (int)(location.getSpeed()*3.6); // m/s to km/hr
				if (location.hasAccuracy())
					PapagoJNI.accuracy = (int)location.getAccuracy();
				PapagoJNI.loactionComeFrom3G_Wifi = true;
				PapagoJNI.UpdateGPSStatus(2);
		    }
	    }
	    else
	    {
	    	// Stamps this fix so that network fixes in the next 7000 units are ignored.
	    	PapagoJNI.using_wifi_timer = System.nanoTime()/PapagoJNI.al_nano2milli;
		    PapagoJNI.latitude = (int)(location.getLatitude() * 1E6);
		    PapagoJNI.longitude = (int)(location.getLongitude() * 1E6);
		    PapagoJNI.utctime = location.getTime();
			if (location.hasBearing())
				PapagoJNI.angle = (int)location.getBearing();
			if (location.hasAltitude())
				PapagoJNI.altitude = (int)location.getAltitude();
			if (location.hasSpeed())
				PapagoJNI.speedkm = (int)(location.getSpeed()*3.6); // m/s to km/hr
			if (location.hasAccuracy())
				PapagoJNI.accuracy = (int)location.getAccuracy();
			PapagoJNI.loactionComeFrom3G_Wifi = false;
			PapagoJNI.UpdateGPSStatus(PapagoJNI.loc_status);
	    }
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) { PapagoJNI.UpdateGPSStatus(status); }
	public void onProviderEnabled(String provider) { PapagoJNI.UpdateGPSStatus(1); }
	public void onProviderDisabled(String provider) { PapagoJNI.UpdateGPSStatus(0); }
}
