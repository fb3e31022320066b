/*
 * Records camera video to a 3GP file through MediaRecorder, driven by a state machine that ticks
 * every 100 ms on a timer thread. startRecord, stopRecord and surfaceDestroyed only set mNextState
 * and a tick countdown. onTimer makes the change when the countdown reaches zero, running the
 * leave and enter actions, and the enter actions can schedule the next step. The sequence is
 * prepare, then start, then released after 1200 ticks, then back to initial. The preview holder
 * must be set before startRecord, which reads its surface.
 */
package com.pelnevan;

import android.media.MediaRecorder;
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

public class DVR implements SurfaceHolder.Callback{
	/**
	 * Static, so setRecordPath and every instance share one output path.
	 */
	static String mFilePath;
	public int mFramesPerSecond = 10;
	MediaRecorder mRecorder = null;  
	SurfaceHolder mPreviewSurfaceHolder = null;
	private Papago mPapago = null;
			
    static final int S_INITIAL = 0;
    static final int S_DATASRCREADY = 1;
    public static final int S_RECORDING = 2;
    static final int S_RELEASED = 3;
    static final int S_PAUSE = 4;
    static final int S_ERROR = -1;
    
        
	/**
	 * Created on the thread that constructs the DVR, so the error runnable runs on that thread's
	 * looper and not on the timer thread.
	 */
	private Handler mErrorHandler = new Handler();

	public int mState = S_INITIAL;
	private int mNextState = S_INITIAL;
	/**
	 * Ticks left before mState becomes mNextState. onTimer counts it down only while the two
	 * differ.
	 */
	private int mChangeStateStepCountDown = 0;
	private int mTimer1StepCountDown = 10;
    private Timer mTimer1 = new Timer("dvr_loop");        
    private TimerTask mTimer1tsk = new TimerTask() {
        public void run() {
            onTimer();            
        }
    };
	
	public DVR(String aFilePath, Papago aPapago){
		// Ticks start right away and repeat every 100 ms on the timer's own thread, so every
		// recorder call in onTimer runs off the UI thread.
		mTimer1.scheduleAtFixedRate(mTimer1tsk, 0, 100);
		mFilePath = aFilePath;      
		
		mRecorder = new MediaRecorder();
        mRecorder.setOnInfoListener(new RecorderListener());
        
        mPapago = aPapago;
	}
	
	static void setRecordPath(String aNewPath) {
		mFilePath = aNewPath;
	}

	public void setPreviewHolder(SurfaceHolder holder){
    	mPreviewSurfaceHolder = holder;
		mPreviewSurfaceHolder.addCallback(this);

    }
    

	@Override
	public void surfaceChanged(SurfaceHolder holder,
			int format,
			int width, 
			int height) {
        Log.d("CameraTest", "SurfaceView.surfaceChanged was called" + format + width + height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
        Log.d("CameraTest", "SurfaceView.surfaceCreated was called");

		// Pausing released the old recorder, so resuming needs a new one, a new file name and a
		// full setup through startRecord.
		if (mState == S_PAUSE)
		{
			mFilePath = Papago.newVideoItemString();
			try{
				mRecorder = new MediaRecorder();  
		        mRecorder.setOnInfoListener(new RecorderListener());
		        startRecord();	
			}
	        catch (IOException e) {
	    		Log.d("CameraTest", "!!!C!!!");
	            e.printStackTrace();
	            Log.d("CameraTest", "Resume REC failed! " + e.toString());
	            mErrorHandler.post(doRecordErrorHandler);
	        }
			catch (IllegalStateException e){
				Log.d("CameraTest","!!!C1!!!");
				e.printStackTrace();
	        }
			catch (IllegalArgumentException  e){
				Log.d("CameraTest","!!!C2!!!");
				e.printStackTrace();
	        }
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
        Log.d("CameraTest", "SurfaceView.surfaceDestroyed was called");
        if (mState == S_RECORDING){
			// Pauses on the next tick, which resets and releases the recorder because its preview
			// surface is gone.
			mNextState = S_PAUSE;
			mChangeStateStepCountDown = 1;
        }
	}
	
	public void startRecord() throws java.io.IOException, IllegalStateException, IllegalArgumentException{
        /** set media recorder */

        //MediaRecorder.setVideoSource, MediaRecorder.setOutputFormat, MediaRecorder.setVideoEncoder, and MediaRecorder.setOutputFile.
        
		
		String state = Environment.getExternalStorageState();
        // Fails before touching the recorder, so the recorder's state is unchanged when storage is
        // missing.
        if(!state.equals(Environment.MEDIA_MOUNTED))  {
            throw new java.io.IOException("SD card is not mounted. It is " + state + ".");
        }
        File directory = new File(mFilePath).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new java.io.IOException("Path to file could not be created.");
        }
    	
		// MediaRecorder needs the source set before the output format, and the size and encoder
		// set after the format and before prepare.
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);  
	    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
	    mRecorder.setVideoSize(320, 240);
	    mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);  
        mRecorder.setPreviewDisplay(mPreviewSurfaceHolder.getSurface());
	    mRecorder.setOutputFile(mFilePath);
		// 120 s, which matches the 1200 ticks of 100 ms that onTimer allows in the recording
		// state.
		mRecorder.setMaxDuration(120000); // 2 Minutes
		
		// prepare() is called later from the timer loop
		mNextState = S_DATASRCREADY;
		// prepare runs on the timer about 1 s later, when the state enters S_DATASRCREADY.
		mChangeStateStepCountDown = 10;
	}

	public void stopRecord() {
		if (mState == S_RECORDING){
			Log.d("CameraTest", "stopRecord during recording");
			try{
				
				mRecorder.stop();
				// reset returns the recorder to its idle state so it can be configured again by
				// the next startRecord.
				mRecorder.reset();
				Log.d("CameraTest", "A mRecorder.stop()..." );
				
			} catch (IllegalStateException e){
				Log.d("CameraTest", "!!!A mRecorder.stop() called before start() !!!");
				e.printStackTrace();
			} catch (RuntimeException e)
			{
				Log.d("CameraTest", "!!!A");
				e.printStackTrace();
			}
			mNextState = S_INITIAL;
			mChangeStateStepCountDown = 1;
		}
		
	}


    public void releaseRecord() {
        if(mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        // Once the timer is cancelled, no scheduled state change takes place any more.
        mTimer1.cancel();
    }
    
    public void restartRecord() {
        if(mRecorder != null) {
            mRecorder.start();
        }
    }

    public void resetRecordObject() {
        if(mRecorder != null) {
            mRecorder.reset();
        }
    }
    
    private void onTimer() {
    	boolean bStateJustChanged = false;
    	
    	// Worked sequence: startRecord sets a countdown of 10, so after 10 ticks the state becomes
    	// S_DATASRCREADY and prepare runs. Three ticks later recording starts, 1200 ticks after
    	// that the state is S_RELEASED, and one tick later it is S_INITIAL.
    	if (mState != mNextState) {
    		mChangeStateStepCountDown--;
    		if (mChangeStateStepCountDown == 0) {
    			bStateJustChanged = true;
    		}
    	}
    	
    	
    	if(mTimer1StepCountDown >= 0) mTimer1StepCountDown--;
	    	
	    if ( bStateJustChanged ) {
			// Do something for leaveing a state
	    	switch (mState) {
		    	case S_DATASRCREADY :
		    		break;
		    	case S_RECORDING :
			        Log.d("CameraTest", "Stop REC");
		    		break;
		    	case S_INITIAL : 
		    		break;
		    	case S_RELEASED :
		    		break;
		    	case S_PAUSE : 
		    		Log.d("CameraTest", "Resume REC");
		    		// Leaving pause starts the recorder only when the next state is S_RECORDING.
		    		if (mNextState != S_RELEASED) 
		    			if (mNextState == S_RECORDING) mRecorder.start();
		    		break;
		    	case S_ERROR : 
		    		break;
	    	}
	    	
			// Update internal state for entering new state
	    	mState = mNextState;
	    	
			// Do something for entering the state
	    	switch (mState) {
	    	case S_DATASRCREADY : 
	    	{
		        Log.d("CameraTest", "Prepare data");	    		
			    try {
			    	mRecorder.prepare();
			    	
			        Log.d("CameraTest", "mRecorder.prepare()..." );
			    	// start recording a few timer steps later
					mNextState = S_RECORDING;
					mChangeStateStepCountDown = 3;
			    } 
			    catch (IOException e) {
		            e.printStackTrace();
		            //if prepare has failed, we need to reset recorder
		            mRecorder.reset();
		            mNextState = S_INITIAL;
		            mChangeStateStepCountDown = 1;
		    	}
		        catch (IllegalStateException e){
		        	e.printStackTrace();
		        }
		        break;
	    	}
			case S_RECORDING : 
		        Log.d("CameraTest", "Start REC");
			    try {
			    	mRecorder.start();
			        Log.d("CameraTest", "mRecorder.start()..." );
					mNextState = S_RELEASED;
					mChangeStateStepCountDown = 1200;
			    }
			    catch (Exception e)
			    {
			    	e.printStackTrace();
					mNextState = S_INITIAL;
					mChangeStateStepCountDown = 1;
					mErrorHandler.post(doRecordErrorHandler);
			    }
			    
				break;
			case S_INITIAL : 
				break;
			// Entering S_RELEASED makes no recorder call. It only schedules S_INITIAL for the next
			// tick.
			case S_RELEASED : 
				mNextState = S_INITIAL;
				mChangeStateStepCountDown = 1;
	    		break;
			case S_PAUSE : 
		        Log.d("CameraTest", "Pause REC");
			    try {
			    	resetRecordObject();
			    	mRecorder.release();
					// Nulled so that surfaceCreated builds a new recorder. Setting mNextState to
					// S_PAUSE below keeps the machine at rest until then.
					mRecorder = null;
		            Log.d("CameraTest","B mRecorder.stop()..." );
					
				} catch (IllegalStateException e)
				{
		            Log.d("CameraTest","!!!B mRecorder.stop() called before start() !!!");
					e.printStackTrace();
				} catch (RuntimeException e)
				{
		            Log.d("CameraTest","!!!B");
					e.printStackTrace();
				}
					
				mNextState = S_PAUSE;
	    		break;
			case S_ERROR : 
				break;
	    	}
    	}
	    	
    	else {
    		// Handling countdowns for state working

	    	switch (mState) {
	    		case S_INITIAL : break;
	    		case S_DATASRCREADY : 
	    			break;
	    		case S_RECORDING :
			        break;
	    		case S_RELEASED : break;
	    		case S_ERROR : break;
	    		case S_PAUSE : break;
	    	}
    	}
    }

	private final Runnable doRecordErrorHandler = new Runnable(){
	  	public void run()
	  	{
	  		recordErrorHandler();
	  	}
	};
	
	/**
	 * Runs through mErrorHandler. It shows the start-record error text and asks Papago to stop
	 * video recording.
	 */
	private void recordErrorHandler()
	{
		mPapago.ToastDisplay(R.string.alert_dialog_startrecordError);
		mPapago.StopRecordVideo();
	}		    
}
