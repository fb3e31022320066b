/*
 * Drives MediaPlayer playback in the video pane and turns its five buttons into actions. play
 * replaces any player, starts the file on the pane's surface and enables previous and next by the
 * file's place in the list. Previous, next and stop raise flags in PapagoJNI. Init must run before
 * play, and all five button setters must run before show.
 */
package com.pelnevan;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnevan.M10General.Papago;

import java.io.IOException;

/**
 * Plays a DVR video inside the video pane, with previous, next, back, pause and play buttons.
 */
public class VideoPlayer implements View.OnClickListener {
	private final MyAbsoluteLayout mPane;
	private final Papago mPapago;
	private final Context mContext;
	private Button mPrev, mStop, mPause, mPlay, mNext;
	private SurfaceView mSurface = null;
	private MediaPlayer mPlayer = null;
	private int mWidth = AbsoluteLayout.LayoutParams.FILL_PARENT;
	private int mHeight = AbsoluteLayout.LayoutParams.FILL_PARENT;
	/**
	 * True only while the current player is running; pause and release clear it, so a play click
	 * resumes only a paused player.
	 */
	public boolean inPlay = false;

	public VideoPlayer(MyAbsoluteLayout pane, Papago papago, Context context, FrameLayout papagoPane) {
		mPane = pane;
		mPapago = papago;
		mContext = context;
	}

	private Button listen(Button b) {
		b.setOnClickListener(this);
		return b;
	}

	public void setPREVButton(Button b) { mPrev = listen(b); }
	public void setSTOPButton(Button b) { mStop = listen(b); }
	public void setPAUSEButton(Button b) { mPause = listen(b); }
	public void setPLAYButton(Button b) { mPlay = listen(b); }
	public void setNEXTButton(Button b) { mNext = listen(b); }

	public void setScreenSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** Puts the video surface, at the player's size, into the pane once. */
	public void Init() {
		// Repeat calls keep the first surface, so sizes set afterwards don't apply to it.
		if (mSurface == null) {
			mSurface = new SurfaceView(mContext);
			mPane.addView(mSurface, new AbsoluteLayout.LayoutParams(mWidth, mHeight, 0, 0));
		}
	}

	public void show(boolean bShow) {
		int v = bShow ? View.VISIBLE : View.GONE;
		mPane.setVisibility(v);
		for (Button b : new Button[] { mPrev, mStop, mPause, mPlay, mNext })
			b.setVisibility(v);
	}

	public void play(String name, String path, int index, int total) throws IOException {
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setDataSource(path);
		mPlayer.setDisplay(mSurface.getHolder());
		mPlayer.prepare();
		mPlayer.start();
		inPlay = true;
		// E.g. index 0 of total 3 disables previous and enables next; index 2 of 3 is the reverse.
		mPrev.setEnabled(index > 0);
		mNext.setEnabled(index < total - 1);
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		inPlay = false;
	}

	public void SystemOnPause() {
		if (mPlayer != null && inPlay) {
			mPlayer.pause();
			inPlay = false;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mPrev) {
			// Previous and next only set engine flags; this class does not change the video
			// itself.
			PapagoJNI.playpreviousvideo = 1;
		} else if (v == mNext) {
			PapagoJNI.playnextvideo = 1;
		} else if (v == mStop) {
			release();
			show(false);
			PapagoJNI.stopplayvideo = 1;
			PapagoJNI.bstartvideoplay = false;
			mPapago.SetScreenOrientation(mPapago.nScreenOrientationType);
			PapagoJNI.stopPlayVideo();
		} else if (v == mPause) {
			SystemOnPause();
		} else if (v == mPlay && mPlayer != null && !inPlay) {
			mPlayer.start();
			inPlay = true;
		}
	}
}
