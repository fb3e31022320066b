/*
 * Robolectric tests of the app's audio output. Each test registers a ShadowAudioTrack listener
 * that totals the bytes written and records the channel count of the last write. It then drives
 * speech or wave playback through PapagoJNI or PlayStreamAudio and checks the byte total. The
 * listener is always removed in finally, so it stops counting for later tests. Expected totals
 * follow from 16-bit samples: bytes = samples × channels × 2.
 */
package com.pelnevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PapagoSoundTest extends PapagoHost {
	private final AtomicInteger written = new AtomicInteger();
	private final AtomicInteger channels = new AtomicInteger();
	/**
	 * Counts bytes, not samples. channels holds only the latest write's format, so checking it
	 * means something only right after the write under test.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		channels.set(format.getChannelCount());
		written.addAndGet(data.length);
	};

	/** A 16 kHz mono wave file of the app's own writer, n samples long. */
	static File wave(String name, int n) throws Exception {
		return wave(name, n, 1);
	}

	/**
	 * Writes n zeroed 16-bit samples at 16 kHz into the app's private files folder with the app's
	 * own WaveFile writer, then returns that file. close runs before the path is handed out so the
	 * file is complete when PlaySound opens it.
	 */
	static File wave(String name, int n, int channels) throws Exception {
		WaveFile wav = new WaveFile(context(), name);
		wav.setFormat(16, channels, 16000);
		wav.writeData(new short[n]);
		wav.close();
		return context().getFileStreamPath(name);
	}

	@Test
	public void speaksPromptsThroughTheTtsEngine() {
		launch(new Intent(Intent.ACTION_MAIN));
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// "Turn left" has nine characters, giving 9 × 80 × 16 × 2 = 23040 bytes. waitFor polls
			// because speech plays on another thread.
			PapagoJNI.playCyberonTTS("Turn left");
			// the stand-in's tone: 80 ms a character, 16 kHz, 2 bytes a sample
			waitFor(() -> written.get() == 9 * 80 * 16 * 2);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	/** A queue that gives the engine no audio still stops, and the next prompt plays. */
	@Test
	public void stopsBeforeAnyAudioAndPlaysTheNextPrompt() {
		// Built with no activity. init gets an empty first argument and the TTSEng folder under
		// naviFolder, and must report success before anything is queued.
		PlayStreamAudio audio = new PlayStreamAudio(null);
		assertTrue(audio.init("", new File(naviFolder(), "TTSEng").getPath()));
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// The queued file does not exist, so the engine gets no audio. play then stop must
			// still tear down both worker threads, which the reflection reads confirm by finding
			// both fields null.
			audio.addWaveFileAudioItem("missing.wav");
			audio.play();
			audio.stop();
			assertNull(ReflectionHelpers.getField(audio, "mTTSThread"));
			assertNull(ReflectionHelpers.getField(audio, "mPlayThread"));
			// "Left" has four characters, so 4 × 80 × 16 × 2 = 10240 bytes; reaching that total
			// proves the queue plays again after the empty run.
			audio.addTTSAudioItem("Left", 0);
			audio.play();
			waitFor(() -> written.get() == 4 * 80 * 16 * 2);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
			audio.release();
		}
	}

	@Test
	public void playsClickStartUpAndOtherWaveSounds() throws Exception {
		launch(new Intent(Intent.ACTION_MAIN));
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			// 800 mono samples × 2 bytes = 1600. The check runs straight after the call, so
			// PlaySound has already written the click by the time it returns.
			PapagoJNI.PlaySound(wave("Click01.wav", 800).getPath());
			assertEquals(1600, written.get());
			PapagoJNI.PlaySound(wave("StartUP.wav", 1000).getPath()); // blocks until the audio thread played it
			assertEquals(3600, written.get());
			// Running totals: +2000 for StartUP's 1000 samples, +1000 for Route's 500, then +1000
			// for the stereo file (500 samples × 2 channels × 2 bytes), whose format must report
			// two channels.
			PapagoJNI.PlaySound(wave("Route.wav", 500).getPath());
			assertEquals(4600, written.get());
			PapagoJNI.PlaySound(wave("Stereo.wav", 500, 2).getPath());
			assertEquals(5600, written.get());
			assertEquals(2, channels.get());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}
}
