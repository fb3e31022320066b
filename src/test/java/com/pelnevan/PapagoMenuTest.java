/*
 * Covers Papago's options menu and the clipboard flow. Menu item 101 reads the clipboard, finishes
 * Papago and starts FuncList, whose first row sends a phone or address search to the engine and
 * starts Papago again. Registration is switched with PapagoJNI.isRegister and notRegister before
 * launching. The menu is prepared again each time it is checked, so its enabled flags are current.
 * Tests that change statics or the SecurityManager restore them in finally.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.Menu;
import android.widget.ListAdapter;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import tw.com.velrenia.nativeui.FuncList;

@RunWith(RobolectricTestRunner.class)
public class PapagoMenuTest extends PapagoHost {
	private static void clipboard(String text) {
		// Uses the older android.text ClipboardManager and sets it on the main thread.
		onMain(() -> ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).setText(text));
	}

	private static Papago registeredWithClipboard(String text) {
		// Registration is set before launch; the share test shows that isRegister enables the
		// registered-only menu items.
		PapagoJNI.isRegister();
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		clipboard(text);
		return papago;
	}

	/** Taps row 0 of the list that the clipboard item opened. */
	private static FuncList tapFirstRow(Papago papago) {
		// Takes the intent that Papago started and builds FuncList from it, so its extras reach
		// the list.
		Intent next = shadowOf(papago).getNextStartedActivity();
		assertEquals(FuncList.class.getName(), next.getComponent().getClassName());
		return onMain(() -> {
			FuncList list = Robolectric.buildActivity(FuncList.class, next).setup().get();
			ListAdapter adapter = list.getListAdapter();
			// The adapter makes row 0's view, and the click goes to that view's title.
			adapter.getView(0, null, list.getListView()).findViewById(R.id.title).performClick();
			return list;
		});
	}

	@Test
	public void navigatesFromTheClipboardBySearchingAPhone() {
		Papago papago = registeredWithClipboard("Call (02)2345-6789 today");
		onMain(() -> shadowOf(papago).clickMenuItem(101));
		assertTrue(papago.isFinishing());
		FuncList list = tapFirstRow(papago);
		// The phone number reaches the engine as digits only: (02)2345-6789 becomes 0223456789.
		assertTrue(engineLog().contains("iPoiP2pSearchTel 0223456789"));
		assertTrue(list.isFinishing());
		// After sending the search, FuncList finishes and starts Papago again.
		assertEquals(Papago.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksWhetherAnAddressIsARoadOrAPlace() {
		// Each pass launches afresh and answers the road-or-place dialog one way: positive leads
		// to the address search and negative to the place search.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Papago papago = registeredWithClipboard("go to EF路2段9號 now");
			onMain(() -> shadowOf(papago).clickMenuItem(101));
			tapFirstRow(papago);
			clickDialog(which);
		}
		String log = engineLog();
		// The address search gets the text between the surrounding words, prefixed with || and
		// with its section digit rewritten; the place search gets the text as found.
		assertTrue(log.contains("iPoiP2pSearchAddressNative ||EF路二段9號"));
		assertTrue(log.contains("iPoiP2pSearchPoi EF路2段9號"));
		// without a road mark the text before the section digit stays
		PapagoJNI.iPoiP2pSearchAddress("EF2段9號");
		assertTrue(engineLog().contains("iPoiP2pSearchAddressNative ||EF二段9號\n"));
	}

	@Test
	public void ignoresAnEmptyOrShortClipboard() {
		Papago papago = registeredWithClipboard("abc");
		onMain(() -> shadowOf(papago).clickMenuItem(101));
		clipboard("");
		onMain(() -> shadowOf(papago).clickMenuItem(101));
		// Neither the three-character text nor the empty one starts an activity.
		assertNull(shadowOf(papago).getNextStartedActivity());
		assertFalse(papago.isFinishing());
	}

	@Test
	public void offersTheClipboardAtTheFirstResumeAndFromTheNotification() {
		// The static may keep a value from an earlier launch in the same JVM, so it is set to true
		// before this launch.
		ReflectionHelpers.setStaticField(Papago.class, "g_isFirstTimeRunPapago", true);
		PapagoJNI.isRegister();
		clipboard("Call 0223456789");
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("The clipboard holds text. Navigate to it?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(FuncList.class.getName(), shadowOf(papago).getNextStartedActivity().getComponent().getClassName());

		// and again when the "still running" notification is tapped
		Papago again = launch(new Intent(Intent.ACTION_MAIN));
		// This is the action that the still-running notification carries.
		onMain(() -> again.onNewIntent(new Intent("tw.com.velrenia.papago.action.FROM_NOTIFICATION")));
		assertEquals("The clipboard holds text. Navigate to it?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(FuncList.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	private static Menu menu(Papago papago) {
		return onMain(() -> {
			// A new RoboMenu is made on each call, so the flags read are the ones
			// onPrepareOptionsMenu sets now.
			RoboMenu menu = new RoboMenu(papago);
			papago.onPrepareOptionsMenu(menu);
			return menu;
		});
	}

	@Test
	public void sharesTheDestinationByMailAndSmsOnceRegistered() {
		PapagoJNI.notRegister();
		Papago papago = launch(new Intent(Intent.ACTION_MAIN).putExtra("name", "Harbour")
				.putExtra("lat", 25033900L).putExtra("lon", 121564500L));
		// Waits for commandxPaPaGO in the log so the menu is checked only after the launch extras
		// are handled.
		waitFor(() -> engineLog().contains("commandxPaPaGO"));
		assertFalse(menu(papago).findItem(102).isEnabled());
		assertFalse(menu(papago).findItem(101).isEnabled());

		PapagoJNI.isRegister();
		assertTrue(menu(papago).findItem(102).isEnabled());
		assertTrue(menu(papago).findItem(103).isEnabled());
		onMain(() -> shadowOf(papago).clickMenuItem(102));
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
		Intent mail = shadowOf(papago).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Destination : Harbour", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// lat 25033900 and lon 121564500 appear in degrees to six places: 25.033900 and
		// 121.564500.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith("geo:25.033900,121.564500?q=Harbour"));
		onMain(() -> shadowOf(papago).clickMenuItem(103));
		Intent sms = shadowOf(papago).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Harbour : geo:25.033900,121.564500?q=Harbour (open with a navigator)", sms.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void flipsTheScreenAndTogglesAudioRecordingOnTheMD7076() {
		ShadowBuild.setModel("MD7076");
		try {
			Papago papago = launch(new Intent(Intent.ACTION_MAIN));
			// Read first, so the test holds whichever way earlier tests left the static.
			boolean upside = Papago.bImageUpside;
			onMain(() -> shadowOf(papago).clickMenuItem(201));
			assertEquals(!upside, Papago.bImageUpside);
			// The saved value is read with the old value as its default, so a missing key fails
			// the check.
			assertEquals(!upside, papago.getSharedPreferences("ShowSamsungAutoVib", Context.MODE_PRIVATE).getBoolean("strImageUpside", upside));

			assertEquals("錄音關閉", menu(papago).findItem(105).getTitle());
			onMain(() -> shadowOf(papago).clickMenuItem(105));
			assertFalse(Papago.bRecAudio);
			assertEquals("錄音開啟", menu(papago).findItem(105).getTitle());
			// Read with true as the default, so only a stored false passes.
			assertFalse(papago.getSharedPreferences(Papago._Preferences_Ergotech_, Context.MODE_PRIVATE).getBoolean(Papago._Key_Ergotech_RecAudio_, true));
		} finally {
			Papago.bErgotech = false; // statics that outlive the activity
			ReflectionHelpers.setStaticField(Papago.class, "iVideoCountLimit", 8);
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void quitEndsTheProcess() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		SecurityManager before = System.getSecurityManager();
		// Allows every permission but throws on exit, so System.exit reaches the test as an
		// exception.
		System.setSecurityManager(new SecurityManager() { // catches the exit instead of leaving the JVM
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			onMain(() -> shadowOf(papago).clickMenuItem(104));
			// Reached only if item 104 returns without exiting; an IllegalStateException is not
			// caught below, so the test fails.
			throw new IllegalStateException("quit did not exit");
		} catch (AssertionError e) {
			// onMain wraps the ExecutionException, which wraps the SecurityException from
			// checkExit, so the exit status sits two causes down.
			assertEquals("exit 0", e.getCause().getCause().getMessage());
		} finally {
			System.setSecurityManager(before);
		}
	}
}
