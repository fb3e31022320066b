/*
 * Robolectric tests of starting the navigation activity. Each test launches through PapagoHost,
 * then checks the engine log, screenshots, dialogs or static PapagoJNI fields. They cover a normal
 * start, lifecycle calls before the map is ready, an unsupported screen size, a destination passed
 * at launch or by geo link, and moving an old save file. PapagoJNI keeps static state across tests
 * in one JVM, so a test that needs a fresh start resets it first.
 */
package com.pelnevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.pelnevan.M10General.Papago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import tw.com.velrenia.io.AnyFileUtils;

@RunWith(RobolectricTestRunner.class)
public class PapagoStartTest extends PapagoHost {
	@Test
	public void startsOnTheMapThatTheEngineDraws() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// Polls until the pixel at 160,235 has the map's green, which shows the engine has drawn.
		waitFor(() -> screenshot(papago).getPixel(160, 235) == Color.rgb(200, 230, 200));
		assertTrue(engineLog().contains("jniInit " + naviFolder() + "/ R51_09Q204_ -> true"));
		// 320×470 is the size chosen for the test screen, matching the Organic/320x470 folder that
		// the unsupported-size test removes.
		assertEquals(320, PapagoJNI.width);
		assertEquals(470, PapagoJNI.height);
	}

	@Test
	public void pausesAndStopsBeforeTheMapIsReady() {
		deviceReady();
		// in one main-looper task, so the map server's answer is still pending
		Papago papago = onMain(() -> Robolectric.buildActivity(Papago.class, new Intent(Intent.ACTION_MAIN))
				.setup().pause().stop().restart().resume().get());
		// Waits for init to succeed after the activity was paused, stopped, restarted and resumed.
		// A further pause on the main thread must then not throw.
		waitFor(() -> PapagoJNI.init && engineLog().contains("-> true"));
		onMain(() -> papago.onPause());
	}

	@Test
	public void saysWhenNoMapSizeFitsTheScreen() throws Exception {
		// With only a 1024x768 size folder left, no map size fits the screen. init fails with code
		// 1 and the activity shows the message.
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
		// lat and lon are longs in millionths of a degree, so 25033900 is 25.0339°.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("name", "Harbour")
				.putExtra("lat", 25033900L).putExtra("lon", 121564500L);
		launch(intent);
		// The engine receives the name, then longitude before latitude.
		waitFor(() -> engineLog().contains("commandxPaPaGO 0 Harbour 121564500 25033900"));
		assertTrue(PapagoJNI.isRoute());
		assertEquals("Harbour", PapagoJNI.iPoiP2pGetDest().name);
	}

	@Test
	public void opensAGeoLinkAsTheNewDestination() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// geo:25.04,121.5 reaches the engine as 121500000 25040000 (×10^6, longitude first) with
		// its name. The second link has no name, so "Shared place" is used, and no destination may
		// ever be sent with a null name.
		onMain(() -> papago.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:25.04,121.5;name=Station"))));
		onMain(() -> papago.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:24.5,120.5?z=10"))));
		String log = engineLog();
		assertTrue(log.contains("iPoiP2pNewDestNative Station|(null)|(null) 121500000 25040000"));
		assertTrue(log.contains("iPoiP2pNewDestNative Shared place|(null)|(null) 120500000 24500000"));
		assertFalse(log.contains("NewDestNative null"));
	}

	/** The save file of an old version's folder moves to the new one; the old folder stays until it can. */
	@Test
	public void movesTheOldSaveFileOnlyWhereItCanBeCopied() throws Exception {
		// old is the save file in the old Navi folder and moved is its place in the new Save
		// folder, both under the static Papago.external_storage.
		File old = new File(Papago.external_storage, "Navi/PPGPOIX7.DAT");
		File moved = new File(Papago.external_storage, "NaviM10/Save/PPGPOIX7.DAT");
		old.getParentFile().mkdirs();
		Files.write(old.toPath(), new byte[] { 1, 2, 3 });
		try {
			launch(new Intent(Intent.ACTION_MAIN));
			assertTrue(old.isFile()); // no new Save folder to take it

			moved.getParentFile().mkdirs();
			// The second launch runs with the Save folder present. The file must arrive byte for
			// byte, and the whole old Navi folder must be gone.
			launch(new Intent(Intent.ACTION_MAIN));
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(moved.toPath()));
			assertFalse(old.getParentFile().exists());
		} finally {
			// Deletes the old Navi folder and the folder holding Save if they exist, so later
			// launches do not find them.
			for (File dir : new File[] { old.getParentFile(), moved.getParentFile().getParentFile() })
				if (dir.exists())
					AnyFileUtils.delete(dir);
		}
	}
}
