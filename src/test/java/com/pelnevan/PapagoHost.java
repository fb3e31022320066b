/*
 * Sets up what every Papago test shares. Before each test, card() resets the card and server
 * folders, keeps one server for the whole JVM and loads PapagoJNI. Tests then call launch and
 * steer the app through onMain, waitFor and the dialog helpers. The main looper runs on its own
 * thread, so onMain posts work there and blocks for the result, while waitFor polls from the test
 * thread. Checks read engineLog from the navigation folder, which card() deletes so each test's
 * log starts empty.
 */
package com.pelnevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelnevan.M10General.Papago;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;

import tw.com.velrenia.io.AnyFileUtils;
import vendor.VendorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run: the device (ID, card, GPS status, camera recorder), map data on
 * Robolectric's external storage, the vendor's server stand-in, launching Papago with its main
 * looper on a thread of its own, and a screenshot.
 * Every class that launches Papago extends this, so that all share one Robolectric configuration
 * (the engine library loads into one class loader per JVM).
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PapagoHost.GpsStatusLocationManager.class, PapagoHost.FailingMediaRecorder.class })
public abstract class PapagoHost {
	public static final String DEVICE_ID = "356938035643809";

	/**
	 * Accepts GpsStatus listeners at any SDK, as Android does for an app that targets R or older,
	 * and reports the satellites that a test sets.
	 */
	@Implements(LocationManager.class)
	public static class GpsStatusLocationManager extends ShadowLocationManager {
		/**
		 * addGpsStatusListener fills this list so that tests can fire the listeners themselves;
		 * nothing here removes from it.
		 */
		public final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
		/**
		 * Starts as an empty status, so getGpsStatus reports no satellites until a test sets one.
		 */
		public GnssStatus gnssStatus = new GnssStatus.Builder().build();

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.add(listener);
			return true;
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// Built anew from gnssStatus on each call, so a change to the field shows at the next
			// call.
			return GpsStatus.create(gnssStatus, 0);
		}
	}

	/** What the vendor's server stand-in serves; each test fills it. */
	public static final File SERVER_FOLDER = new File("target/vendor-server");
	private static VendorServer server;

	/** Each test starts from a card with map data that fits, and an empty server. */
	@Before
	public void card() throws Exception {
		for (File dir : new File[] { naviFolder(), SERVER_FOLDER })
			if (dir.exists())
				AnyFileUtils.delete(dir);
		SERVER_FOLDER.mkdirs();
		// The server is static and made once per JVM, then set as proxy again for every test.
		if (server == null)
			server = new VendorServer(SERVER_FOLDER);
		server.useAsProxy();
		// 320x470 matches Robolectric's screen, so the first-run download is skipped unless a test
		// removes this data.
		makeMapData("320x470");
		// PapagoJNI sizes its buffer from Papago.dsp and binds its timer to the main looper when it
		// loads, as it does after Papago.onCreate; load it so before a test touches its statics.
		onMain(() -> {
			((WindowManager) context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(Papago.dsp);
			return PapagoJNI.init;
		});
	}

	/** A camera recorder whose start fails while failStart is set, as a busy device's does. */
	@Implements(MediaRecorder.class)
	public static class FailingMediaRecorder extends ShadowMediaRecorder {
		/**
		 * Volatile because tests set it on their own thread while start() runs on the main
		 * looper's thread.
		 */
		public static volatile boolean failStart = false;

		@Implementation
		protected void start() {
			if (failStart)
				throw new IllegalStateException("start failed");
			super.start();
		}
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The card's navigation folder, where Papago's statics look for it. */
	public static File naviFolder() {
		return new File(Papago.external_storage, "NaviM8");
	}

	/** Map data that fits Robolectric's 320x470 screen, and the TTS data folder. */
	static void makeMapData(String size) {
		new File(naviFolder(), "Organic/" + size).mkdirs();
		new File(naviFolder(), "TTSEng").mkdirs();
	}

	static void deviceReady() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the card is in
	}

	/** Launches Papago and waits until its map screen (or a dialog instead) is up. */
	public static Papago launch(Intent intent) {
		deviceReady();
		// setup() takes the activity through create, start, resume and visible on the main thread;
		// the wait below covers work the activity posts after that.
		Papago papago = onMain(() -> Robolectric.buildActivity(Papago.class, intent).setup().get());
		waitFor(() -> onMain(() -> papago.findViewById(com.pelnevan.M10General.R.id.papago_pane) != null
				|| ShadowDialog.getLatestDialog() != null));
		return papago;
	}

	public static <T> T onMain(Callable<T> job) {
		FutureTask<T> task = new FutureTask<>(job);
		// In INSTRUMENTATION_TEST mode the main looper has its own thread, so the task runs there
		// while this thread waits. Calling onMain from the main thread itself would block the
		// looper until the 10 s timeout.
		new Handler(Looper.getMainLooper()).post(task);
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			// A timeout and an exception from the job both become an AssertionError. The job's own
			// exception arrives inside an ExecutionException, two causes down.
			throw new AssertionError(e);
		}
	}

	public static void onMain(Runnable job) {
		onMain(() -> {
			job.run();
			return null;
		});
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition runs on the test thread every 20 ms for up to 10 s, so conditions that
		// touch views wrap themselves in onMain.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the latest dialog shown, once one is up. */
	public static String dialogMessage() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return onMain(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	/** Waits until the latest dialog shown says message. */
	public static void waitForDialog(String message) {
		// The null check keeps dialogMessage's own wait out of the poll, and polling goes on until
		// the newest dialog carries this text.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && message.equals(dialogMessage()));
	}

	/** Clicks a button of the latest alert dialog. */
	public static void clickDialog(int which) {
		// The latest dialog must be an AlertDialog; any other kind fails the cast, which onMain
		// reports as an AssertionError.
		onMain(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick());
		onMain(() -> null); // the click reaches its listener through a message of its own
	}

	/** What reached the engine stand-in, a call a line. */
	public static String engineLog() {
		try {
			File log = new File(naviFolder(), "papago.log");
			// A missing log reads as empty, so contains checks keep failing until the engine
			// writes something.
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static Bitmap screenshot(Papago papago) {
		return onMain(() -> {
			View root = papago.getWindow().getDecorView();
			// The bitmap takes the decor view's current size, so the window must be laid out; a
			// zero width makes createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			return bitmap;
		});
	}

	public static void savePng(Bitmap bitmap, File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
