/*
 * Draws a map frame rendered by native code, flipped and scaled, then overlays an optional MJPEG
 * camera frame and a demo label. Resume starts a Handler loop that invalidates the view and
 * reposts itself until Stop, so onDraw runs over and over. Each draw asks PapagoJNI to update the
 * map and copies its pixel buffer into the bitmap. OpenCCTV opens the camera stream, and each draw
 * starts at most one background frame read, whose result appears on a later draw. initBitmapBody
 * must run first, since onDraw draws nothing while the bitmap is null.
 */
package com.pelnevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import com.pelnevan.M10General.Papago;

import java.io.IOException;

public class BitmapView extends View{
	private int SCREEN_W = 320;
	private int SCREEN_H = 480;
	private static final int DELAY_TIME = 0;
	private static final int TEXT_SIZE = 24;
	private String m_URL = "http://cif.nfreeway.gov.tw/live-view/mjpg/video.cgi?camera=108";
	
	private boolean b_is_stopping = true;
	private MjpegInputStream mIn = null;
	long lastTime = 0;
	
	// CCTV
	private int nCCTVMode = 1; // 1: read a new frame on every draw, 0: read a single frame only
	private boolean bCCTVUpdateScreen  = true;
	/**
	 * Volatile because the reader thread writes these and the UI thread reads them in onDraw.
	 */
	private volatile boolean bCCTVReading = false;
	private volatile Bitmap m_CctvBmp = null;
	private int m_nCctvPosX = 0;
	private int m_nCctvPosY = 0;
	private int m_nCctvScreenW = 200;
	private int m_nCctvScreenH = 200;
	
    public BitmapView(Context context) {
    	super(context);
        // Flips vertically and then shifts down by the screen height, so bottom-up rows appear
        // upright: with a height of 480, row y=0 lands at 480 and row y=480 lands at 0.
        m_matrix.setScale(1,-1);
        m_matrix.postTranslate(0.0f, Papago.dsp.heightPixels);
        paint.setDither(true);
    }
    
    public void initBitmapBody(int width, int height) {
    	SCREEN_W = width;
    	SCREEN_H = height;
        m_matrix.setScale(1,-1);
        m_matrix.postTranslate(0.0f, height);
        // The buffer copied into this bitmap in onDraw must hold at least width*height*4 bytes,
        // because ARGB_8888 uses four bytes per pixel.
        bmp = Bitmap.createBitmap(SCREEN_W, SCREEN_H, Bitmap.Config.ARGB_8888);
    }
    
    
    public void SetCCTVPos(int pos_x, int pos_y)
    {
    	m_nCctvPosX = pos_x;
    	m_nCctvPosY = pos_y;
    }    
    
    public void SetCCTVScreen(int screen_w, int screen_h)
    {
    	m_nCctvScreenW = screen_w;
    	m_nCctvScreenH = screen_h;
    }
    
    public boolean OpenCCTV( String strURI)
    {
    	boolean bResult = true;
    	// Closes any earlier stream first, so only one stream is open at a time. A null URI
    	// reopens the last URL used.
    	CloseCCTV();
    	if( strURI != null)
    		m_URL = strURI;
    	mIn = MjpegInputStream.read(m_URL);
    	
    	if( mIn != null)
    		bCCTVUpdateScreen = true;
    	else
    	{
    		// When the stream fails to open, mIn stays null, so onDraw skips the camera part
    		// entirely.
    		bCCTVUpdateScreen = false;
    		bResult = false;
    	}
    	
    	return bResult;
    }
    
    public void CloseCCTV()
    {
    	if (mIn != null)
    	{
    		try
    		{
    			mIn.close();
    		}
    		catch (IOException e)
    		{;}
    	}
    	// Cleared even if close failed. A reader thread already running keeps its own local
    	// reference to the old stream.
    	mIn = null;
    }
    
    public void SetCCTVMode( int nMode)
    {
    	if( nMode == 1)
    		nCCTVMode = 1;
    	else
    		nCCTVMode = 0;
    }
    
    private final Paint paint = new Paint();
    
    //create a handler for this view
    private final Handler handler = new Handler();
    private final Runnable updateScreen = new Runnable(){
		@Override
		public void run() {

			if(!b_is_stopping)
				update();
		}
    };

    private Bitmap bmp = null;
    Matrix m_matrix = new Matrix();
    
    /**
     * Each pass queues the next one with no delay, so the loop runs as fast as the main thread's
     * queue allows until b_is_stopping is set.
     */
    private void update(){
    	
    	invalidate();
    	handler.post(updateScreen);
   
    }
    
    @Override
    public void onDraw(Canvas canvas){
    	if (bmp != null)	
    	{
	    	PapagoJNI.updateMap();    	
	    	bmp.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
	    	// The copy advances the buffer position, so it is rewound here and the next draw reads
	    	// from the start again.
	    	PapagoJNI.bmp_buffer.position(0);
	    	
	    	// The native scale factors size the map, and the negative Y scale flips it. This also
	    	// resets the matrix that the camera overlay below reuses.
	    	m_matrix.setScale(PapagoJNI.OnScaleThreshold_X, -PapagoJNI.OnScaleThreshold_Y);
	    	m_matrix.postTranslate(0.0f, PapagoJNI.ScreenHeightBefore);
	    	
			if(Papago.bImageUpside)
				canvas.rotate(359.98f, bmp.getWidth()/2, bmp.getHeight()/2); 
			
	    	canvas.drawBitmap(bmp, m_matrix, paint);
	    	
	    	// CCTV
	    	if( mIn != null)
	    	{
	    		if(bCCTVUpdateScreen)
	    		{
		    		if(!bCCTVReading)
		    		{
			    		// The frame is read off the UI thread, one read at a time, and shows at a later draw.
			    		// A failed read keeps the previous frame on screen.
			    		bCCTVReading = true;
			    		final MjpegInputStream in = mIn;
			    		new Thread(new Runnable() {
			    			@Override
			    			public void run() {
			    				try
			    				{
			    					m_CctvBmp = in.readMjpegFrame();
			    				}
			    				catch (IOException e)
			    				{;}
			    				bCCTVReading = false;
			    			}
			    		}).start();
		    		}
		    		
		    		// In mode 0, screen updates are switched off once a read has been started, so
		    		// only one frame is fetched per OpenCCTV.
		    		if(nCCTVMode == 0)
		    			bCCTVUpdateScreen = false;
	    		}
	    		if( m_CctvBmp != null)
	    		{	    		
	    			float Bh = m_CctvBmp.getHeight();
	    			float Bw= m_CctvBmp.getWidth();
	    			// Stretches the frame to the target box. For example, a 400x300 frame in the
	    			// default 200x200 box gives Sw 0.5 and Sh about 0.667, and the result is then
	    			// moved to m_nCctvPosX, m_nCctvPosY.
	    			float Sh = m_nCctvScreenH/Bh;
	    			float Sw = m_nCctvScreenW/Bw;
	    			m_matrix.setScale(Sw, Sh);
	    			m_matrix.postTranslate( m_nCctvPosX, m_nCctvPosY);
	    			canvas.drawBitmap(m_CctvBmp, m_matrix, paint);
	    		}
	    	}
	    	
	    	if(Papago.m_nDemoMode == 1){
		    	paint.setColor(Color.RED);
				paint.setTextSize(64);
	    	    canvas.drawText("DEMO", SCREEN_W/2-86, SCREEN_H/2-50, paint);
	    	}
	    	
    	}
    	
    }
    
    /**
     * The posted runnable checks this flag and stops reposting, which ends the loop.
     */
    public void Stop() { b_is_stopping = true; }
	public void Resume() {
		// Only starts the loop when stopped, and drops a pass still posted from before the stop,
		// so there is never a second loop.
		if(b_is_stopping) {
			b_is_stopping = false;
			handler.removeCallbacks(updateScreen);
			update();
		}
	}
    
    /**
     * Paces a loop at a fixed frame rate. For 16 fps a frame lasts 0.0625 s, and each elapsed()
     * call adds the real time passed and subtracts one frame.
     */
    class FPSTimer
    {
    	private int mFPS;
    	private double mSecPerFrame;
    	private double mSecTiming;
    	private long mCur;
    	public FPSTimer(int fps)
    	{
    		mFPS = fps;
    		reset();
    	}
    	
    	public void reset()
    	{
    		mSecPerFrame = 1.0/mFPS;
    		mCur = System.currentTimeMillis();
    		mSecTiming = 0;	
    	}
    	
    	public boolean elapsed()
    	{
    		boolean ret = true;
    		long next = System.currentTimeMillis();
    		long passage_time = next - mCur;
    		mCur = next;
    		
    		mSecTiming += passage_time/1000.0;
    		mSecTiming -= mSecPerFrame;
    		// Traces from a fresh reset: after 0.02 s the balance is -0.0425, so it sleeps 42 ms
    		// and returns true. After 0.1 s it is 0.0375, so it returns false. After 0.2 s it is
    		// 0.1375, more than one frame behind, so it resets and returns true.
    		if (mSecTiming > 0)
    		{
    			if (mSecTiming > mSecPerFrame)
    			{
	    			reset();
    			}
    			else
    			{
    				ret = false;
    			}
    		}
    		else
    		{
    			try {
					Thread.sleep((long)(-mSecTiming*1000));
				} catch (InterruptedException e) {}
    		}
    		
    		
    		return ret;
   		}
    }
    
    int fps = 0;
    long cur = System.currentTimeMillis();
    private FPSTimer fps_timer = new FPSTimer(16);
}
