/*
 * A single test that prints rather than asserts. It prepares the card, launches the activity
 * through PapagoHost and, on the empty-card path, answers the first-run dialog and waits for the
 * map. It then reports what the window, dialogs, toasts and engine log show.
 */
package com.pelnevan;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.pelnevan.M10General.Papago;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (see README): launches Papago with map data on the card, saves the window as
 * target/screen.png and prints the dialogs and toasts shown and the engine's log. With
 * -Dcard=empty the card has no map data: the first run downloads it over Wi-Fi from the server
 * stand-in, then starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PapagoStart extends PapagoHost {
	@Test
	public void start() throws Exception {
		// Only the exact value "empty" selects the first-run path; any other value, or none,
		// launches with the map data in place.
		boolean empty = "empty".equals(System.getProperty("card"));
		if (empty) {
			// The card, map package and Wi-Fi state are set before launch so the activity meets
			// them on start and shows the first-run dialog.
			PapagoFirstRunTest.emptyCard(600000);
			PapagoFirstRunTest.mapPackage();
			PapagoFirstRunTest.wifi(true);
		}
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		if (empty) {
			System.out.println("== first run: " + dialogMessage() + " -> Wi-Fi");
			// The positive button chooses Wi-Fi. waitForTheMap returns once the downloaded map is
			// up, so the screenshot below shows the map and not the download.
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			PapagoFirstRunTest.waitForTheMap(papago);
		}
		// The fixed one-second pause gives the engine time to draw before the screenshot.
		Thread.sleep(1000);
		savePng(screenshot(papago), new File("target/screen.png"));
		System.out.println("== window saved as target/screen.png");
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog without the standard message view is printed by its toString instead.
			TextView message = d.findViewById(android.R.id.message);
			System.out.println("== dialog: " + (message == null ? d : message.getText()));
		}
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("== toasts: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
		System.out.println("== engine log:\n" + engineLog());
	}
}
