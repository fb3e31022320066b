/*
 * Checks that location fixes, satellite status, the GPS-off prompt, the demo limit and battery
 * broadcasts reach Papago's engine, read back through engineLog. A fix is either handed straight
 * to PapagoJNI.gpsListener on the main thread or sent through the shadowed LocationManager as a
 * device would send it. Satellites go through PapagoHost's GpsStatusLocationManager, whose
 * recorded listener the test calls itself.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.pelnevan.M10General.Papago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PapagoGpsTest extends PapagoHost {
	/**
	 * Every fix has the same place and motion; only the provider and time vary. The engine log
	 * expects latitude 25.5 as 25500000 and a speed of 10 m/s as 36, that is, times 3.6.
	 */
	private static Location fix(String provider, long time) {
		Location l = new Location(provider);
		l.setLatitude(25.5);
		l.setLongitude(121.25);
		l.setAltitude(12);
		l.setSpeed(10);
		l.setAccuracy(5);
		l.setBearing(90);
		l.setTime(time);
		return l;
	}

	private static void send(Location l) {
		// Hands the fix straight to the listener that PapagoJNI keeps, on the main thread.
		onMain(() -> PapagoJNI.gpsListener.onLocationChanged(l));
	}

	@Test
	public void fixesAndSatellitesReachTheEngine() {
		launch(new Intent(Intent.ACTION_MAIN));
		PapagoJNI.using_wifi_timer = 0; // no GPS fix yet in this JVM
		int shift = Papago.m_nGPSRandomShift;
		send(fix(LocationManager.NETWORK_PROVIDER, 1000));
		// The network fix is expected with Papago.m_nCorrectLon plus the shift added to latitude,
		// and m_nCorrectLat plus the shift added to longitude.
		assertTrue(engineLog().contains("updateLocationInfo 65 lat=" + (25500000 + Papago.m_nCorrectLon + shift)
				+ " lon=" + (121250000 + Papago.m_nCorrectLat + shift) + " alt=12 speed=36 acc=5 angle=90"));
		// a GPS fix through the location manager, as the device delivers it
		shadowOf(PapagoJNI.locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 2000));
		// The GPS fix is expected in the log with no correction or shift added.
		waitFor(() -> engineLog().contains("lat=25500000 lon=121250000 alt=12 speed=36 acc=5 angle=90"));

		GnssStatus.Builder sky = new GnssStatus.Builder();
		// Adds four GPS satellites with signal 31 to 34, elevation 45 and azimuth 90, and only
		// svid 1 to 3 marked as used in the fix; the log must show exactly those three rows, with
		// 31 to 33.
		for (int svid = 1; svid <= 4; svid++)
			sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30 + svid, 45, 90, true, true, svid < 4, false, 0, false, 0);
		((GpsStatusLocationManager) shadowOf(PapagoJNI.locationManager)).gnssStatus = sky.build();
		// getGpsStatus builds its answer from the gnssStatus just set, and because the shadow only
		// records listeners, calling the first one here takes the place of the platform's status
		// event.
		onMain(() -> ((GpsStatusLocationManager) shadowOf(PapagoJNI.locationManager)).gpsListeners.get(0)
				.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS));
		assertTrue(engineLog().contains("updateGpsSatellite 0 0 0 0 0 0\nupdateGpsSatellite 1 1 1 45 90 31\n"
				+ "updateGpsSatellite 1 1 2 45 90 32\nupdateGpsSatellite 1 1 3 45 90 33\nupdateGpsSatellite 2 0 0 0 0 0\n"
				+ "updateLocationInfo 65"));

		// no fix for over 3 s: the timer drops the status to 1
		int before = engineLog().length();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
		// Only log written after before was taken is searched, so earlier updateLocationInfo lines
		// cannot satisfy the wait.
		waitFor(() -> engineLog().substring(before).contains("updateLocationInfo 86"));
	}

	@Test
	public void promptsForTheLocationSettingsWhenGpsIsOff() {
		ShadowLocationManager location = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		try {
			Papago papago = launch(new Intent(Intent.ACTION_MAIN));
			assertEquals("GPS is off. Open the location settings?", dialogMessage());
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(papago).getNextStartedActivity().getAction());
		} finally {
			// The provider is enabled again in finally, so a failed assertion still leaves GPS on
			// for later tests.
			location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		}
	}

	/** The trial check: after 30 minutes of GPS time the demo ends. */
	@Test
	public void endsTheDemoAfterThirtyMinutesOfFixes() {
		launch(new Intent(Intent.ACTION_MAIN));
		// These private statics keep values from earlier launches in the same JVM, so they are set
		// before any fix arrives.
		ReflectionHelpers.setStaticField(Papago.class, "m_IsGetFirstUTCTime", false);
		ReflectionHelpers.setStaticField(Papago.class, "checktime", 0);
		ReflectionHelpers.setStaticField(Papago.class, "m_nDemoTimeOUT", 1);
		PapagoJNI.using_wifi_timer = 0;
		// Fixes every minute from 0 to 10 minutes stay inside the 30 minutes, so no dialog may
		// appear.
		for (int i = 0; i <= 10; i++)
			send(fix(LocationManager.NETWORK_PROVIDER, i * 60000L));
		assertNull(ShadowDialog.getLatestDialog());
		// A fix at 31 minutes, 1860000 ms, is past the limit and must end the demo.
		send(fix(LocationManager.NETWORK_PROVIDER, 31 * 60000L));
		assertEquals("The demo time is over.", dialogMessage());
	}

	private static long batteryReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)).count();
	}

	@Test
	public void batteryLevelsAndChargingReachTheEngine() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// the receiver goes at each pause and comes back at each resume
		for (int i = 0; i < 2; i++) {
			onMain(() -> papago.onPause());
			onMain(() -> papago.onResume());
		}
		// Two full pause/resume cycles leave exactly one receiver, so a resume does not register a
		// second.
		assertEquals(1, batteryReceivers());
		onMain(() -> papago.onPause());
		assertEquals(0, batteryReceivers());
		// Resumes again so that a receiver is there to hear the broadcasts below.
		onMain(() -> papago.onResume());
		int[][] cases = { // level, health, plugged -> type
				{ 10, BatteryManager.BATTERY_HEALTH_GOOD, 0, 0 }, { 30, BatteryManager.BATTERY_HEALTH_GOOD, 0, 1 },
				{ 80, BatteryManager.BATTERY_HEALTH_GOOD, 0, 2 }, { 80, BatteryManager.BATTERY_HEALTH_GOOD, BatteryManager.BATTERY_PLUGGED_USB, 3 },
				{ 10, BatteryManager.BATTERY_HEALTH_OVERHEAT, 0, 4 } };
		StringBuilder expected = new StringBuilder();
		for (int[] c : cases) {
			onMain(() -> context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, c[0]).putExtra(BatteryManager.EXTRA_HEALTH, c[1])
					.putExtra(BatteryManager.EXTRA_PLUGGED, c[2])));
			// The expected lines are built in broadcast order, and contains needs the whole
			// sequence, so the engine must log the five updates in this order.
			expected.append("updateBatteryStatus ").append(c[3]).append('\n');
		}
		waitFor(() -> engineLog().contains(expected));
	}
}
