/*
 * Feeds touches, keys, pauses and engine-driven input through Papago, then checks the engine log
 * and the screen. Engine requests are made by calling PapagoJNI's static methods on the main
 * thread. Answers come back as cbEditInput and cbSysDialog lines in engineLog.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PapagoInputTest extends PapagoHost {
	private static void touch(Papago papago, int action, float x, float y) {
		// Down time and event time are 0 and there is no meta state; the event goes straight to
		// onTouchEvent rather than through the view tree.
		onMain(() -> papago.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
	}

	@Test
	public void touchesReachTheEngineAndItsMarkerIsDrawn() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		touch(papago, MotionEvent.ACTION_DOWN, 100, 200);
		touch(papago, MotionEvent.ACTION_MOVE, 110, 210);
		touch(papago, MotionEvent.ACTION_UP, 120, 220);
		String log = engineLog();
		// The first number is the MotionEvent action (ACTION_DOWN 0, ACTION_MOVE 2, ACTION_UP 1),
		// followed by the coordinates.
		assertTrue(log.contains("setMouseMessage 0 100 200\nsetMouseMessage 2 110 210\nsetMouseMessage 1 120 220"));
		// Drawing lags the touch, so the test polls until the last touch point turns dark grey,
		// while a point away from it keeps the light green background.
		waitFor(() -> screenshot(papago).getPixel(120, 220) == Color.rgb(60, 60, 60));
		assertEquals(Color.rgb(200, 230, 200), screenshot(papago).getPixel(60, 60));
	}

	@Test
	public void volumeAndBackKeys() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		AudioManager audio = (AudioManager) papago.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// Each key is checked as a single step away from 5.
		int volume = 5;
		onMain(() -> papago.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		onMain(() -> papago.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		onMain(() -> papago.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Back moves the task behind others instead of finishing the activity.
		assertTrue(shadowOf(papago).isTaskMovedToBack());
	}

	@Test
	public void notifiesThatItStillRunsWhenPaused() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> papago.onPause());
		NotificationManager nm = (NotificationManager) papago.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// Unwraps the notification's PendingIntent to the Intent it was made from, whose action
		// PapagoMenuTest sends back through onNewIntent.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals("tw.com.velrenia.papago.action.FROM_NOTIFICATION", tap.getAction());
	}

	/** The engine's text dialog shows at the next touch; OK sends the text, Cancel "**1**". */
	@Test
	public void engineTextInputThroughTheDialog() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> {
			PapagoJNI.SetEditTitle("Name");
			PapagoJNI.EditInput("Home", 6);
		});
		touch(papago, MotionEvent.ACTION_DOWN, 5, 5);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.username_edit);
		assertEquals("Home", edit.getText().toString());
		onMain(() -> edit.setText("Office building"));
		// "Office building" is cut to its first six characters, matching the 6 given to EditInput.
		assertEquals("Office", edit.getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		onMain(() -> PapagoJNI.EditNumber("12", 4));
		touch(papago, MotionEvent.ACTION_DOWN, 5, 5);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(engineLog().contains("cbEditInput Office\n"));
		assertTrue(engineLog().contains("cbEditInput **1**\n"));
	}

	@Test
	public void engineTextInputThroughTheInlineBox() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		EditText box = papago.findViewById(R.id.input_edit);
		onMain(() -> PapagoJNI.ShowInput("ab", 10));
		assertEquals(View.VISIBLE, box.getVisibility());
		// Each edit sends the box's whole current text, so appending "c" to "ab" logs abc.
		onMain(() -> box.append("c"));
		assertTrue(engineLog().contains("cbEditInput abc\n"));
		onMain(() -> PapagoJNI.HideInput());
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void engineMessageDialogsWithOneAndTwoButtons() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// The third argument gives the button count; the dialog shows the text the assertion names
		// in place of the code NATIVE002.
		onMain(() -> PapagoJNI.SysDialog("T", "NATIVE002", 2));
		assertEquals("The navigation engine reports an error.", dialogMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(engineLog().contains("cbSysDialogCancel"));

		Papago second = launch(new Intent(Intent.ACTION_MAIN)); // dialogs are kept per activity
		onMain(() -> PapagoJNI.SysDialog("T", "Route found", 1));
		assertEquals("Route found", dialogMessage());
		// With a count of 1 the negative button is not visible.
		assertFalse(onMain(() -> ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(engineLog().contains("cbSysDialogOK"));
	}
}
