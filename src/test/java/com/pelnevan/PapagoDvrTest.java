/*
 * Robolectric tests for the DVR. They cover starting a recording through the driving warning, the
 * preview and map buttons, pausing when the preview surface goes, and the errors for a missing
 * camera, a missing DVR folder or a failing start. They also cover the two-minute rollover that
 * keeps eight files, stopping on screen off, clearing the playlist, and playing a recorded video
 * with its buttons. State lives in Papago and PapagoJNI statics, so setup and finally blocks put
 * it back.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PapagoDvrTest extends PapagoHost {
	/** A back camera with its profiles; the DVR list as at a process start. */
	@Before
	public void camera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Low and high quality profiles for camera 0, so a lookup of either quality finds one.
		for (int quality : new int[] { CamcorderProfile.QUALITY_LOW, CamcorderProfile.QUALITY_HIGH })
			ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
					0, quality, 2, 2, 4000000, 30, 1280, 720, 3, 96000, 44100, 1));
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// videoArrayList is static and would otherwise carry files over from an earlier test.
		videoList().clear();
		// Tests that need a failing start set this themselves.
		FailingMediaRecorder.failStart = false;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String> videoList() {
		return (ArrayList<String>) ReflectionHelpers.getStaticField(Papago.class, "videoArrayList");
	}

	/**
	 * Valid only while a DVR exists; callers that need the recorder after a stop keep it first.
	 */
	private static MediaRecorder recorder() {
		return Papago.mnewDVR.mRecorder;
	}

	/**
	 * Both must agree: the DVR reports S_RECORDING and the shadow recorder is actually recording.
	 */
	private static void waitForRecording() {
		waitFor(() -> Papago.mnewDVR != null && Papago.mnewDVR.mState == newDVR.S_RECORDING
				&& shadowOf(recorder()).getState() == ShadowMediaRecorder.STATE_RECORDING);
	}

	private static Papago startRecording() {
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// StartRecordVideo first asks for confirmation; only the positive button starts the
		// recording.
		onMain(() -> PapagoJNI.StartRecordVideo());
		assertEquals("Do not operate the recorder while driving. Start recording?", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		return papago;
	}

	private static int visibility(Papago papago, int id) {
		return onMain(() -> papago.findViewById(id).getVisibility());
	}

	@Test
	public void recordsWithPreviewAndMapButtonsAndStops() {
		Papago papago = startRecording();
		waitForRecording();
		assertEquals(1, PapagoJNI.recordvideo);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, papago.getRequestedOrientation());
		// 120000 ms is the two-minute segment length that the rollover test relies on.
		assertEquals(120000, shadowOf(recorder()).getMaxDuration());
		assertEquals(newDVR.mFilePath, shadowOf(recorder()).getOutputPath());
		assertTrue(newDVR.mFilePath.startsWith(new File(naviFolder(), "DVR").getPath()));
		assertEquals(View.VISIBLE, visibility(papago, R.id.topreview_btn));
		assertEquals(View.GONE, visibility(papago, R.id.tonavi_btn));

		onMain(() -> papago.findViewById(R.id.topreview_btn).performClick()); // the camera's layer on top
		// bypassmouseevent is 1 while the camera layer is on top and 0 again after returning to
		// the map.
		assertEquals(1, PapagoJNI.bypassmouseevent);
		assertEquals(View.VISIBLE, visibility(papago, R.id.tonavi_btn));
		assertEquals(View.GONE, visibility(papago, R.id.topreview_btn));
		// The engine's menu and navi status calls hide and show the map button independently of
		// the clicks.
		onMain(() -> PapagoJNI.ChangeMainMenuButtonStatus());
		assertEquals(View.GONE, visibility(papago, R.id.tonavi_btn));
		onMain(() -> PapagoJNI.ChangeNaviButtonStatus());
		assertEquals(View.VISIBLE, visibility(papago, R.id.tonavi_btn));
		onMain(() -> papago.findViewById(R.id.tonavi_btn).performClick()); // the map on top again
		assertEquals(0, PapagoJNI.bypassmouseevent);
		assertEquals(View.VISIBLE, visibility(papago, R.id.topreview_btn));

		// Kept before stopping, since StopRecordVideo clears Papago.mnewDVR.
		MediaRecorder recorder = recorder();
		onMain(() -> PapagoJNI.StopRecordVideo());
		assertNull(Papago.mnewDVR);
		// Stopping releases the recorder and hides both the preview button and the sample pane.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals(0, PapagoJNI.recordvideo);
		assertEquals(View.GONE, visibility(papago, R.id.topreview_btn));
		assertEquals(View.GONE, visibility(papago, R.id.papago_panesample));
	}

	@Test
	public void pausesWhenThePreviewGoesAndReleasesTheCameraAtStop() {
		startRecording();
		waitForRecording();
		// Kept before the stop, which clears mnewDVR, so the release can still be checked.
		Camera camera = Papago.mnewDVR.mCamera;
		// Losing the preview surface pauses the recording instead of stopping it.
		onMain(() -> Papago.mnewDVR.surfaceDestroyed(null));
		waitFor(() -> Papago.mnewDVR.mState == newDVR.S_PAUSE);
		onMain(() -> PapagoJNI.StopRecordVideo());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void saysWhenThereIsNoCameraOrNoDvrFolder() throws Exception {
		// Without the camera feature, StartRecordVideo only shows the no-recording message.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		launch(new Intent(Intent.ACTION_MAIN));
		onMain(() -> PapagoJNI.StartRecordVideo());
		assertEquals("This device cannot record video.", dialogMessage());

		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		File dvr = new File(naviFolder(), "DVR");
		dvr.delete();
		dvr.createNewFile(); // a file where the folder should be
		try {
			launch(new Intent(Intent.ACTION_MAIN));
			onMain(() -> PapagoJNI.StartRecordVideo());
			assertEquals("The DVR folder cannot be found.", dialogMessage());
		} finally {
			Papago.bDVRFolderExist = true; // a static that outlives the activity
		}
	}

	@Test
	public void aStartThatFailsShowsItsToastAndStops() {
		// With failStart set, the recorder's start is expected to fail, and the app reports it
		// with a toast and drops the DVR.
		FailingMediaRecorder.failStart = true;
		startRecording();
		waitFor(() -> "The recording could not start.".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> Papago.mnewDVR == null);
		assertEquals(0, PapagoJNI.recordvideo);
	}

	@Test
	public void rollsOverEveryTwoMinutesKeepingTheNewestEight() throws Exception {
		File dvr = new File(naviFolder(), "DVR");
		dvr.mkdirs();
		// Eight files exist before the recording starts; the list keeps at most eight, so the new
		// recording pushes the oldest out.
		for (int i = 0; i < 8; i++)
			new File(dvr, "2020_01_01_00_00_0" + i + ".3gp").createNewFile();
		Papago papago = startRecording(); // the ninth file: one old one goes
		waitForRecording();
		// Seven are on disk: the eight made here less the one removed.
		assertEquals(7, dvr.list().length);
		String first = newDVR.mFilePath;
		// Index 0 is the oldest entry, the next one to be deleted.
		String oldest = videoList().get(0);

		new RecorderListener().onInfo(recorder(), 800, 0); // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
		// The rollover starts a new file, deletes the oldest one and keeps the list at eight.
		assertFalse(first.equals(newDVR.mFilePath));
		assertFalse(new File(oldest).exists());
		assertEquals(8, videoList().size());
		// Recording resumes on the new file.
		waitForRecording();

		context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // screen off stops recording
		// The screen-off path sets bBringBackRecording and drops the DVR.
		waitFor(() -> papago.bBringBackRecording);
		assertNull(Papago.mnewDVR);

		// ClearDVRPlaylist empties both the folder and the static list.
		onMain(() -> PapagoJNI.ClearDVRPlaylist());
		assertEquals(0, dvr.list().length);
		assertTrue(videoList().isEmpty());
	}

	@Test
	public void playsAVideoWithItsButtons() throws Exception {
		File video = new File(naviFolder(), "DVR/2020_01_01_00_00_00.3gp");
		// The shadow player needs media info for a path before it can open it; here the video is
		// 60000 ms long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// This static may remain from an earlier playback test.
		PapagoJNI.bstartvideoplay = false;
		Papago papago = launch(new Intent(Intent.ACTION_MAIN));
		// Index 0 of 3 disables previous and enables next, by VideoPlayer.play's checks.
		onMain(() -> PapagoJNI.DVRPlayVideo(video.getName(), video.getPath(), 0, 3));
		assertTrue(papago.myPlayer.inPlay);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, papago.getRequestedOrientation());
		assertEquals(View.VISIBLE, visibility(papago, R.id.video_pane));
		assertFalse(onMain(() -> papago.findViewById(R.id.vpbtn_previous).isEnabled())); // the first of three
		assertTrue(onMain(() -> papago.findViewById(R.id.vpbtn_next).isEnabled()));

		// performClick calls the listener directly, so the disabled previous button still sets its
		// flag.
		onMain(() -> papago.findViewById(R.id.vpbtn_next).performClick());
		onMain(() -> papago.findViewById(R.id.vpbtn_previous).performClick());
		assertEquals(1, PapagoJNI.playnextvideo);
		assertEquals(1, PapagoJNI.playpreviousvideo);
		// ResetPlayback is expected to zero all three flags.
		PapagoJNI.ResetPlayback();
		assertEquals(0, PapagoJNI.playnextvideo + PapagoJNI.playpreviousvideo + PapagoJNI.stopplayvideo);

		onMain(() -> papago.findViewById(R.id.vpbtn_pause).performClick());
		assertFalse(papago.myPlayer.inPlay);
		onMain(() -> papago.findViewById(R.id.vpbtn_play).performClick());
		assertTrue(papago.myPlayer.inPlay);
		// Going to the background is expected to pause playback.
		onMain(() -> papago.onStop()); // to the background
		assertFalse(papago.myPlayer.inPlay);

		// Back is the stop path: the player goes, the pane hides, the flags are set, the
		// orientation returns to landscape and the engine's stopPlayVideo is logged.
		onMain(() -> papago.findViewById(R.id.vpbtn_back).performClick());
		assertEquals(View.GONE, visibility(papago, R.id.video_pane));
		assertEquals(1, PapagoJNI.stopplayvideo);
		assertFalse(PapagoJNI.bstartvideoplay);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, papago.getRequestedOrientation());
		assertTrue(engineLog().contains("stopPlayVideo"));
	}
}
