/*
 * Queues spoken-text, wave-file, sample-buffer and silence items and plays them through one 16 kHz
 * mono 16-bit AudioTrack, using two threads. The TTS thread hands each queued item to
 * PlayStreamMgr.process, which delivers PCM buffers back through audioCallbackMethod into
 * mSampleQ, and the playback thread drains mSampleQ into the track. Volatile flags coordinate the
 * threads: mbTTSStart and mbTTSFinish are set by the producer side, mbPlayFinish by the track's
 * marker, and mbPause and mbStop by callers. Call init before play and release when done; play
 * does nothing while a previous run is still alive.
 */
package com.pelnevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.cyberon.engine.PlayStreamMgr;

import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PlayStreamAudio implements PlayStreamMgr.AudioCallback, AudioTrack.OnPlaybackPositionUpdateListener
{
	private static final String LOG_TAG = "PlayStreamAudio";
	public static final int RES_NO_RESULT = 1;
	public static final int RES_CALL_AT_LOCATION = 2;
	public static final int RES_CALL_LOCATIONS = 3;
	public static final int RES_NO_LOCATION = 4;
	public static final int RES_NO_PHONES = 5;
	public static final int RES_HOMONYM = 6;
	public static final int RES_HISTORYCALL = 7;
	public static final int RES_PLAY_MUSIC = 8;
	public static final int RES_PLAY_MUSIC_EMPTY = 9;

	private PlayStreamMgr mStreamMgr;
	private AudioTrack mAudioTrack = null;
	
	private Handler mHandler;
	private volatile ConcurrentLinkedQueue<Vector<Object>> mItemList;
	private volatile ConcurrentLinkedQueue<byte[]> mSampleQ;
	
	private volatile boolean mbPause;
	private volatile boolean mbStop;
	private volatile boolean mbTTSFinish;
	private volatile boolean mbTTSStart;
	private volatile boolean mbPlayFinish;

	private volatile Thread mPlayThread = null;
	private volatile Thread mTTSThread = null;
	private int mPlayResult = RES_NO_RESULT;
	private int mMinSize = 0;
	
	private int mCountFrames = 0;
	private int mSizeCount = 0;
	private int mBuffSize = 0;
	/**
	 * Upper bound, in bytes, on audio held in mSampleQ; the callback blocks while a new buffer
	 * would exceed it.
	 */
	private final static int MAX_SIZE = 2000000;
	/**
	 * Guards updates to mBuffSize, which both threads change.
	 */
	private static Object lock = new Object();

	public PlayStreamAudio(Handler handler)
	{
		mHandler = handler;
		mItemList = new ConcurrentLinkedQueue<Vector<Object>>();
		mSampleQ = new ConcurrentLinkedQueue<byte[]>();
	}
	
	public boolean init(String sLibPath, String sDataPath)
	{
		mStreamMgr = new PlayStreamMgr(this);
		if (!mStreamMgr.init(sLibPath, sDataPath))
			return false;
		else {
			// The track buffer is ten times the platform minimum for this format.
			mMinSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) ;
			mMinSize = mMinSize * 10;	
			
			if(mAudioTrack == null)
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                AudioFormat.ENCODING_PCM_16BIT, mMinSize,AudioTrack.MODE_STREAM);
							
			return true;
		}
	}
	
	public void release()
	{
		stop();
		
		mStreamMgr.release();
		if(mAudioTrack != null)
		{
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void clearItems()
	{
		mItemList.clear();
	}
	
	public void addTTSAudioItem(String msg, int ttsType)
	{
		StringBuffer sb = new StringBuffer();
		sb.append('A');
		// Each message gets the prefix 'A' plus a letter offset by ttsType; e.g. ttsType 2 gives
		// "AC" before the text.
		sb.append((char)('A' + ttsType));
		sb.append(msg);
		msg = sb.toString();
		addAudioItem(1, msg);
	}

	public void addWaveFileAudioItem(String filePath)
	{
		addAudioItem(3, filePath);
	}
	
	public void addWaveBufferAudioItem(short[] samples, boolean is16k)
	{
		if (samples.length > 0)
		{
			// The first sample is overwritten with a rate flag (0 for 16 kHz, 1 otherwise), which
			// changes the caller's array; an empty array is dropped.
			samples[0] = (short) (is16k ? 0 : 1);
			addAudioItem(4, samples);
		}
	}
	
	public void addSilenceAudioItem(int len)
	{
		int[] lens = new int[1];
		lens[0] = len;

		addAudioItem(5, lens);
	}

	/**
	 * Each item is a Vector holding an int[1] type code (1 text, 3 file path, 4 samples, 5
	 * silence) followed by its payload; this is the array form that PlayStreamMgr.process
	 * receives.
	 */
	private void addAudioItem(int type, Object obj)
	{			
		Vector<Object> Item = new Vector<Object>();
		int[] typeArray = new int[1];
		typeArray[0] = type;
		Item.add(typeArray);
		Item.add(obj);

		mItemList.add(Item);
	}	

	private Runnable mPlaybackRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// play() zeroes mMinSize before this thread starts, so it is recomputed here.
			if (mMinSize == 0)
				mMinSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

			// A failed size query ends the run early and marks it stopped, so the TTS thread quits
			// too.
			if( mMinSize == AudioTrack.ERROR_BAD_VALUE || mMinSize == AudioTrack.ERROR)	{
				mbPause = true;
				mbStop = true;
				mbTTSStart = false;
				mbTTSFinish = false;
				mPlayThread = null;
				return;
			}
			
			int nCount = 0;
			
			mMinSize = mMinSize * 10;

			// Wait until the TTS thread has produced samples or finished
			while (!mbTTSStart || mSampleQ.size() == 0)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				if (mbTTSFinish || mbStop)
					break;

				nCount ++;
			}
			
			// A track released at the end of an earlier run is recreated here with the enlarged
			// buffer.
			if(mAudioTrack == null && mMinSize>0)
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
		                AudioFormat.ENCODING_PCM_16BIT, mMinSize,AudioTrack.MODE_STREAM);

			if (mAudioTrack != null)
			{
				mAudioTrack.setPlaybackPositionUpdateListener(PlayStreamAudio.this);
				// Waits for the track to initialize and gives up only if the run is stopped.
				while (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED)
				{
					try{Thread.sleep(30);}catch(InterruptedException ie){}
					if (mbStop) break;
				}
	
					mAudioTrack.play();

				while (!mbStop)
				{
					byte[] byABuff = mSampleQ.poll();
					
					if(byABuff == null)
					{
						try
						{
							Thread.sleep(400);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						synchronized (lock)	{
							// Frees room for the producer callback before the write, which can
							// block.
							mBuffSize -= byABuff.length;
						}

						mAudioTrack.write(byABuff, 0, byABuff.length);
						// The marker is at the end of all audio queued so far; reaching it ends the TTS thread.
						mAudioTrack.setNotificationMarkerPosition(mCountFrames);
					}
									
					// Pause is checked after each buffer: the track is paused, the flag is polled
					// every 200 ms, and playback resumes only if the run is neither paused nor
					// stopped.
					if (mbPause)
					{
						mAudioTrack.pause();
						while (mbPause)
						{
							try
							{
								Thread.sleep(200); 
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							if (mbStop)
								break;
						}
						if(!mbPause && !mbStop){
							mAudioTrack.play();
						}	
					}
					
					// A normal end needs both a finished producer and an empty queue.
					if (mbTTSFinish && (mSampleQ.size() == 0))
						break;
				}
				// Stopping discards queued samples, while a normal end flushes the track instead;
				// either way the track is released and set to null.
				if (mbStop)
				{
					mAudioTrack.stop();
					mAudioTrack.release();
					mAudioTrack = null;
					
					mSampleQ.clear();
				}
				else
				{
					mAudioTrack.flush();
					mAudioTrack.release();
					mAudioTrack = null;
				}			
			}

			mPlayThread = null;
		}
	};
	
	private Runnable mTTSRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Counters restart on each run; the callback adds to them as process() delivers audio.
			mCountFrames = 0;
			mSizeCount = 0;
			mBuffSize = 0;
			Vector<Object> Item =  mItemList.poll();	
			while (Item != null)
			{
				mStreamMgr.process(Item.toArray());
				
				if(mbStop)
					break;
				
				Item =  mItemList.poll();	
				// With no item queued, it polls every 100 ms until one arrives, the run is
				// stopped, or the track's end marker has been reached.
				while(Item == null)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					if (mbStop || mbPlayFinish)
						break;

					Item =  mItemList.poll();	
				}
			}
			
			if (mbStop)
				mItemList.clear();

			// Lets the playback loop exit once mSampleQ is drained.
			mbTTSFinish = true;			
			mTTSThread = null;
		}
	};	
	
	public void play()
	{
		// Only one run at a time, and only when items are queued.
		if (mTTSThread != null || mPlayThread != null || mItemList.isEmpty())
			return;
	
		mbPause = false;
		mbStop = false;
		mbTTSStart = false;
		mbTTSFinish = false;
		mbPlayFinish = false;
		mMinSize = 0;
		
		mPlayThread = new Thread(mPlaybackRunnable);
		mTTSThread = new Thread(mTTSRunnable);

		// Both threads are new on each run; each runnable nulls its own thread field on exit,
		// which lets play start again.
		mTTSThread.start();
		mPlayThread.start();
	}
	
	public void stop()
	{		
		// Does nothing once stopping. Otherwise it blocks until both threads end.
		if (mbStop == true)
			return;

		mbStop = true;
		
		try
		{
			// The TTS thread is joined first; its callback sees mbStop and stops the stream
			// manager.
			if (mTTSThread != null)
			{
				mTTSThread.join();
				mTTSThread = null;
			}
			
			if (mPlayThread != null)
			{
				mPlayThread.join();					
				mPlayThread = null;
			}
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	public int getPlayResult()
	{
		return mPlayResult;
	}
	
	@Override
	public int audioCallbackMethod(int lpVoid, byte[] wavBuf, int size)
	{		
		if(mbTTSStart == false)
			mbTTSStart = true;		
		
		if(mbStop == false) {
			// Wait while the buffered sample queue is full
			while (true)
			{	
				// This is back-pressure: the producer sleeps in 100 ms steps until the buffer fits
				// under MAX_SIZE or the run is stopped.
				if(mBuffSize + size <= MAX_SIZE) 
				{
					mSampleQ.add(wavBuf);
					// Frames are the byte count halved, since each mono 16-bit frame is two bytes;
					// a 3200-byte buffer adds 1600 frames.
					mCountFrames += size>>1;
					mSizeCount += wavBuf.length;
		
					synchronized (lock)
					{
						mBuffSize += wavBuf.length;
					}
			
					break;
				}
				
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				if (mbStop)
				{
					mStreamMgr.stop();
					return 0;
				}	
			}
		}
		else {
			mStreamMgr.stop();
			return 0;
		}
		
		return 0;
	}

	@Override
	public void onMarkerReached(AudioTrack track)
	{
		// Tells the TTS thread that playback has reached the end of the audio written so far.
		mbPlayFinish = true;
		try	{
			track.stop();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onPeriodicNotification(AudioTrack track)
	{
	}
}
