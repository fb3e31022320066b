/*
 * Bridges the Android activity and a native navigation library: static native methods carry calls
 * into the library, and static Java methods carry calls back from it. init must run first, because
 * it stores the activity that most callbacks use, picks a UI size from the Organic folders,
 * resolves a device ID and starts the audio thread. GPS state flows from UpdateGPSStatus through
 * UpdateGPS into updateLocationInfo. A self-reposting timer drops the status back to 1 when no fix
 * has been stamped for 3000 ms. Sounds either play directly or go through a bounded queue to a
 * worker thread.
 */
package com.pelnevan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.velrenia.geo.ProfilePoiGpsDataData;

public class PapagoJNI {
	static Papago mActivity = null;
	public static LocationManager locationManager = null;
	/**
	 * Compared by updateTimer against SystemClock.elapsedRealtime(), so it must hold a value from
	 * that same clock in milliseconds; once it is more than 3000 ms old, the status is set to 1 on
	 * each tick.
	 */
	public static long GPS_TIMER = 0;
	public static int WAV_time = 0;
	public static long WAV_LastTime = 0;
	static long using_wifi_timer = 0;
	public static boolean loactionComeFrom3G_Wifi = false;
	public static int UpdateGPS_3secCount = 0;
	public static int al_gps_test_Endtime =  10000;
	public static long al_gps_test_Lasttime = 0;
	public static long al_gps_test_Lasttime_period = 0;
	
	public static long al_gps_simulate_Endtime = 6000;
	/**
	 * Nanoseconds per millisecond; UpdateGPS divides System.nanoTime() by it so that
	 * loc_status_updated is in milliseconds.
	 */
	public static long al_nano2milli = 1000000;
	public static long al_gps_simulate_Lasttime = 0;
	public static int al_gps_simulate_max = 3;
	public static int al_gps_snr_num = 0;
	public static int gps_event_satellite_status_update_count = 0;
	
	public static boolean init = false;

	/**
	 * GetDisplayPixels sets these pairs: the key thresholds are UI size divided by screen size,
	 * and the scale thresholds are the inverse.
	 */
	public static float OnKeyThreshold_X = 1.0f;
	public static float OnKeyThreshold_Y = 1.0f;
	public static float OnScaleThreshold_X = 1.0f;
	public static float OnScaleThreshold_Y = 1.0f;
	public static int ScreenHeightBefore = 0;	

	static float xdpi = 0;
	static float ydpi = 0;
	/**
	 * The chosen UI folder size, written only when GetLowerDisplayPixels finds a folder that fits;
	 * it stays 0 until then, and a later call that finds nothing leaves it unchanged.
	 */
	public static int width = 0;
	public static int height = 0;
	public static int nJNIVersionCode = 20110118;
	static int pixel_format = 0;
	static AssetManager asset_manager = null;
	public static GPSListener gpsListener = new GPSListener();
	static GPSStatusListener statusListener = new GPSStatusListener();
	
	public static final int PPG_AudioStreamType = AudioManager.STREAM_MUSIC;
	private static final int DEVICEID_TYPE_NA = 0;
	private static final int DEVICEID_TYPE_IMEI = 1;
	private static final int DEVICEID_TYPE_WIFIMACADDRESS = 2;
	private static final int DEVICEID_TYPE_SDCARDID = 3;
	/**
	 * init sets this to one of the DEVICEID_TYPE_* codes above, recording which source supplied
	 * strIMEI.
	 */
	public static int m_nDeviceIDType = DEVICEID_TYPE_NA;
	
	static native boolean jniInit(String libPath, String repPath);
	static native void jniGetImei(String imei);
	public static native void jniUpdateLayout();
	public static native void jniExit();
	public static native int getJniInitFailCode();
	
	public static native void updateBatteryStatus(int level);
	static native void updateMap();
	public static native void setMouseMessage(int event, int x, int y);
	public static native void commandxPaPaGO(int event, String str_param, int value0, int value1);
	public static native void cbSysDialogOK();
	public static native void cbSysDialogCancel();
	public static native void cbDownloadTMCFileHandler(int fileSize);
	public static native void cbEditInput(String inputMsg);
	
	static native void updateLocationInfo(int status);
	static native void setMouseMove(int orgX, int orgY, int disX, int disY);
	static native void updateGpsSatellite(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6);
	
	public static native void OpenCCTV();
	public static native void OpenTMC();
	
	public static native void stopPlayVideo();
	public static native boolean isRoute();
	
	/**
	 * GPS state that UpdateGPS maps to a native code (0, 1 or 2); it starts at 1.
	 */
	static int loc_status = 1;
	static int angle = 0;
	public static int sensor_orientation_x = 0;
	static int latitude = 0;
	static int longitude = 0;
	static int altitude = 0;
	static int speedkm = 0;
	static int accuracy = 0;
	static long utctime = 0;
	public static int bypassmouseevent = 0;
	public static int playpreviousvideo = 0;
	public static int playnextvideo = 0;
	public static int stopplayvideo = 0;
	public static String strIMEI = "";
	static Vibrator mVibrator;
	static MediaPlayer s_mp;
	static Location location = null;
	/**
	 * Hand-off to the audio thread started in init; with capacity 3, a fourth put blocks until
	 * that thread takes an entry.
	 */
	static BlockingQueue<String> audioTrackQueue = new LinkedBlockingQueue<String>(3);	
	public static boolean b_is_stopping = true;
	static boolean m_bEnableReadSatellite = false;

	public static String mSysDialog_Title = "";
	public static String mSysDialog_Content = "";
	public static String mSysDialog_PosBtnText = "";
	public static String mSysDialog_PNegBtnText = "";
	public static boolean bstartvideoplay = false;
	public static int recordvideo = 0;
	
	static ByteBuffer bmp_buffer;
	static{
		// Runs when the class is first initialized and reads Papago.dsp, so that must already be
		// filled; for an 800x480 screen the size is 800*480*4*1.3 = 1,996,800 bytes, truncated to
		// int.
		bmp_buffer = ByteBuffer.allocateDirect((int)(Papago.dsp.widthPixels * Papago.dsp.heightPixels * 4 * 1.3));
	}
	
	public static String iPoiSerach = "";
	public static int RegisterStauts = 0;

	private static final int GPS_TO_CARTOON_ANIMATION = 3000;


	/**
	 * Built during class initialization, so it binds to the Looper of the thread that first
	 * touches this class; that thread needs a Looper or the constructor throws.
	 */
	private static final Handler handler = new Handler();
	private static final Runnable updateTimer = new Runnable() {
		@Override
		public void run() {
			// On this one model the runnable only reposts itself every 300000 ms and never changes
			// the GPS status.
			if (Build.MODEL.compareTo("msm7225_adq") == 0) {
				handler.postDelayed(this, 300000);
			}else{
				// Reposting before the check keeps the 3000 ms cycle running whatever
				// UpdateGPSStatus does.
				handler.postDelayed(this, GPS_TO_CARTOON_ANIMATION);
				if(SystemClock.elapsedRealtime()-GPS_TIMER>GPS_TO_CARTOON_ANIMATION)
					UpdateGPSStatus(1);
			}
		}
	};

	static String GetAugData() { return "行車紀錄器功能";}
	
	static String GetDVRSupport() { return Build.MODEL;}
	

	/**
	 * Sends the native side 0 for status 0, 86 for status 1 and 65 for status 2; only status 2
	 * also passes utctime to CheckValidDate. Any other status sends nothing but still updates the
	 * timestamp.
	 */
	static void UpdateGPS(){
		if(loc_status == 0){
			updateLocationInfo(0);
		}
		if(loc_status == 1){
			updateLocationInfo(86);
		}
	
		if(loc_status == 2){
			updateLocationInfo(65);
			mActivity.CheckValidDate(utctime);
		}
		// Monotonic time in milliseconds of the last status push, for example 5,000,000,000 ns /
		// 1,000,000 = 5000 ms.
		loc_status_updated = System.nanoTime()/al_nano2milli;
	}
	
	/**
	 * Stores the new status before calling UpdateGPS, which reads loc_status rather than the
	 * argument.
	 */
	static void UpdateGPSStatus(int status){
	
		loc_status = status;

		// Losing the fix clears every cached value and resets the shared Location, so no stale
		// coordinates survive into the next push.
		if(status == 0){
			latitude = 0;
			longitude = 0;
			altitude = 0;
			accuracy = 0;
			speedkm = 0;
			angle = 0;
			
			if( location != null ){
				location.reset();
			}
		}
	
		UpdateGPS();
	}
	public static long loc_status_updated = 0;
	
	// Picks the largest "<width>x<height>" UI folder under Organic that fits into the given size.
	public static void GetLowerDisplayPixels(int widthPixels, int heightPixels){
		
		// If the Organic folder is missing or is not a directory, the method returns at once and
		// width and height keep their earlier values.
		String strOrganicPath = GetNAVIPath() + "/" + "Organic";
		
		File organic = new File(strOrganicPath);
		// Each list holds at most 20 sizes; further matching folders are skipped.
		Point[] portrait_list = new Point[20];
		Point[] landscape_list = new Point[20];
		
		int portrait_num = 0;
		int landscape_num = 0; 
		
		if(organic.exists()==false || organic.isDirectory() == false)return;
		
		String[] strs = organic.list();
		
		for(int i = 0;i<strs.length;i++){
			
			String UIPath = organic + "/" + strs[i];
			File UIPath_dir = new File(UIPath);
			if( UIPath_dir.isDirectory() == false ) continue;
			
			boolean b_cross_sign = false;
			boolean b_correct_input = true;
			int cross_index = -1;
			
			// Accepts only names made of digits and x or X; cross_index keeps the last x, so names
			// must be digits, one x, digits for both parseInt calls below to succeed.
			for(int j = 0;j<strs[i].length();j++){
				if( strs[i].charAt(j) > '9' || strs[i].charAt(j) < '0' ){
					if( strs[i].charAt(j) == 'x' || strs[i].charAt(j) == 'X' ){
						b_cross_sign = true;
						cross_index = j;
					}else{
						b_correct_input = false;
						break;
					}
				}
			}
			
			if( b_cross_sign == true && b_correct_input == true ){
				Point pt_tmp = new Point(0,0);
				
				pt_tmp.x = Integer.parseInt(strs[i].substring(0, cross_index));
				pt_tmp.y = Integer.parseInt(strs[i].substring(cross_index+1));
				
				// Keep both lists sorted from the largest to the smallest resolution.
				if( pt_tmp.x <= pt_tmp.y ){
					// Names with x not above y count as portrait, for example 480x800; others are
					// landscape.
					if( portrait_num < 20 ){
						portrait_list[portrait_num] = pt_tmp;
						int k;
						// Insertion step: entries smaller by x, or equal in x and smaller in y,
						// shift up one slot, so index 0 always holds the largest size.
						for( k = portrait_num-1 ; k >= 0 ; k-- ){
							if( portrait_list[k].x < pt_tmp.x ){
								portrait_list[k+1] = portrait_list[k];
							}else if( portrait_list[k].x == pt_tmp.x ){
								if( portrait_list[k].y < pt_tmp.y ){
									portrait_list[k+1] = portrait_list[k];
								}else{
									break;
								}
							}else{
								break;
							}
						}
						portrait_list[k+1] = pt_tmp;
						portrait_num++;
					}
				}else{
					if( landscape_num < 20 ){
						landscape_list[landscape_num] = pt_tmp;
						int k;
						for( k = landscape_num-1 ; k >= 0 ; k-- ){
							if( landscape_list[k].x < pt_tmp.x ){
								landscape_list[k+1] = landscape_list[k];
							}else if( landscape_list[k].x == pt_tmp.x ){
								if( landscape_list[k].y < pt_tmp.y ){
									landscape_list[k+1] = landscape_list[k];
								}else{
									break;
								}
							}else{
								break;
							}
						}
						landscape_list[k+1] = pt_tmp;
						landscape_num++;
					}
				}
			}
		}
		
		// The screen's orientation picks the list, and the first entry that fits both dimensions
		// wins; from 1024x600, 800x480 and 480x272, a 900x500 request gets 800x480.
		if( widthPixels <= heightPixels ){
			for( int t = 0 ; t < portrait_num ; t++ ){
				if( widthPixels >= portrait_list[t].x && heightPixels >= portrait_list[t].y ){
					
					width = portrait_list[t].x;
					height = portrait_list[t].y;
					return;
					
				}
			}
		}else{
			for( int t = 0 ; t < landscape_num ; t++ ){
				if( widthPixels >= landscape_list[t].x && heightPixels >= landscape_list[t].y ){
					
					width = landscape_list[t].x;
					height = landscape_list[t].y;
					return;
					
				}
			}
		}
	}

	/**
	 * May call GetLowerDisplayPixels up to twice, and each later call overwrites width and height
	 * only when it finds a fit.
	 */
	public static void GetDisplayPixels(Papago activity) {
		DisplayMetrics dsp = new DisplayMetrics();
		WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dsp);
		
		// Requests 10 percent above the real screen, so a folder up to that much larger can be
		// chosen and scaled down.
		int dpswidthTemp = (int)(dsp.widthPixels *1.1);
		int dpheightTemp = (int)(dsp.heightPixels*1.1);
		
		GetLowerDisplayPixels(dpswidthTemp,dpheightTemp);
		
		// Checked before the 540 case, so a 960x540 screen takes this branch: it first asks for
		// 1056x594, then for 1152x648.
		if (dsp.widthPixels == 960 || dsp.heightPixels == 960){
			dpswidthTemp = (int)(dsp.widthPixels *1.2);
			dpheightTemp = (int)(dsp.heightPixels*1.2);
			GetLowerDisplayPixels(dpswidthTemp,dpheightTemp);		
		} else if (dsp.widthPixels == 540 || dsp.heightPixels == 540) {
			if(dsp.widthPixels > dsp.heightPixels){
				dpswidthTemp = 1024;
				dpheightTemp = 600;
			}else{
				dpswidthTemp = 600;
				dpheightTemp = 1024;
			}
			GetLowerDisplayPixels(dpswidthTemp,dpheightTemp);		
		}

		// For example, a 1024x600 UI on a 960x540 screen gives key thresholds 1.0667 and 1.1111,
		// and scale thresholds 0.9375 and 0.9. If width stays 0, the float division yields
		// Infinity rather than throwing.
		OnKeyThreshold_X = (float) width / dsp.widthPixels;
		OnKeyThreshold_Y = (float) height / dsp.heightPixels;
		OnScaleThreshold_X = (float) dsp.widthPixels / width;
		OnScaleThreshold_Y = (float) dsp.heightPixels / height;
		ScreenHeightBefore = dsp.heightPixels;
	}
	
	/**
	 * An interrupt is printed and swallowed, so callers always resume after at most the given
	 * delay.
	 */
	private static void Sleep(int miliSecond){
		try {
			Thread.sleep(miliSecond);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the mmc1 host folder is absent or the cid read gives an empty string, and
	 * an empty string when no entry starts with "mmc1:"; only the first such entry is read.
	 */
	public static String GetSDCardID(){
		String strSDCardCid = "";
		String strSDCardFolderPath = "/sys/class/mmc_host/mmc1";
		File cSysFolderMMC1 = new File(strSDCardFolderPath);
	
		if( cSysFolderMMC1.exists() == true ){
			String[] strFileNameList = cSysFolderMMC1.list();
		
			for(String strFileName : strFileNameList){
				if( 5 <= strFileName.length() ){
					if( strFileName.substring(0, 5).compareTo("mmc1:") == 0){
						strSDCardCid = FileUtility.ReadDataFromFile(strSDCardFolderPath + "/" + strFileName + "/" + "cid");
						if( strSDCardCid.length() == 0 ) return null;
						break;
					}
				}
			}
		}else{
			return null;
		}
	
		return strSDCardCid;
	}

	/**
	 * Blocks the calling thread for up to 9 seconds across three sleeps. Separators are stripped,
	 * so "00:11:22:33:44:55" becomes "001122334455".
	 */
	private static String GetWifiMacAddress(){
		WifiManager wifi = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
		boolean WifiOriClosed = false;
	
		// Notes whether WiFi was fully disabled before turning it on, so it can be switched off
		// again at the end.
		if( wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED ){
			if( wifi.getWifiState() == WifiManager.WIFI_STATE_DISABLED ){
				WifiOriClosed = true;
			}
			
			wifi.setWifiEnabled(true);
			Sleep(3000);
		}
	
		if( wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED && wifi.getWifiState() != WifiManager.WIFI_STATE_ENABLING ){
			Sleep(3000);
		}
	
		WifiInfo cWifiInfo = wifi.getConnectionInfo();
		String ReturnMacAddress = "";
		String MacAddress = cWifiInfo.getMacAddress();
	
		// Marking WiFi as originally closed here means the final step disables it even if it was
		// on before this call.
		if( MacAddress == null ){
			WifiOriClosed = true;
			wifi.setWifiEnabled(true);
			Sleep(3000);
			MacAddress = cWifiInfo.getMacAddress();
		}

		if( MacAddress != null ){
			StringBuilder aa=new StringBuilder();
			if( MacAddress.indexOf(":") == -1 ){
				String s[]=MacAddress.split("\\.");
				for(int i=0 ; i < s.length ; i++){
					aa.append(s[i]);
				}
				ReturnMacAddress = aa.toString();
			}else{
				String s[]=MacAddress.split(":");
				for(int i=0 ; i < s.length ; i++){
					aa.append(s[i]);
				}
				ReturnMacAddress = aa.toString();
			}
		}
	
		if( WifiOriClosed ) wifi.setWifiEnabled(false);
	
		return ReturnMacAddress;
	}

	/**
	 * Must run before any callback that uses mActivity; it returns false when no device ID is
	 * found or jniInit fails, and in both cases init stays false.
	 */
	public static boolean init(Papago activity) {

		if (Build.MODEL.compareTo("msm7225_adq") == 0) {
			handler.postDelayed(updateTimer, 300000);
		} else {
			// Removing first avoids a second copy of the timer when init runs again.
			handler.removeCallbacks(updateTimer);
			handler.postDelayed(updateTimer, GPS_TO_CARTOON_ANIMATION);
		}

		DisplayMetrics dsp = new DisplayMetrics();
		WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(dsp);
		xdpi = dsp.xdpi;
		ydpi = dsp.ydpi;
		
		pixel_format = manager.getDefaultDisplay().getPixelFormat();
		asset_manager = activity.getAssets();
		locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);	
		locationManager.addGpsStatusListener(statusListener);
		
		mVibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
	
		// mActivity is set before GetWifiMacAddress runs, because that method reads the WiFi
		// service through it.
		mActivity = activity;
		GetLowerDisplayPixels(dsp.widthPixels, dsp.heightPixels);
	
		// Device ID fallback order is IMEI, then WiFi MAC, then SD card CID; whichever first
		// yields a non-null value is handed to jniGetImei before jniInit runs.
		if( tm != null ){
			strIMEI = tm.getDeviceId();
			m_nDeviceIDType = DEVICEID_TYPE_IMEI;
		}else{
			strIMEI = null;
		}
	
		
		if( strIMEI == null ){
			strIMEI = PapagoJNI.GetWifiMacAddress();
			if(strIMEI != null) m_nDeviceIDType = DEVICEID_TYPE_WIFIMACADDRESS; 
			m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
		}
	
		if( strIMEI == null ){
			strIMEI = PapagoJNI.GetSDCardID();
			if(strIMEI != null) m_nDeviceIDType = DEVICEID_TYPE_SDCARDID;
		}
	
		// With no ID, strIMEI becomes "N/A" and init returns before native init, so the audio
		// thread is never started.
		if(strIMEI == null){
			strIMEI = "N/A";
			return false;
		}else{
				PapagoJNI.jniGetImei(strIMEI);
		}
		
		if( !PapagoJNI.jniInit(Papago.NAVI_FOLDER, "R51_09Q204_") ) return false;
	
		WaveFile.s_mAudioTrackStore = new HashMap<>();
	
	    // The queue consumer is a PCMDummy only when Build.VERSION.SDK is exactly "2"; otherwise
	    // PCMAudioTrack plays the queued files.
	    if( Build.VERSION.SDK.equals("2") == false ){
	    	new Thread(new PCMAudioTrack(audioTrackQueue)).start();
	    }else{
	    	new Thread(new PCMDummy(audioTrackQueue)).start();
	    }
	
		init = true;
		return true;
	}
	
	/**
	 * Chooses the playback path from substrings of the file name; exceptions are logged and
	 * swallowed, so a bad file is silently skipped.
	 */
	static void PlaySound(String sndFile) throws FileNotFoundException {
		FileInputStream fin = null;
		try {
			File oFile = new File(sndFile);
			fin = new FileInputStream(oFile);
			
			WaveFile.WavInfo info = WaveFile.readHeader(fin);
			byte[] pcmdata = WaveFile.readWavPcm(info,fin);

			// Click01 and VolumeAdjust go through playStatic with 53 and 100 respectively as the
			// last argument.
			if( sndFile.contains("Click01.") ){
				WaveFile.playStatic(info, pcmdata, true, 53);
				fin.close();
			}else if( sndFile.contains("VolumeAdjust.") ){
				WaveFile.playStatic(info, pcmdata, true, 100);
				fin.close();
			}else if( sndFile.contains("StartUP.") ){
				fin.close();
				PlaySoundBlock(sndFile);
			}else{
				WaveFile.playStream(info, pcmdata);
				fin.close();
			}
		}catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d("papagoActivity", "FileNotFoundException !!!!!!!!!!"+sndFile);
		}catch (WaveFile.WavException e) {
			e.printStackTrace();
			Log.d("papagoActivity", "WaveFile.WavException !!!!!!!!!!"+sndFile);
		}catch (IOException e) {
			e.printStackTrace();
			Log.d("papagoActivity", "IOException !!!!!!!!!!"+sndFile);
		}finally {
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
			}
		}
	}
	
	static void PlaySoundBlock(String sndFile) throws FileNotFoundException {
		PlayPCMBlock(sndFile);
	}

	// Queues the file for the audio thread and waits until it signals completion.
	static void PlayPCMBlock(String sndFile) {
		// A fresh String instance gives each call its own monitor, so two callers queuing the same
		// path wake independently.
		String str = new String(sndFile);
		try {
			// The put happens while holding the monitor, so the audio thread cannot notify before
			// this thread is waiting; wait releases the lock and returns once some thread calls
			// notify on this exact object.
			synchronized(str){
				audioTrackQueue.put(str);
				str.wait();
			}
		}catch (InterruptedException ex){
			ex.printStackTrace();
		}
	}

	static void AppExit() {
		Papago.SystemExit();		
	}
	
	static void SetTMCWarring() {
		mActivity.showDialog(999);
	}
	
	static void SetCCTVWarring() {
		mActivity.showDialog(998);
	}
	
	static void isRegister() {
		RegisterStauts = 1;
	}

	static void notRegister() {
		RegisterStauts = 0;
	}
	
	
	/**
	 * Any nonzero value enables satellite reading; the current status is then pushed again through
	 * UpdateGPS.
	 */
	static void EnableGpsSatellite(int nStatus) {
	
		if(nStatus==0){
			m_bEnableReadSatellite = false;
		}else{
			m_bEnableReadSatellite = true;
		}
		
		UpdateGPS();
	}
	
	static void SimulateButtonVibrate() {
		// Vibrator patterns alternate off and on durations starting with off: wait 1 ms, buzz 1
		// ms, wait 40 ms, buzz 41 ms; -1 means no repeat.
		long[] pattern = { 1, 1, 40, 41 };
		mVibrator.vibrate(pattern, -1);
	}
	
	static void SetEditTitle(String strTitle) {
		Papago.SetEditDialogTitle(strTitle);
	}
	
	static void EditInput(String strDefault, int nStrLen) {
		Papago.ShowDialog(strDefault, nStrLen, 1);
	}

	static void EditNumber(String strDefault, int nStrLen) {
		Papago.ShowDialog(strDefault, nStrLen, 2);
	}
	
	static void ShowInput(String strDefault, int nStrLen) {
		Papago.ShowInput(strDefault, nStrLen, 1);
	}
	static void HideInput() {
		Papago.ShowInput("discard", 0, 0);
	}
	
	static void MakeCall(String strPhoneNo) {
		Log.d("Papago", "MakeCall" + strPhoneNo+" ...");
		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.parse("tel:"+strPhoneNo));
		mActivity.startActivity(intent);
	}
	
	/**
	 * A null title or message becomes an empty string.
	 */
	static void SysDialog(String strTitl, String strMessage, int nType) {
		mSysDialog_Title = "";
		mSysDialog_Content = "";
		
		if( strTitl != null ) mSysDialog_Title = strTitl;
		if( strMessage != null ) mSysDialog_Content = strMessage;
		
		// Type 1 gives an OK button only, type 2 gives OK and Cancel; any other type keeps the
		// button texts from the previous dialog.
		switch( nType ){
			case 1 : 
				mSysDialog_PosBtnText = mActivity.getString(R.string.alert_dialog_ok);
				mSysDialog_PNegBtnText = null;
				break;
				
			case 2 : 
				mSysDialog_PosBtnText = mActivity.getString(R.string.alert_dialog_ok);
				mSysDialog_PNegBtnText = mActivity.getString(R.string.alert_dialog_cancel);
				break;
				
		}
		
		// The dialog fields must be filled before ShowDialog with mode 6 reads them.
		Papago.ShowDialog(null, 0, 6);
		mActivity.checkJob();
	}
	
	static void StartDownloadTMCFile(String strStoreFilePath_Folder, String strStoreFilePath_Name) {
		mActivity.DownloadFile(strStoreFilePath_Folder, strStoreFilePath_Name);
	}
	
	static void StopDownloadTMCFile() {
		mActivity.StopDownloading();
	}

	static boolean IsAPKAuthorized() {
		return false;

	}

	static String GetNAVIPath(){
		return Papago.NAVI_FOLDER;
	}
	
	static String GetFileSeparator(){
		return Papago.fileSeparator;
	}
	
	static void SendSMS(String PhoneNum, String strMessage){
		mActivity.SendSMS(PhoneNum, strMessage);
	}
	
	static void SetCCTVPos(int pos_x, int pos_y){
		mActivity.SetCCTVPos(pos_x, pos_y);
	}
	
	static void SetCCTVScreen(int screen_w, int screen_h){
		mActivity.SetCCTVScreen(screen_w, screen_h);
	}
	
	static boolean OpenCurrentCCTV(){
		return mActivity.OpenCCTV(null);
	}
	
	static boolean OpenCCTV(String strURI){
		return mActivity.OpenCCTV(strURI);
	}
	
	static void CloseCCTV(){
		mActivity.CloseCCTV();
	}
	
	static void StartRecordVideo(){
		mActivity.StartRecordVideoDialog();
	}
	
	static void StopRecordVideo(){
		mActivity.StopRecordVideo();
		recordvideo = 0;
	}

	static void ChangeNaviButtonStatus(){
		mActivity.changeBtnVisibilityInNavi();
	}
	
	static void ChangeMainMenuButtonStatus(){
		mActivity.changeBtnVisibilityInMainMenu();
	}
	
	static void ClearDVRPlaylist(){
		mActivity.ClearDVRPlaylist();
	}
	
	static void SetCCTVMode(int mode){
		mActivity.SetCCTVMode(mode);
	}
	
	static void ResetPlayback(){
		playpreviousvideo = 0;
		playnextvideo = 0;
		stopplayvideo = 0;
	}
	
	public static void playCyberonTTS(String strString){
		if(strString.length()>0){
			Log.d("PapagoJNI",strString);
			if(Papago.mPlayStream!=null){
				Papago.mPlayStream.addTTSAudioItem(strString,0);
				Papago.mPlayStream.play();
			}
		}
	}
	
	static String GetProductTag(){
		return Papago.PRODUCT_TAG;
	}
	
	static String AndroidAPKVersionString(){
		return Papago.APKVersionString;
	}
	
	static void SetScreenOrientation(int nStyle){
		mActivity.SetScreenOrientation(nStyle);
	}
	
	// Coordinates arrive as micro-degrees.
	static void OpenStreetView(int lon,int lat){
		// Micro-degrees become degrees, for example 121500000 gives 121.5.
		double dLon = lon/1000000D;
		double dLat = lat/1000000D;
		mActivity.OpenStreetView(dLon,dLat,false);
	}
	
	static void DVRPlayVideo(String videoName, String videoPath, int nNowIdx, int nTotal){
		Log.d("DevTest","DVRPlayVideo() called " + videoName + " " + videoPath + " { " + nNowIdx + ", " + nTotal + "}");
		
		// Only the first call after bstartvideoplay was cleared locks the orientation to the
		// chosen UI shape and sets the player size; later calls just play.
		if(bstartvideoplay==false)
		{
			bstartvideoplay=true;
			if(width>height)
			    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			mActivity.myPlayer.setScreenSize(width,height);
		}

		mActivity.playVideo(videoName, videoPath, nNowIdx, nTotal);
	}

	public static int F1(int pw ) { return Papago.GetRandamShift(pw); };
	public static int F2(int nCorrectLon ) { return Papago.CorrectLon(nCorrectLon); };
	public static int F3(int nCorrectLat ) { return Papago.CorrectLat(nCorrectLat); };
	public static int F4() { return Papago.SetDemoMode(); };
	public static int F5(int nRandomShift ) { return Papago.CleanGPSRandomShift(nRandomShift); };
	public static int F6 (int Password) { return Papago.CloseDemoTimeOut (Password); }
	

	/**
	 * Forwards the profile's fields to the native call and returns its result; a null gpsDataData
	 * would throw before any native call.
	 */
	public static boolean iPoiP2pNewDest( ProfilePoiGpsDataData profilePoiGpsDataData ){
		return iPoiP2pNewDestNative( profilePoiGpsDataData.name, profilePoiGpsDataData.address, profilePoiGpsDataData.tel,
				profilePoiGpsDataData.gpsDataData.x, profilePoiGpsDataData.gpsDataData.y ); 
	}
	
	/**
	 * Only the coordinates and name come from native code; address and tel keep whatever the
	 * constructor assigns.
	 */
	public static ProfilePoiGpsDataData iPoiP2pGetDest(){
		ProfilePoiGpsDataData profilePoiGpsDataData = new ProfilePoiGpsDataData();
		
		profilePoiGpsDataData.gpsDataData.x = iPoiP2pGetDestXNative();
		profilePoiGpsDataData.gpsDataData.y = iPoiP2pGetDestYNative();
		profilePoiGpsDataData.name = iPoiP2pGetDestNameNative();
		
		return profilePoiGpsDataData;
	}

	public static native String iPoiP2pGetDestNameNative();

	public static native int iPoiP2pGetDestXNative();

	public static native int iPoiP2pGetDestYNative();
	
	public static native boolean iPoiP2pNewDestNative(String name, String address, String tel, int x, int y);
	public static native boolean iPoiP2pSearchAddressNative(String city, String town, String address);
	public static native boolean iPoiP2pSearchTel(String tel);	
	public static native boolean iPoiP2pSearchPoi(String name);
	
	/**
	 * Picks one search in priority order: coordinates when both are nonzero, then tel, then
	 * address, then name. Native results are discarded, and nothing happens when all are absent.
	 */
	public static void iPoiP2pSearch(ProfilePoiGpsDataData profilePoiGpsDataDataSearch){
		if( profilePoiGpsDataDataSearch.gpsDataData.x != 0 &&
				profilePoiGpsDataDataSearch.gpsDataData.y != 0 ){
			iPoiP2pNewDestNative("", "", "",
					profilePoiGpsDataDataSearch.gpsDataData.x, profilePoiGpsDataDataSearch.gpsDataData.y);			
		}
		else if( profilePoiGpsDataDataSearch.tel != null ){
			iPoiP2pSearchTel(profilePoiGpsDataDataSearch.tel);
		}
		else if( profilePoiGpsDataDataSearch.address != null ){
			iPoiP2pSearchAddress(profilePoiGpsDataDataSearch.address);
		}
		else if( profilePoiGpsDataDataSearch.name != null ){
			iPoiP2pSearchPoi(profilePoiGpsDataDataSearch.name);
		}
	}
	
	// Splits a Taiwanese address into city, town and street part, normalising the section number.
	public static boolean iPoiP2pSearchAddress(String inputAddress){
		// All whitespace is removed first, so spaced input such as "台北市 中正區 中山路2段10號5樓" parses as
		// one string.
		Pattern stopListPattern = Pattern.compile("\\s");
		
		Matcher m = stopListPattern.matcher(inputAddress);
		String address = m.replaceAll("");

		String sSian = "縣",shih ="市",sCyu  ="區",sSiang ="鄉",sJhen  ="鎮" ,sJie  ="街" ,sLu  ="路",
		Duan="段",sHao="號";
		String City="",Town="";

		// City runs up to and including the first 縣 or 市; without either, City stays "" and the
		// town search scans the whole text. Example: City "台北市", rest "中正區中山路2段10號5樓".
		for(int i=0;i<address.length();i++){
			String temp = address.substring(i,i+1);
			if(temp.equals(sSian)||temp.equals(shih)){
				City=address.substring(0,i+1);
				address=address.substring(i+1);
				break;
			}
		}

		// Town runs up to the first 市, 區, 鄉 or 鎮 in what remains, giving "中正區" and leaving
		// "中山路2段10號5樓".
		for(int i=0;i<address.length();i++){
			String temp = address.substring(i,i+1);
			if(temp.equals(shih)||temp.equals(sCyu)||temp.equals(sSiang)||temp.equals(sJhen)){
				Town=address.substring(0,i+1);
				address=address.substring(i+1);
				break;
			}
		}

		// The 段 search starts at the first 街 or 路 (index 2 in the example), or at 0 when neither
		// appears.
		int start = 0;
		for(int i=0;i<address.length();i++){
			String temp = address.substring(i,i+1);
			if(temp.equals(sJie)||temp.equals(sLu)){
			start=i;
		    break;
		    }
		}

		for(int i=start;i<address.length();i++){
			String temp = address.substring(i,i+1);
			if(temp.equals(Duan)){
				// Only a single digit 1 to 9 just before 段 is replaced; any other character is
				// written back unchanged, so the string is rebuilt as it was.
				String Convert = address.substring(i-1,i);

			if(Convert.equals("1"))Convert="\u4e00";
			else if(Convert.equals("2"))Convert="\u4e8c";
			else if(Convert.equals("3"))Convert="\u4e09";
			else if(Convert.equals("4"))Convert="\u56db";
			else if(Convert.equals("5"))Convert="\u4e94";
			else if(Convert.equals("6"))Convert="\u516d";
			else if(Convert.equals("7"))Convert="\u4e03";
			else if(Convert.equals("8"))Convert="\u516b";
			else if(Convert.equals("9"))Convert="\u4e5d";

			// Rebuilds as the text before the digit, then the converted digit, then 段 onward:
			// "中山路2段10號" becomes "中山路" + converted digit + "段10號".
			address=address.substring(0, i-1) + Convert +  address.substring(i, address.length());
			break;
			}
		}

		// Everything after the first 號 is dropped, so the example ends with "5樓" cut off.
		for(int i=0;i<address.length();i++){
			String temp = address.substring(i,i+1);
			if(temp.equals(sHao)){
				address=address.substring(0,i+1); 
			break;
			}
		}
		
		// City and Town may be empty strings; the native search receives them as they are.
		return iPoiP2pSearchAddressNative(City, Town, address);	
	}

	
	
}
