/*
 * Runs a consumer loop that takes WAV file paths from a blocking queue, reads each header and its
 * PCM data through WaveFile, and plays it. It then notifies any thread waiting on the same String
 * object. The loop ends only when the thread is interrupted, which unblocks take().
 */
package com.pelnevan;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

class PCMAudioTrack implements Runnable {

    private final BlockingQueue<String> queue;

    PCMAudioTrack(BlockingQueue<String> pcm_q) {
	queue = pcm_q;
    }
    
    @Override
    public void run() {
    	try
    	{
    		while (true)
    		{
    		
	    		String str = queue.take();
	
	    		// The lock is the queued String instance itself, so a producer must wait on that
	    		// exact object, not on an equal copy.
	    		synchronized(str)
		        {    	
			        try (FileInputStream fin = new FileInputStream(new File(str)))
			        {
			        	WaveFile.WavInfo info = WaveFile.readHeader(fin);
			        	byte[] pcmdata = WaveFile.readWavPcm(info, fin);
			        	WaveFile.playStream(info, pcmdata);			        	
			
			        }
			        catch (FileNotFoundException e)
			        {
			            e.printStackTrace();
			            Log.d("papagoActivity", "FileNotFoundException !!!!!!!!!!" + str);
			        }
			        catch (WaveFile.WavException e)
			        {
			            e.printStackTrace();
			            Log.d("papagoActivity", "FileNotFoundException !!!!!!!!!!" + str);
			        }
			        catch (IOException e)
			        {
			            e.printStackTrace();
			            Log.d("papagoActivity", "FileNotFoundException !!!!!!!!!!" + str);
			        }
			        
			        // Reached after success and after each caught error, so a waiter is woken even
			        // when the file fails to play.
			        str.notify();
		        }
    		}
    		 
    	}
    	catch (InterruptedException irex)
	    {    		
	    }
  }
}
