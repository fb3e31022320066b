/*
 * Cuts an HTTP multipart MJPEG stream into bitmaps. read opens the connection, and each
 * readMjpegFrame marks the stream, scans to the JPEG start marker, rewinds and reads the part
 * header that comes before it. It then takes the frame length from that header's Content-Length
 * or, failing that, from a second scan to the end marker. The buffer is as large as the mark
 * limit, so every reset can rewind.
 */
package com.pelnevan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JPEG frames of an HTTP MJPEG (multipart) stream one at a time.
 */
public class MjpegInputStream extends DataInputStream {
	private static final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] EOI_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	/**
	 * A marker not found within this many bytes fails the frame with an IOException.
	 */
	private static final int FRAME_MAX_LENGTH = 400000;
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	/** Opens the stream at url; null when it can't be reached. */
	public static MjpegInputStream read(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			return new MjpegInputStream(conn.getInputStream());
		} catch (Exception e) {
			return null;
		}
	}

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	/** Bytes read up to and including the end of sequence. */
	private int getEndOfSequence(byte[] sequence) throws IOException {
		int seqIndex = 0;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			byte c = (byte) readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else {
				// A mismatched byte may start a new match: FF FF D8 restarts at 1 on the second FF
				// and finishes on D8.
				seqIndex = (c == sequence[0]) ? 1 : 0;
			}
		}
		throw new IOException("No frame marker within " + FRAME_MAX_LENGTH + " bytes");
	}

	/** The next frame: its length from the part's Content-Length, else up to the JPEG end marker. */
	public Bitmap readMjpegFrame() throws IOException {
		mark(FRAME_MAX_LENGTH);
		// The count includes the marker, hence the subtraction: a marker ending at byte 120 gives
		// a 118-byte header, and reading it leaves the stream at the marker, so the frame starts
		// with it.
		int headerLen = getEndOfSequence(SOI_MARKER) - SOI_MARKER.length;
		reset();
		byte[] header = new byte[headerLen];
		readFully(header);
		Matcher m = CONTENT_LENGTH.matcher(new String(header, "ISO-8859-1"));
		int frameLen;
		if (m.find()) {
			frameLen = Integer.parseInt(m.group(1));
		} else {
			mark(FRAME_MAX_LENGTH);
			frameLen = getEndOfSequence(EOI_MARKER);
			reset();
		}
		byte[] frame = new byte[frameLen];
		readFully(frame);
		return BitmapFactory.decodeByteArray(frame, 0, frameLen);
	}
}
