/*
 * Stand-in for the Cyberon TTS engine's stream manager (com.cyberon.engine), which can't be had
 * here. It speaks no words: each item becomes 16 kHz 16-bit mono PCM handed to the callback in
 * chunks (a wave file's samples, the given samples, silence, and for text a plain tone whose
 * length grows with the text).
 */
package com.cyberon.engine;

import com.pelnevan.WaveFile;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PlayStreamMgr {
	public interface AudioCallback {
		int audioCallbackMethod(int lpVoid, byte[] wavBuf, int size);
	}

	private static final int RATE = 16000;
	private static final int CHUNK_BYTES = 640; // 20 ms
	private static final int TONE_MS_PER_CHAR = 80;

	private final AudioCallback mCallback;
	private volatile boolean mStopped = false;

	public PlayStreamMgr(AudioCallback callback) {
		mCallback = callback;
	}

	/** True when the engine's data folder is there. */
	public boolean init(String libPath, String dataPath) {
		return new File(dataPath).isDirectory();
	}

	/** item[0] is int[]{type}, item[1] its payload: 1 text, 3 wave file, 4 samples, 5 silence in ms. */
	public void process(Object[] item) {
		mStopped = false;
		int type = ((int[]) item[0])[0];
		short[] pcm;
		switch (type) {
			case 1: {
				String text = ((String) item[1]).substring(2);
				pcm = new short[RATE / 1000 * TONE_MS_PER_CHAR * text.length()];
				for (int i = 0; i < pcm.length; i++)
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE));
				break;
			}
			case 3:
				try (FileInputStream in = new FileInputStream((String) item[1])) {
					WaveFile.WavInfo info = WaveFile.readHeader(in);
					byte[] bytes = WaveFile.readWavPcm(info, in);
					pcm = new short[bytes.length / 2];
					ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
				} catch (Exception e) {
					return;
				}
				break;
			case 4: {
				short[] samples = (short[]) item[1];
				int factor = samples[0] == 0 ? 1 : 2; // 8 kHz samples are doubled up to 16 kHz
				pcm = new short[(samples.length - 1) * factor];
				for (int i = 0; i < pcm.length; i++)
					pcm[i] = samples[1 + i / factor];
				break;
			}
			case 5:
				pcm = new short[RATE / 1000 * ((int[]) item[1])[0]];
				break;
			default:
				return;
		}
		ByteBuffer buf = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		buf.asShortBuffer().put(pcm);
		byte[] all = buf.array();
		for (int off = 0; off < all.length && !mStopped; off += CHUNK_BYTES) {
			int len = Math.min(CHUNK_BYTES, all.length - off);
			byte[] chunk = new byte[len];
			System.arraycopy(all, off, chunk, 0, len);
			mCallback.audioCallbackMethod(0, chunk, len);
		}
	}

	public void stop() {
		mStopped = true;
	}

	public void release() {
		stop();
	}
}
