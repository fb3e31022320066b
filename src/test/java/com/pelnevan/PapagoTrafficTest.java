/*
 * Robolectric tests of the traffic features reached through PapagoJNI. They cover the data-charge
 * warnings that open TMC and CCTV, and downloading the TMC file from SERVER_FOLDER with its
 * success, failure and stop callbacks. They also cover showing a CCTV stream in a box on the map.
 * Server files are written into SERVER_FOLDER before the call that fetches them. Results are read
 * from the engine log, dialogs and screenshots. The CCTV tests serve solid-colour JPEG frames and
 * read back the colour at the middle of the box.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelnevan.M10General.Papago;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PapagoTrafficTest extends PapagoHost {
	@Test
	public void warningsOpenTmcAndCctvInTheEngine() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Each warning is raised on the main thread and accepted with the positive button. Only
		// then does the engine log OpenTMC, then OpenCCTV, in that order.
		onMain(() -> PapagoJNI.SetTMCWarring());
		assertEquals("This uses the network and may cost data charges. Go on?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		onMain(() -> PapagoJNI.SetCCTVWarring());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(engineLog().contains("OpenTMC\nOpenCCTV\n"));
	}

	@Test
	public void downloadsTheTmcFileAndReportsItsSize() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		// 40000 zero bytes with a 7 at the end, so the saved copy's last byte proves the whole
		// file arrived.
		byte[] tmc = new byte[40000];
		tmc[39999] = 7;
		Files.write(new File(SERVER_FOLDER, "PRS_MTMC8A.bin").toPath(), tmc);
		File dir = new File(naviFolder(), "TMC");
		dir.mkdirs();
		PapagoJNI.StartDownloadTMCFile(dir.getPath(), "tmc.bin"); // on the engine's thread
		// On success the callback gets the byte count, 40000.
		assertTrue(engineLog().contains("cbDownloadTMCFileHandler 40000\n"));
		assertEquals(7, Files.readAllBytes(new File(dir, "tmc.bin").toPath())[39999]);
	}

	@Test
	public void reportsAFailedTmcDownloadOnOk() {
		launch(new Intent(Intent.ACTION_MAIN));
		File dir = new File(naviFolder(), "TMC");
		dir.mkdirs();
		// With no file on the server the download fails with -10. The log checks on either side of
		// the click prove the callback waits until OK is pressed.
		onMain(() -> PapagoJNI.StartDownloadTMCFile(dir.getPath(), "tmc.bin")); // nothing on the server
		assertEquals("Traffic file download failed: -10", dialogMessage());
		assertFalse(engineLog().contains("cbDownloadTMCFileHandler"));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(engineLog().contains("cbDownloadTMCFileHandler -10\n"));
	}

	@Test
	public void stopsARunningTmcDownload() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		// 2000000 bytes, large enough that the stop arrives while the download is still running.
		Files.write(new File(SERVER_FOLDER, "PRS_MTMC8A.bin").toPath(), new byte[2000000]);
		File dir = new File(naviFolder(), "TMC");
		dir.mkdirs();
		File saved = new File(dir, "tmc.bin");
		// The download runs on its own thread so the test can call StopDownloadTMCFile once the
		// first bytes land. The stopped download reports -10 like a failure and leaves a shorter
		// file.
		Thread engine = new Thread(() -> PapagoJNI.StartDownloadTMCFile(dir.getPath(), "tmc.bin"));
		engine.start();
		waitFor(() -> saved.length() > 0);
		PapagoJNI.StopDownloadTMCFile();
		engine.join(10000);
		assertTrue(engineLog().contains("cbDownloadTMCFileHandler -10\n"));
		assertTrue(saved.length() < 2000000);
	}

	/**
	 * Writes a 64x48 JPEG of one colour into SERVER_FOLDER/cctv. Quality 95 keeps the colour close
	 * enough for boxColour's thresholds.
	 */
	private static void frame(String name, int color) throws Exception {
		new File(SERVER_FOLDER, "cctv").mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(SERVER_FOLDER, "cctv/" + name))) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** The colour at the middle of the CCTV box (20,30 100x80): red, blue or the map's green. */
	private static char boxColour(Papago papago) {
		// The thresholds allow for JPEG drift: red above 180 with green below 80 counts as red,
		// and likewise blue. Only the exact map green counts as 'm'; anything else is '?'.
		int c = screenshot(papago).getPixel(70, 70);
		return Color.red(c) > 180 && Color.green(c) < 80 ? 'r' : Color.blue(c) > 180 && Color.green(c) < 80 ? 'b'
				: c == Color.rgb(200, 230, 200) ? 'm' : '?';
	}

	@Test
	public void showsTheCctvStreamInItsBox() throws Exception {
		frame("a.jpg", Color.RED);
		frame("b.jpg", Color.BLUE);
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> {
			// The box is set to 20,30 and 100x80, so pixel 70,70 is its middle.
			PapagoJNI.SetCCTVPos(20, 30);
			PapagoJNI.SetCCTVScreen(100, 80);
		});
		// OpenCCTV returns true once the camera answers. Seeing red and then blue shows that
		// frames keep replacing each other.
		assertTrue(onMain(() -> PapagoJNI.OpenCCTV("http://cctv.vendor.example/cam?id=3")));
		waitFor(() -> boxColour(papago) == 'r');
		waitFor(() -> boxColour(papago) == 'b'); // frame after frame

		// After the switch to mode 0, one draw is taken and 300 ms allowed so the kept frame is on
		// screen. Two samples 500 ms apart must then match.
		onMain(() -> PapagoJNI.SetCCTVMode(0));
		boxColour(papago); // the one frame read after the switch shows at a later draw
		Thread.sleep(300);
		char kept = boxColour(papago);
		Thread.sleep(500);
		assertEquals(kept, boxColour(papago)); // single-frame mode keeps its frame

		// Closing removes the box until the map's green shows through. OpenCurrentCCTV must reopen
		// the last camera, and it is closed again so no stream outlives the test.
		onMain(() -> PapagoJNI.CloseCCTV());
		waitFor(() -> boxColour(papago) == 'm');
		assertTrue(onMain(() -> PapagoJNI.OpenCurrentCCTV()));
		onMain(() -> PapagoJNI.CloseCCTV());
	}

	/** A camera that sends one frame and then nothing does not hold up the screen. */
	@Test
	public void aStalledCameraDoesNotHoldTheScreen() throws Exception {
		frame("a.jpg", Color.RED);
		byte[] jpeg = Files.readAllBytes(new File(SERVER_FOLDER, "cctv/a.jpg").toPath());
		// Keeps the camera's response open after its one frame, for up to 10 s, until the finally
		// block releases it.
		CountDownLatch end = new CountDownLatch(1);
		HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		camera.createContext("/", ex -> {
			// A length of 0 makes HttpServer send a chunked body with no set end, so the client
			// sees an open stream.
			ex.sendResponseHeaders(200, 0);
			// A part header carrying the JPEG's length, then the JPEG, flushed so the frame
			// arrives while the stream stays open.
			ex.getResponseBody().write(("--frame\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes("US-ASCII"));
			ex.getResponseBody().write(jpeg);
			ex.getResponseBody().flush();
			try {
				end.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.close();
		});
		camera.start();
		try {
			Papago papago = launch(new Intent(Intent.ACTION_MAIN));
			onMain(() -> PapagoJNI.SetCCTVScreen(100, 80));
			assertTrue(onMain(() -> PapagoJNI.OpenCCTV("http://127.0.0.1:" + camera.getAddress().getPort() + "/cam")));
			waitFor(() -> boxColour(papago) == 'r');
			// Once the single frame is shown, a screenshot must take under 2 s (2000000000 ns)
			// while the camera sends nothing more.
			long start = System.nanoTime();
			boxColour(papago);
			assertTrue(System.nanoTime() - start < 2000000000L);
		} finally {
			// Releasing the latch first lets the handler close its exchange before CloseCCTV and
			// the server stop.
			end.countDown();
			onMain(() -> PapagoJNI.CloseCCTV());
			camera.stop(0);
		}
	}

	@Test
	public void aCameraThatCannotBeReachedIsRefused() {
		launch(new Intent(Intent.ACTION_MAIN));
		assertFalse(onMain(() -> PapagoJNI.OpenCCTV("http://cctv.vendor.example/cam?id=404"))); // no frames served
	}
}
