/*
 * Robolectric tests that call the engine's callbacks through PapagoJNI on a launched Papago
 * activity and check what the activity does. They cover the street view warning and intent, calls,
 * the SMS toast, vibration, orientation, the product and version strings, and the F calls with
 * their DEMO mark. Statics on Papago outlive each activity, so tests set or reset them themselves.
 */
package com.pelnevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Vibrator;

import com.pelnevan.M10General.Papago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PapagoDeviceTest extends PapagoHost {
	@Test
	public void streetViewWarnsTheFirstTimeThenOpens() {
		// Clearing this static makes the first OpenStreetView show its warning.
		ReflectionHelpers.setStaticField(Papago.class, "m_bIsDisplayStreetViewMessage", false);
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> PapagoJNI.OpenStreetView(121500000, 25250000));
		assertEquals("Street view uses the network. Open it?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Arguments are millionths of a degree with longitude first: 121500000 and 25250000 become
		// cbll=25.25,121.5, with latitude first.
		String uri = "google.streetview:cbll=25.25,121.5&cbp=1,180,,0,1.0";
		assertEquals(uri, shadowOf(papago).getNextStartedActivity().getDataString());
		// Once the warning is accepted, a second call starts the activity with no dialog.
		onMain(() -> PapagoJNI.OpenStreetView(121500000, 25250000));
		assertEquals(uri, shadowOf(papago).getNextStartedActivity().getDataString());
	}

	@Test
	public void callsSmsVibrationAndOrientationForTheEngine() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> PapagoJNI.MakeCall("0223456789"));
		Intent call = shadowOf(papago).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0223456789", call.getDataString());

		onMain(() -> PapagoJNI.SendSMS("0912345678", "On my way"));
		// The expected result is a toast naming the number and the text.
		assertEquals("SendSMS To:0912345678\nOn my way", ShadowToast.getTextOfLatestToast());

		onMain(() -> PapagoJNI.SimulateButtonVibrate());
		assertArrayEquals(new long[] { 1, 1, 40, 41 }, shadowOf((Vibrator) papago.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		// Engine codes: 1 asks for portrait, 0 for landscape and 7 for sensor.
		onMain(() -> PapagoJNI.SetScreenOrientation(1));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, papago.getRequestedOrientation());
		onMain(() -> PapagoJNI.SetScreenOrientation(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, papago.getRequestedOrientation());
		onMain(() -> PapagoJNI.SetScreenOrientation(7));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, papago.getRequestedOrientation());

		assertEquals("(null)", PapagoJNI.GetProductTag());
		assertTrue(PapagoJNI.AndroidAPKVersionString().startsWith("M8.5-General"));
	}

	/** The engine's F calls: only the right values unlock anything, and F4 shows DEMO on the map. */
	@Test
	public void theEnginesFCalls() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		int lon = Papago.m_nCorrectLon;
		assertEquals(1000, PapagoJNI.F2(1));
		assertEquals(4047, PapagoJNI.F2(lon - 1));
		assertEquals(1000, PapagoJNI.F3(1));
		assertEquals(4047, PapagoJNI.F5(0));
		assertEquals(1193, PapagoJNI.F6(1));
		// After F6 the demo timeout static is expected to hold 1.
		assertEquals(1, (int) ReflectionHelpers.getStaticField(Papago.class, "m_nDemoTimeOUT"));
		int sum = PapagoJNI.F4();
		// The finally clears m_nDemoMode even when an assertion fails, so later tests don't start
		// in demo mode.
		try {
			assertEquals(4047 + 12890000, sum);
			int shift = PapagoJNI.F1(sum);
			assertEquals(Papago.m_nGPSRandomShift, shift);
			// Retries until a red pixel appears on row 170 between x 74 and 239.
			waitFor(() -> {
				Bitmap screen = screenshot(papago);
				for (int x = 74; x < 240; x++) // "DEMO" in red at the middle of the map
					if (screen.getPixel(x, 170) == Color.RED)
						return true;
				return false;
			});
		} finally {
			Papago.m_nDemoMode = 0; // a static that outlives the activity
		}
	}
}
