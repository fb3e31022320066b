/*
 * When a MediaRecorder reports that its maximum duration is reached, starts a new recording at a
 * fresh path from Papago.newVideoItemString. It uses the newDVR objects on SDK versions above 9
 * and the DVR objects otherwise. Exceptions from restarting are only printed.
 */
package com.pelnevan;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.pelnevan.M10General.Papago;

import java.io.IOException;

public class RecorderListener implements MediaRecorder.OnInfoListener
{
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra)
	{
		Log.i ("video test", "Video Info: " + String.valueOf (what) + ", " + String.valueOf (extra));

		switch (what)
		{
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				Log.d("RecorderListener", "----time is up----");
				// Build.VERSION.SDK is a string and is parsed here; e.g. "10" selects the first
				// branch.
				if(Integer.parseInt(Build.VERSION.SDK) > 9)
				{
					// The recorder object is reset before the new path is set and recording
					// restarts.
					Papago.mnewDVR.resetRecordObject();
					newDVR.setRecordPath(Papago.newVideoItemString());
					try {Papago.mnewDVR.startRecord();}						
					catch (IOException e) {e.printStackTrace();}
					catch (IllegalStateException e) { e.printStackTrace(); }
					catch (IllegalArgumentException e) { e.printStackTrace(); }
				}	
				else
				{
					Papago.mDVR.resetRecordObject();
					DVR.setRecordPath(Papago.newVideoItemString());
					try {Papago.mDVR.startRecord();}						
					catch (IOException e){ e.printStackTrace(); }
					catch (IllegalStateException e) { e.printStackTrace(); }
					catch (IllegalArgumentException e) { e.printStackTrace(); }
				}
				break;
			default:
				break;
		}
	}

}
