/*
 * Records camera video to an MP4 file with MediaRecorder, driven by a state machine that a 100 ms
 * Timer thread advances. Callers and surface callbacks only set mNextState and
 * mChangeStateStepCountDown. onTimer counts the countdown down while the states differ, and when
 * it reaches 0 runs the old state's exit step and the new state's entry step. A normal run goes
 * from startRecord to prepare about 1 s later, to start about 0.3 s after that, and back to
 * S_INITIAL after 1200 ticks. Losing the preview surface pauses recording, and its return begins a
 * new file.
 */
package com.pelnevan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class newDVR implements SurfaceHolder.Callback {
	
	/**
	 * S_RECORDING is public so other classes can compare mState with it.
	 */
	static final int S_INITIAL = 0;
	static final int S_DATASRCREADY = 1;
	public static final int S_RECORDING = 2;
	static final int S_RELEASED = 3;
	static final int S_PAUSE = 4;
	static final int S_ERROR = -1;
	
	public int mFramesPerSecond = 10;
	
	MediaRecorder mRecorder = null;
	/**
	 * Static, so a path set by setRecordPath or surfaceCreated is shared by every instance and
	 * read by the next startRecord.
	 */
	static String mFilePath = null;
	
	SurfaceHolder mPreviewSurfaceHolder = null;
    private Papago mPapago = null;
    /**
     * Created during construction, so it posts to the constructing thread's Looper; errors found
     * on the timer thread are handled there.
     */
    private Handler mErrorHandler = new Handler();
    
    Camera mCamera = null;
	
	public newDVR(String filePath, Papago papa) {
		// Field initializers, including the timer and state fields declared further down, run
		// before this body, so onTimer can safely fire from the first tick.
		mTimer1.scheduleAtFixedRate(mTimer1tsk, 0, 100); /* <-- video timer 0.1 second */		
    mFilePath = filePath;
    mRecorder = new MediaRecorder();
    mRecorder.setOnInfoListener(new RecorderListener());
    mPapago = papa;
	}
	
     static void setRecordPath(String filePath)
	{
			mFilePath = filePath;
	}

		
	public void setPreviewHolder(SurfaceHolder holder) {
    mPreviewSurfaceHolder = holder;
    mPreviewSurfaceHolder.addCallback(this);   	
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
    Log.d("CameraTest", "SurfaceView.surfaceChanged was called"+format+width+height);
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    Log.d("CameraTest", "SurfaceView.surfaceCreated was called");
    // Only a recording paused by surfaceDestroyed resumes, with a new path and a fresh
    // MediaRecorder. The pause step reset the old recorder and, unless bErgotech, released it and
    // set it to null.
    if (mState == S_PAUSE) {
	    mFilePath = Papago.newVideoItemString();
	    try {
	    	  if (mRecorder != null)
	    	    mRecorder.release();
	    	  mRecorder = new MediaRecorder();
	        mRecorder.setOnInfoListener(new RecorderListener());
	        
	      startRecord();
	      } catch(IOException e) {
            Log.d("CameraTest", "!!!C!!!");		    	
	        e.printStackTrace();
	        Log.d("CameraTest", "Resume REC failed! "+e.toString());
	        // Only an IOException, such as unmounted storage, reaches the user through the
	        // Handler; the other two are just logged.
	        mErrorHandler.post(doRecordErrorHandler);
	      } catch (IllegalStateException e) {
            Log.d("CameraTest", "!!!C1!!!");		    	
	        e.printStackTrace();
	      } catch (IllegalArgumentException e) {
            Log.d("CameraTest", "!!!C2!!!");		    	
	        e.printStackTrace();
	      }
    }    
    		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
    Log.d("CameraTest", "SurfaceView.surfaceDestroyed was called");
    // The pause takes effect on the next tick, about 100 ms later.
    if (mState == S_RECORDING) {
    	mNextState = S_PAUSE;
    	mChangeStateStepCountDown = 1;
    }    
	}
	
	@SuppressLint("NewApi")
	public void startRecord() throws IOException, IllegalStateException, IllegalArgumentException {
    String sdState = Environment.getExternalStorageState();
    if(!sdState.equals(Environment.MEDIA_MOUNTED)) {
      throw new IOException("SD card is not mounted. It is " + sdState + ".");
    }

    // make sure the directory we plan to store the recording in exists
    File directory = new File(mFilePath).getParentFile();
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Path to file could not be created.");
    }
    // Build.VERSION.SDK is a string, hence the parse; the camera-selection calls need level 9.
    if (Integer.parseInt(Build.VERSION.SDK) >= 9) {
    	int iCameraID = 0;
    	for (iCameraID = 0; iCameraID < Camera.getNumberOfCameras() ; iCameraID ++) {
    		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    		Camera.getCameraInfo(iCameraID, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
        {
            break;
        }    		
    	}

    	// Without a back-facing camera the first camera is used.
    	if (iCameraID == Camera.getNumberOfCameras())
    		iCameraID = 0;
    	// A camera from an earlier start is locked and released before reopening; the new one is
    	// unlocked so MediaRecorder can take it.
    	if (mCamera != null) {
    		mCamera.lock();
    		mCamera.release();
    		mCamera = null;
    	}
    	mCamera = Camera.open(iCameraID);
    	mCamera.unlock();
    	mRecorder.setCamera(mCamera);
    }    
    // Audio needs both flags; its encoder is set under the same condition below.
    if (Papago.bErgotech && Papago.bRecAudio)
    	mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
	    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    if (Build.MODEL.compareTo("GT-I9100") == 0) {    	
	    	mRecorder.setVideoSize(720, 480);
	    }	      
	    else if (Build.MODEL.compareTo("GT-N7000") == 0) {
	    	if (Integer.parseInt(Build.VERSION.SDK) < 11)
	    	  mRecorder.setVideoSize(720, 480);
	    	else
		      mRecorder.setVideoSize(1280, 720);
	    }
	    else {
	    	if (Papago.bErgotech) {
	    	  mRecorder.setVideoSize(720, 480);
	    	}
	    	else {
	        mRecorder.setVideoSize(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameWidth, CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoFrameHeight);
	      }	    		
	    }
	    
      // GT-N7000 gets 5 Mbit/s with H264 only below API 11. Other devices get 3 Mbit/s under
      // bErgotech, else the QUALITY_HIGH bitrate, and always use H264.
      if (Build.MODEL.compareTo("GT-N7000") == 0) {
       	mRecorder.setVideoEncodingBitRate(5000000);
       	if (Integer.parseInt(Build.VERSION.SDK) < 11)
       	  mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
       	else
       		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
      	}	      
      else {
      	if (Papago.bErgotech) {
      		mRecorder.setVideoEncodingBitRate(3000000);
      	}
    	  else {    		
    	    mRecorder.setVideoEncodingBitRate(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH).videoBitRate);
    	  }
      	mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
	    		
      }	 
    if (Papago.bErgotech && Papago.bRecAudio)
    	mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
    // Frame rate comes from QUALITY_LOW even when the size comes from QUALITY_HIGH.
    mRecorder.setVideoFrameRate(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW).videoFrameRate);

	    mRecorder.setPreviewDisplay(mPreviewSurfaceHolder.getSurface());
	    // Setup mRecorder to record to our file.
	    mRecorder.setOutputFile(mFilePath);
	    // 120000 ms equals the 1200 ticks of 100 ms that onTimer waits in S_RECORDING.
	    mRecorder.setMaxDuration(120000);
	    
	    mNextState = S_DATASRCREADY;
	    mChangeStateStepCountDown = 10;
  }

	/**
	 * Acts only in S_RECORDING: stops and resets the recorder, releases the camera, and replaces
	 * the pending S_RELEASED with S_INITIAL on the next tick, even when stop failed.
	 */
	@TargetApi(5)
	public void stopRecord() {
    // If we're already not recording, don't do anything.
    if(mState == S_RECORDING) {
    	Log.d("CameraTest", "stopRecord during recording");
      try {
        // stop the recorder and go back to an idle state
        mRecorder.stop();
        
        //At this point, you need to prepare the MediaRecorder with all the 
        //same sequence starting from setCamera to setPreviewDisplay() as you did before 
        //you started it the very first time. Then start() again.
        mRecorder.reset();
        
        // Call lock() to take back access to the camera so that your application can use it.
        if (mCamera != null) {
          mCamera.lock();
          mCamera.release();
          mCamera = null;
        }
        Log.d("CameraTest", "A mRecorder.stop()..."); 		
      } catch (IllegalStateException e) {
        // occurs when stopRecord is called immediately after start.
        Log.d("CameraTest", "!!!A mRecorder.stop() called before start() !!!");		      
        e.printStackTrace();
      } catch (RuntimeException e) {
        Log.d("CameraTest", "!!!A");
        e.printStackTrace();
      }
      
      mNextState = S_INITIAL;
      mChangeStateStepCountDown = 1;
    }
  }	
	
	/**
	 * After the timer is cancelled, onTimer no longer runs, so no pending state change takes
	 * effect.
	 */
	public void releaseRecord() {
    if(mRecorder != null) {
      mRecorder.release();
      mRecorder = null;
    }
    
    // The camera that startRecord opened and unlocked is released too.
    if (mCamera != null) {
      mCamera.lock();
      mCamera.release();
      mCamera = null;
    }
    
    mTimer1.cancel();
	}
	
	/**
	 * Starts the recorder outside the state machine; mState is unchanged.
	 */
	public void restartRecord() {
  	if (mRecorder != null)
  		mRecorder.start();
	}

	
	/**
	 * stop throws IllegalStateException when not recording, skipping reset; the pause step catches
	 * it.
	 */
	public void resetRecordObject() {
  	if (mRecorder != null) {
  		mRecorder.stop();
  		mRecorder.reset();
  	}		
	}
	
    ////////////////////////////////////////////////
    // below is timer stuff
	private Timer mTimer1 = new Timer("dvr_loop");
		private int mTimer1StepCountDown = 10;
	private TimerTask mTimer1tsk = new TimerTask() {
			public void run() {
				onTimer();
			}
		};
    
    /**
     * A pending change fires when the countdown goes from 1 to 0, so a countdown must be set to at
     * least 1. While mState equals mNextState the countdown is left alone.
     */
    private void onTimer() {
    // process timing
    boolean bStateJustChanged = false;
    if(mState != mNextState) {
      mChangeStateStepCountDown--;
      if(mChangeStateStepCountDown == 0) {
        bStateJustChanged = true;
      }
    }
    if(mTimer1StepCountDown >= 0)
      mTimer1StepCountDown--;

    if(bStateJustChanged) {
      switch(mState) {
        case S_RECORDING:
          Log.d("CameraTest", "Stop REC");
          break;
        case S_PAUSE:
          Log.d("CameraTest", "Resume REC");	
          // Leaving S_PAUSE starts the recorder only when going straight to S_RECORDING;
          // surfaceCreated instead goes through startRecord and S_DATASRCREADY.
          if (mNextState == S_RECORDING)
          {
                mRecorder.start();
          }
          break;
      }
      mState = mNextState;

      switch(mState) {
        case S_INITIAL:
    			break;
        case S_DATASRCREADY:
            Log.d("CameraTest", "Prepare data");
          try {
            // Success schedules start three ticks, about 300 ms, later. An IOException resets and
            // returns to S_INITIAL; an IllegalStateException is only logged, leaving
            // S_DATASRCREADY with nothing pending.
            mRecorder.prepare();
            Log.d("CameraTest", "mRecorder.prepare()..."); 		        
            mNextState = S_RECORDING;
            mChangeStateStepCountDown = 3;
          } catch (IOException e) {
            e.printStackTrace();
            mRecorder.reset();
            mNextState = S_INITIAL;
            mChangeStateStepCountDown = 1;
          } catch (IllegalStateException e) {
            e.printStackTrace();
          } 
          break;
        case S_RECORDING:
          Log.d("CameraTest", "Start REC");		      	
          try {
            // The machine then waits 1200 ticks, about 120 s. A failed start releases the camera,
            // returns to S_INITIAL and posts the error so the toast and stop run on the Handler's
            // thread.
            mRecorder.start();
            Log.d("CameraTest", "mRecorder.start()..."); 		        
            // Continue to record
            mNextState = S_RELEASED;
            mChangeStateStepCountDown = 1200;
          } catch (Exception e) {
            e.printStackTrace();
            mNextState = S_INITIAL;
            mChangeStateStepCountDown = 1;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            
            mErrorHandler.post(doRecordErrorHandler);
          }
          break;
        case S_RELEASED:
           // S_RELEASED only hands over to S_INITIAL one tick later and leaves the recorder alone.
           mNextState = S_INITIAL;
           mChangeStateStepCountDown = 1;
           break;      
        case S_PAUSE:
            Log.d("CameraTest", "Pause REC");		    	  
            try {
              // Outside bErgotech the recorder is also released and set to null, which is why
              // surfaceCreated checks it. Setting mNextState to S_PAUSE holds the machine here
              // until surfaceCreated calls startRecord.
              resetRecordObject();
              if (!Papago.bErgotech) {
                mRecorder.release();	            		        		
                mRecorder = null;
              }
              Log.d("CameraTest", "B mRecorder.stop()..."); 		        
            }
            catch (IllegalStateException e) {
              Log.d("CameraTest", "!!!B mRecorder.stop() called before start() !!!");		      
              e.printStackTrace();
            } catch (RuntimeException e) {
              Log.d("CameraTest", "!!!B");
              e.printStackTrace();	            			            		
            }
            mNextState = S_PAUSE;
            break;
      }
    }
    else {
      switch(mState) {
        case S_INITIAL:
          break;
        case S_DATASRCREADY:
          break;      
        case S_RECORDING:
          break;
      }  	
    }		
  }
	
	private final Runnable doRecordErrorHandler = new Runnable() {
        public void run() {
            recordErrorHandler();
        }
    };
    
    /**
     * Shows the start-record error and asks Papago to stop video recording.
     */
    private void recordErrorHandler() {
    	mPapago.ToastDisplay(R.string.alert_dialog_startrecordError);
    	mPapago.StopRecordVideo();
    }	
    
    public int mState = S_INITIAL;     //录像机状态
    private int mNextState =S_INITIAL; //录像机的下个状态
    /**
     * Ticks left before mNextState becomes mState.
     */
    private int mChangeStateStepCountDown = 0; 
}
