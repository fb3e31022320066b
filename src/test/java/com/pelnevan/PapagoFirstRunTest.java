/*
 * Runs Papago's first-run map download from end to end. Each test empties the card, puts a zip in
 * the server folder and sets Wi-Fi, SIM and free space through Robolectric shadows. It then
 * launches Papago and answers the dialogs in the order the app raises them. waitForTheMap decides
 * success. wifi() only changes what ConnectivityManager reports, so a test that cuts the network
 * mid-download must use wifiBroadcast, which also tells the running app.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tw.com.velrenia.io.AnyFileUtils;
import tw.com.velrenia.papago.PapagoLifeDbOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class PapagoFirstRunTest extends PapagoHost {
	/**
	 * Compared whole with assertEquals, so it must match the app's first-run prompt character for
	 * character.
	 */
	static final String DOWNLOAD = "No map data was found. Download it now over which network?";

	/** No map data on the card, which has the given free space. */
	static void emptyCard(int freeBlocks) throws Exception {
		// Removes the folder that card() has just filled, so the app finds no map data;
		// registerStats then reports 600000 blocks in total, with freeBlocks both free and
		// available.
		AnyFileUtils.delete(naviFolder());
		ShadowStatFs.registerStats(Papago.external_storage, 600000, freeBlocks, freeBlocks);
	}

	/** The map package on the server: a size that fits the screen, the TTS data, 150 KB of map. */
	static File mapPackage() throws Exception {
		return mapPackage(150000);
	}

	/**
	 * Random bytes from a fixed seed give the same package on every run and barely shrink when
	 * deflated, so the zip's length tracks mapBytes.
	 */
	static File mapPackage(int mapBytes) throws Exception {
		File zip = new File(SERVER_FOLDER, "map.zip");
		byte[] map = new byte[mapBytes];
		new Random(1).nextBytes(map);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// This is a bare directory entry for the 320x470 size that makeMapData also uses, so
			// the extracted data fits Robolectric's screen.
			out.putNextEntry(new ZipEntry("Organic/320x470/"));
			out.putNextEntry(new ZipEntry("TTSEng/voice.dat"));
			out.write(new byte[10]);
			out.putNextEntry(new ZipEntry("Maps/map.dat"));
			out.write(map);
		}
		return zip;
	}

	static void wifi(boolean connected) {
		// No broadcast is sent here, so a download that is already running learns of the change
		// only when it asks ConnectivityManager again.
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
						: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	static String latestProgressMessage() {
		return onMain(() -> {
			// Walks the shown dialogs from newest to oldest, so the first ProgressDialog found is
			// the latest one, and returns null if none was shown.
			for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
				Dialog d = ShadowDialog.getShownDialogs().get(i);
				if (d instanceof ProgressDialog)
					return ((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString();
			}
			return null;
		});
	}

	static void waitForTheMap(Papago papago) {
		// The && short-circuits, so the view lookup on the main thread and the log read run only
		// once PapagoJNI.init is set.
		waitFor(() -> PapagoJNI.init && onMain(() -> papago.findViewById(R.id.papago_pane) != null)
				&& engineLog().contains("-> true"));
	}

	@Test
	public void downloadsTheMapOnTheFirstRunAndStarts() throws Exception {
		emptyCard(600000);
		File zip = mapPackage();
		wifi(true);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("466920123456789");
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(DOWNLOAD, dialogMessage());
		assertEquals(View.VISIBLE, (int) onMain(() -> ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility())); // Wi-Fi + mobile, with a SIM
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForTheMap(papago);
		// The last progress dialog shown is the extraction one, so extraction came after the
		// download.
		assertTrue(latestProgressMessage().endsWith("Extracting"));
		// Finds the progress dialog whose maximum equals the zip's length and requires it to have
		// counted every byte.
		assertTrue(onMain(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && ((ProgressDialog) d).getMax() == zip.length())
					return ((ProgressDialog) d).getProgress() == zip.length();
			return false;
		}));
		assertTrue(new File(naviFolder(), "Maps/map.dat").isFile());
		assertTrue(new File(naviFolder(), "TTSEng/voice.dat").isFile());
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
				&& "Waiting for a network connection...".equals(((android.widget.TextView) d.findViewById(android.R.id.message)).getText().toString())));
	}

	@Test
	public void waitsForAnAllowedNetworkAndContinues() throws Exception {
		emptyCard(600000);
		mapPackage();
		wifi(false);
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(DOWNLOAD, dialogMessage());
		assertEquals(View.GONE, (int) onMain(() -> ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility())); // Wi-Fi only, without a SIM
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// With Wi-Fi down the download does not start; pressing the positive button after Wi-Fi
		// comes up retries from this dialog.
		waitForDialog("An allowed network connection is needed.");
		wifi(true);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForTheMap(papago);
	}

	@Test
	public void waitsForSpaceAndContinues() throws Exception {
		emptyCard(600000);
		File zip = mapPackage();
		wifi(true);
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// Free space drops to 10 blocks after launch but before the download is chosen, so the
		// space check is what fails.
		ShadowStatFs.registerStats(Papago.external_storage, 600000, 10, 10);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The need is the zip plus its unpacked entries: 150000 bytes of map and 10 of voice data
		// make 150010, formatted as the app formats sizes.
		String needed = Papago.readableFileSize(zip.length() + 150010);
		waitForDialog("Not enough free space: " + needed + " are needed.");
		ShadowStatFs.registerStats(Papago.external_storage, 600000, 600000, 600000);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForTheMap(papago);
	}

	@Test
	public void showsTheErrorWhenTheServerRefuses() throws Exception {
		emptyCard(600000); // and no package on the server
		wifi(true);
		launch(new Intent(Intent.ACTION_MAIN));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("The map download failed.");
	}

	@Test
	public void downloadsARecordedMapAgainFromTheStartWhenItsFilesAreGone() throws Exception {
		emptyCard(600000);
		mapPackage();
		wifi(true);
		// A recorded map version makes the app treat the missing files as a lost map and show the
		// re-download prompt first.
		ContentValues version = new ContentValues();
		version.put("version", "1");
		try (SQLiteDatabase db = new PapagoLifeDbOpenHelper(context()).getWritableDatabase()) {
			db.insert("map_version", null, version);
		}
		naviFolder().mkdirs();
		byte[] stale = new byte[100000];
		new Random(2).nextBytes(stale);
		Files.write(new File(naviFolder(), "map.zip").toPath(), stale); // a partial download that no longer fits
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("The map data is missing. Download it again?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// If the download resumed after the 100000 stale random bytes, they would sit where the
		// zip's start belongs, so reaching the map shows it began again.
		assertEquals(DOWNLOAD, dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitForTheMap(papago);
	}

	private static void wifiBroadcast(boolean connected) {
		wifi(connected);
		// Reads back the info that wifi() just set and sends it as the broadcast's extra, so a
		// receiver sees what ConnectivityManager reports.
		NetworkInfo info = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		onMain(() -> context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, info)));
	}

	@Test
	public void pausesWhenWifiGoesAndResumesWhenItIsBack() throws Exception {
		emptyCard(600000);
		mapPackage(3000000); // about two seconds at the server's pace
		wifi(true);
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		File partial = new File(naviFolder(), "map.zip");
		// Waits until more than 100000 bytes have arrived, so the pause lands in the middle of the
		// download.
		waitFor(() -> partial.length() > 100000);
		wifiBroadcast(false);
		waitForDialog("An allowed network connection is needed.");
		// Once the pause dialog is up, the partial file must not grow during the 300 ms sleep.
		long paused = partial.length();
		Thread.sleep(300);
		assertEquals(paused, partial.length());
		wifiBroadcast(true);
		waitForTheMap(papago);
		// An extracted map.dat of exactly 3000000 bytes shows that the zip resumed after the pause
		// was whole.
		assertTrue(new File(naviFolder(), "Maps/map.dat").length() == 3000000);
	}
}
