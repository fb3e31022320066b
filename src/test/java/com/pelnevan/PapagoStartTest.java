package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.pelnevan.M10General.Papago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PapagoStartTest extends PapagoHost {
	@Test
	public void startsOnTheMapThatTheEngineDraws() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		waitFor(() -> screenshot(papago).getPixel(160, 235) == Color.rgb(200, 230, 200));
		assertTrue(engineLog().contains("jniInit " + naviFolder() + "/ R51_09Q204_ -> true"));
		assertEquals(320, PapagoJNI.width);
		assertEquals(470, PapagoJNI.height);
	}

	@Test
	public void saysWhenNoMapSizeFitsTheScreen() throws Exception {
		new File(naviFolder(), "Organic/320x470").delete();
		new File(naviFolder(), "Organic/1024x768").mkdirs();
		PapagoJNI.width = 0; // both left over from an earlier launch in this JVM
		PapagoJNI.init = false;
		launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("This screen resolution is not supported.", dialogMessage());
		assertTrue(engineLog().contains("-> false"));
		assertTrue(engineLog().contains("getJniInitFailCode -> 1"));
	}

	@Test
	public void navigatesToTheDestinationGivenAtLaunch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("name", "Harbour")
				.putExtra("lat", 25033900L).putExtra("lon", 121564500L);
		launch(intent);
		waitFor(() -> engineLog().contains("commandxPaPaGO 0 Harbour 121564500 25033900"));
		assertTrue(PapagoJNI.isRoute());
		assertEquals("Harbour", PapagoJNI.iPoiP2pGetDest().name);
	}

	@Test
	public void opensAGeoLinkAsTheNewDestination() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> papago.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:25.04,121.5;name=Station"))));
		onMain(() -> papago.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:24.5,120.5?z=10"))));
		String log = engineLog();
		assertTrue(log.contains("iPoiP2pNewDestNative Station|(null)|(null) 121500000 25040000"));
		assertTrue(log.contains("iPoiP2pNewDestNative Shared place|(null)|(null) 120500000 24500000"));
		assertFalse(log.contains("NewDestNative null"));
	}
}
