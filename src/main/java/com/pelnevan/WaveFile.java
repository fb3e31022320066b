/*
 * Writes PCM WAV files into app-private storage, and parses and plays WAV data through AudioTrack.
 * A writer must be used in order: construct, setFormat to lay down the 44-byte header with zero
 * size fields, writeData any number of times to append after the header, then close to patch both
 * size fields from the running byte count. readHeader leaves its stream at the first PCM byte for
 * readWavPcm. playStream and playStatic share the static s_mAudioTrackStore cache, which cleanup
 * empties.
 */
package com.pelnevan;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WaveFile {
	
	/**
	 * Filled by readHeader; dataSize is the data chunk's byte length, used by readWavPcm as its
	 * buffer size and by playStatic as the minimum track buffer.
	 */
	public static class WavInfo {
		public WavInfo(int rate, int channels, int bits, int dataSize) {
			this.rate = rate;
			this.channels = channels;
			this.bits = bits;
			this.dataSize = dataSize;
		}
		
		public int rate;
		public int channels;
		public int bits;
        public int dataSize;
	}
	
	private static final String RIFF_HEADER = "RIFF";
    private static final String WAVE_HEADER = "WAVE";
    private static final String FMT_HEADER = "fmt ";
    private static final String DATA_HEADER = "data";

    /**
     * 12 bytes of RIFF header, 24 of fmt chunk and 8 of data chunk header.
     */
    private static final int HEADER_SIZE = 44;

    private static final String CHARSET = "ASCII";

    private DataOutputStream mDataStream = null;
    private FileOutputStream mFileStream = null;
    /**
     * Running count of PCM bytes written; both the append offset past the header and the size that
     * close writes.
     */
    private int mSampleSizeInByte = 0;
    
    /**
     * playStream, cleanup and the keep-in-store path of playStatic dereference this map, so it
     * must hold a map before they run.
     */
    static public HashMap<String, AudioTrack> s_mAudioTrackStore;
    
	/**
	 * MODE_PRIVATE replaces any existing file of that name. DataOutputStream writes straight
	 * through to the file stream, so moving the file channel steers where the next write lands.
	 */
	public WaveFile(Context context, String filename) throws FileNotFoundException {
        mFileStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
        mDataStream = new DataOutputStream(mFileStream);
  }

    public void close() throws IOException {
        setDataSize(mSampleSizeInByte);

        mDataStream.flush();
        mDataStream.close();
        mFileStream.close();
    }
    
    public void setFormat(int bitsPerSample, int channelsPerFrame,
            int sampleRate) throws IOException {
    	
    	mFileStream.getChannel().position(0);
    	
    	mDataStream.writeByte('R');
    	mDataStream.writeByte('I');
    	mDataStream.writeByte('F');
    	mDataStream.writeByte('F');
    	mDataStream.writeInt(0);	// placeholder, filled in by setDataSize
    	mDataStream.writeByte('W');
    	mDataStream.writeByte('A');
    	mDataStream.writeByte('V');
    	mDataStream.writeByte('E');
    	mDataStream.writeByte('f');
    	mDataStream.writeByte('m');
    	mDataStream.writeByte('t');
    	mDataStream.writeByte(' ');
    	// DataOutputStream writes big-endian, so each multi-byte field is byte-reversed to WAV's
    	// little-endian order; 16 is the fmt chunk length and tag 1 means linear PCM.
    	mDataStream.writeInt(Integer.reverseBytes(16));
    	mDataStream.writeShort(Short.reverseBytes((short)1));
    	mDataStream.writeShort(Short.reverseBytes((short)channelsPerFrame));
    	mDataStream.writeInt(Integer.reverseBytes(sampleRate));
    	// For 16000 Hz mono 16-bit: byte rate 16000*1*16/8 = 32000, block align 1*16/8 = 2.
    	mDataStream.writeInt(Integer.reverseBytes(sampleRate*channelsPerFrame*bitsPerSample/8));
    	mDataStream.writeShort(Short.reverseBytes((short)(channelsPerFrame*bitsPerSample/8)));
    	mDataStream.writeShort(Short.reverseBytes((short)bitsPerSample));
    	mDataStream.writeByte('d');
    	mDataStream.writeByte('a');
    	mDataStream.writeByte('t');
    	mDataStream.writeByte('a');
    	mDataStream.writeInt(0);	// placeholder, filled in by setDataSize

        mDataStream.flush();
    }

    public void writeData(byte []dataBuffer) throws IOException {
        // Seeking to header plus bytes written appends after the previous call even if setFormat
        // moved the channel back to 0.
        mFileStream.getChannel().position(mSampleSizeInByte + HEADER_SIZE);
    	mDataStream.write(dataBuffer);
    	mDataStream.flush();
    	mSampleSizeInByte += (dataBuffer.length);
    }
    
    public void writeData(short []dataBuffer) throws IOException {
        mFileStream.getChannel().position(mSampleSizeInByte + HEADER_SIZE);
        // Each short becomes two little-endian bytes (0x1234 is stored as 0x34, 0x12), so the
        // count grows by twice the array length.
        ByteBuffer bBuf = ByteBuffer.allocate(dataBuffer.length*2);
        bBuf.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < dataBuffer.length; i++) {
        	bBuf.putShort(dataBuffer[i]);
        }
        
    	mDataStream.write(bBuf.array());
    	mDataStream.flush();
    	mSampleSizeInByte += (bBuf.array().length);
    }


    public int getSize() {
        return mSampleSizeInByte;
    }
    
    private void setDataSize(int nSize) throws IOException {
    	// The RIFF size counts everything after its own 8-byte id and size: 32000 data bytes give
    	// 32000+44-8 = 32036, stored at offset 4; offset 40 holds the data size.
    	int nChunkSize = nSize+HEADER_SIZE-8;
        
        // Write size to RIFF header
        mFileStream.getChannel().position(4);
        mDataStream.writeInt(Integer.reverseBytes(nChunkSize));
        mDataStream.flush();
        
        // Write size to Subchunk2Size field
        mFileStream.getChannel().position(40);
        mDataStream.writeInt(Integer.reverseBytes(nSize));
        mDataStream.flush();         
        
    }

    public static class WavException extends Exception {
    }
    
    /**
     * The message is only logged; the thrown WavException carries none.
     */
    public static void checkFormat(boolean expression, String message) throws WavException {
    	if (!expression) {
    		Log.d("papagoActivity", "WavException: "+message);
    		throw (new WavException());
    	}
    }

    /**
     * Reads 44 bytes in one call and checks fixed offsets: format at 20, channels at 22, rate at
     * 24, bits at 34. It accepts linear PCM with 1 or 2 channels, 11025 to 48000 Hz and 8 or 16
     * bits.
     */
    public static WavInfo readHeader(InputStream wavStream) throws IOException, WavException {
    	 ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
    	        header.order(ByteOrder.LITTLE_ENDIAN);
    	wavStream.read(header.array(), header.arrayOffset(), header.capacity());
    	  	  header.rewind();
              byte[] strRiff = new byte[4];
              header.get(strRiff, header.position(), 4);
              header.position(20);
              int format = header.getShort();
              WaveFile.checkFormat(format == 1, "Unsupported encoding: " + format); // 1 means Linear PCM
              int channels = header.getShort();
              WaveFile.checkFormat(channels == 1 || channels == 2, "Unsupported channels: " + channels );
              int rate = header.getInt();
              WaveFile.checkFormat(rate <= 48000 && rate >= 11025, "Unsupported rate: "+rate);
              header.position(header.position() + 6);
              int bits = header.getShort();
              WaveFile.checkFormat(bits == 16 || bits == 8, "Unsupported bits: "+bits);
              int chunkId = header.getInt();
              
              // 0x61746164 is "data" read as a little-endian int. For any other chunk its size is
              // read and skipped in the stream, and the next 8-byte chunk header is read into the
              // buffer start, so the id is at 0 and the size at 4.
              while(chunkId != 0x61746164/*"data"*/) {
                  Log.d("papagoActivity", "Skipping non-data chunk");
                  int size = header.getInt();
                  wavStream.skip(size);
                  header.rewind();
                  wavStream.read(header.array(), header.arrayOffset(), 8);
                  header.rewind();
                  chunkId = header.getInt();
              }
              // The size sits at offset 40 if no chunk was skipped, else at 4; zero or negative
              // sizes are rejected.
              int dataSize = header.getInt();
              
              WaveFile.checkFormat(dataSize > 0, "wrong datasize: "+dataSize);
              
              return new WavInfo(rate, channels, bits, dataSize);
    }
    
    public static byte[] readWavPcm(WavInfo w, InputStream data) throws IOException {
            byte[] pcm = new byte[w.dataSize];
            // A stream may return less than asked in one read; a short file leaves the rest silent.
            int n = 0, r;
            while (n < pcm.length && (r = data.read(pcm, n, pcm.length - n)) != -1)
                n += r;
            return pcm;
    }
    
    private static int channelConfig(WavInfo w) {
        return w.channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
    }

    /**
     * Keeps one MODE_STREAM track per rate/bits/channels key, for example "16000Hz_16bits_MONO:STREAM", and
     * reuses it across calls.
     */
    public static void playStream(WavInfo w, byte[] wavBytes) {
    	int intSize = AudioTrack.getMinBufferSize(w.rate, channelConfig(w),
                w.bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
        String strKey = w.rate+"Hz_"+w.bits+"bits_"+(w.channels == 2 ? "STEREO" : "MONO")+":STREAM";
        AudioTrack track = s_mAudioTrackStore.get(strKey);
        if (null == track) {
	        track = new AudioTrack(AudioManager.STREAM_MUSIC, w.rate, channelConfig(w),
	                w.bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
	                intSize, AudioTrack.MODE_STREAM);
	        Log.d("papagoActivity", "AudioTrack map add: " + strKey);
	        s_mAudioTrackStore.put(strKey, track);
        }
        // WAV_time counts playbacks in progress; WAV_LastTime records when the latest ended, as
        // nanoTime divided by al_nano2milli.
        PapagoJNI.WAV_time++;
        track.play();
        // In stream mode write blocks until every byte is queued, so it returns near the clip's
        // end.
        track.write(wavBytes, 0, wavBytes.length);
        track.stop();
        PapagoJNI.WAV_time--;
        PapagoJNI.WAV_LastTime = System.nanoTime()/PapagoJNI.al_nano2milli;
}    
    
    /**
     * After this, each later play call creates a new track for its key.
     */
    public static void cleanup() {
    	// release all the tracks
    	Set<Map.Entry<String, AudioTrack>> es = s_mAudioTrackStore.entrySet();
    	Iterator<Map.Entry<String, AudioTrack>> iter = es.iterator();
    	while (iter.hasNext()) {
    		Map.Entry<String, AudioTrack> e = iter.next();
    		AudioTrack track = e.getValue();
    		track.release();
    	}
    	
    	s_mAudioTrackStore.clear();
    	
    	return;
    }
    
    /**
     * Plays the whole clip from a MODE_STATIC track buffered to at least w.dataSize bytes. It
     * stops after nSleepTimeInMilliseconds, so that value decides how much is heard; an
     * interrupted sleep stops playback early.
     */
    public static void playStatic(WavInfo w, byte[] wavBytes, boolean bKeepInStore, int nSleepTimeInMilliseconds) {
    	int intSize = AudioTrack.getMinBufferSize(w.rate, channelConfig(w),
                w.bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
    	
    	if (!bKeepInStore) {
    		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, w.rate, channelConfig(w),
    	            w.bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
    	                      intSize > w.dataSize ? intSize : w.dataSize, AudioTrack.MODE_STATIC);
            PapagoJNI.WAV_time++;
    		// A static track must have its data written before play.
    		track.write(wavBytes, 0, wavBytes.length);
    		track.play();
    		try {
    			Thread.sleep(nSleepTimeInMilliseconds);
			} catch (InterruptedException e) {
			}
    		track.stop();
            PapagoJNI.WAV_time--;
            PapagoJNI.WAV_LastTime = System.nanoTime()/PapagoJNI.al_nano2milli;
    		
    		track.release();
    	}
    	else {
            // The size suffix, as in 16000Hz_16bits_MONO:STATIC_buf32000, gives same-format clips
            // of different lengths separate tracks.
            String strKey = w.rate+"Hz_"+w.bits+"bits_"+(w.channels == 2 ? "STEREO" : "MONO")+":STATIC_buf"+w.dataSize;
	        AudioTrack track = s_mAudioTrackStore.get(strKey);
	        if (null == track) {
		        track = new AudioTrack(AudioManager.STREAM_MUSIC, w.rate, channelConfig(w),
		                w.bits == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT,
		                                  intSize > w.dataSize ? intSize : w.dataSize, AudioTrack.MODE_STATIC);
		        Log.d("papagoActivity", "AudioTrack map add: " + strKey);
	        	s_mAudioTrackStore.put(strKey, track);
	    		track.write(wavBytes, 0, wavBytes.length);
	        }
	        else {
	        	// A cached track replays the data written when it was created; reloadStaticData
	        	// rewinds it, and wavBytes is not written on this path.
	        	track.reloadStaticData();
	        }
        	
            PapagoJNI.WAV_time++;
    		track.play();
    		try {
    			Thread.sleep(nSleepTimeInMilliseconds);
			} catch (InterruptedException e) {
			}
    		track.stop();
            PapagoJNI.WAV_time--;
            PapagoJNI.WAV_LastTime = System.nanoTime()/PapagoJNI.al_nano2milli;
	        return;	        
	    }
    }
   
}
