package com.pelnevan.M10General;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyberon.engine.TTSUtil;
import com.pelnevan.BitmapView;
import com.pelnevan.DVR;
import com.pelnevan.DVRToNaviBtnHandler;
import com.pelnevan.DVRToPreviewBtnHandler;
import com.pelnevan.FileUtility;
import com.pelnevan.MyAbsoluteLayout;
import com.pelnevan.PapagoJNI;
import com.pelnevan.PlayStreamAudio;
import com.pelnevan.VideoPlayer;
import com.pelnevan.newDVR;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tw.com.velrenia.data.PpgmAccountInfoData;
import tw.com.velrenia.geo.GeoUri;
import tw.com.velrenia.geo.PoiFreeTextParser;
import tw.com.velrenia.geo.ProfilePoiGpsDataData;
import tw.com.velrenia.io.AnyFileUtils;
import tw.com.velrenia.nativeui.FuncList;
import tw.com.velrenia.papago.IMapHandler;
import tw.com.velrenia.papago.InsufficientStorageSpaceException;
import tw.com.velrenia.papago.MSG;
import tw.com.velrenia.papago.PapagoLifeDbOpenHelper;

/**
 * Implements the older integer-based SensorListener interface, so onSensorChanged gets raw
 * orientation arrays once onResume registers for SENSOR_ORIENTATION, and onStop unregisters it.
 */
public class Papago extends Activity 
					implements SensorListener {
	
	private static final String _LOG_TAG = "PAPAGO!Life";

	/**
	 * The app name and the credential below are both passed to the IMapHandler constructor in
	 * iMapDownloadPreSetting and are not read anywhere else here.
	 */
	private static final String _APP_NAME = "PAPAGO!Life.Samsung.M10a";
	private static final String _APP_CRED = "YOUR_APP_CRED";

	/**
	 * Set as the action of the intent inside the "still running" notification; onNewIntent
	 * compares against it to offer clipboard navigation again when that notification is tapped.
	 */
	private static final String ACTION_FROM_NOTIFICATION = "tw.com.velrenia.papago.action.FROM_NOTIFICATION";

	/**
	 * Id used by AfterQuitNotification; the pause-time notification uses NOTIFICATION_ID instead,
	 * and both are removed by the cancelAll calls.
	 */
	private static final int PAPAGO_NOTIFICATION = 54;
	private static final int HIDE_IME = 10;

	public static final String PAPAGO_LIB = "libpapago.so";

	/**
	 * Name of the helper executable that startTServer looks for first in the app's private folder
	 * and then in NAVI_FOLDER; the next two names are passed to it as arguments.
	 */
	public static final String PAPAGO_IPC_T_SERVER = "tserver";
	public static final String PAPAGO_IPC_T_TUNNEL = "ttunnel";
	public static final String PAPAGO_IPC_T_DATA = "CNPackage.dat";
	/**
	 * Created in Papago_init; the native library is loaded only when its init call returns true.
	 */
	public static PlayStreamAudio mPlayStream = null;

	/**
	 * Seeded from the clock at class load; GetRandamShift reseeds it only when given the matching
	 * key, and CleanGPSRandomShift subtracts from it.
	 */
	public static int m_nGPSRandomShift = (int) System.currentTimeMillis() % 10000;
	/**
	 * Returned by CorrectLon on an exact match and by CloseDemoTimeOut as its password; added to
	 * m_nLatReturnPW to make the key that SetDemoMode returns and GetRandamShift accepts.
	 */
	static int m_nLonReturnPW = 4047;
	static int m_nLatReturnPW = 12890000;
	/**
	 * Set to 1 by SetDemoMode; no code shown here sets it back to 0.
	 */
	public static int m_nDemoMode = 0;
	/**
	 * While 1, CheckValidDate can show the overdue dialog; it becomes 0 after that dialog is shown
	 * or when CloseDemoTimeOut receives the right password.
	 */
	static int m_nDemoTimeOUT = 1;
	/**
	 * First time value seen by CheckValidDate; the flag below makes sure it is captured only once
	 * per process.
	 */
	static long m_firstUtcTime = 0;
	static boolean m_IsGetFirstUTCTime = false;
	/**
	 * Once true, OpenStreetView called with bDisplayDialog false opens the street view at once
	 * instead of asking again.
	 */
	static boolean m_bIsDisplayStreetViewMessage = false;
	static boolean m_bIsDisplayRecordWarningMessage = false;
	/**
	 * Saved by OpenStreetView so the confirmation dialog's OK button can open the view for the
	 * same point later.
	 */
	static double m_dStreetViewLon;
	static double m_dStreetViewLat;

	/**
	 * Filled by getAppVersion at the start of onCreate.
	 */
	public static String APKVersionString = "";
	public static String APKVersionMarket = "M8.5-General";
	public static String PRODUCT_TAG = "(null)";

	public static final String fileSeparator = System.getProperty("file.separator");
	public static final String lineSeparator = System.getProperty("line.separator");
	/**
	 * Root of the default public storage, used as one candidate root by hasSDCard,
	 * GetExternal_Path and the migration methods.
	 */
	public static String external_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
	private static String NaviFolderName = "NaviM8";
	/**
	 * Only an initial value: hasSDCard overwrites it on every candidate it tries, so after a call
	 * it names the first root holding an Organic folder, or the last candidate tried when none
	 * does.
	 */
	public static String NAVI_FOLDER = external_storage + fileSeparator + "sd" + fileSeparator + NaviFolderName + fileSeparator;
	
	/**
	 * The app's private files folder, set in Papago_init; startTServer uses it for the helper
	 * executable and as its working folder, so it must run after Papago_init.
	 */
	static File parent_file = null;
	/**
	 * Filled with the default display's metrics in onCreate.
	 */
	public static DisplayMetrics dsp = new DisplayMetrics();
	static int px_format = 0;
	static float refresh_rate = 0;
	/**
	 * True once hasSDCard finds existing navigation data; the handler may later set it false when
	 * TTSEng is missing, or true after a download. It decides whether mylayout creates the
	 * BitmapView and whether the lifecycle methods touch the engine.
	 */
	static boolean gb_systemRun = false;
// inner message lock
	private static int mUShowEditDialog = 0;
	/**
	 * Title for the text-entry dialogs, applied in onPrepareDialog on every show.
	 */
	private static String mUStrEditTitle;
	/**
	 * Holds either a dialog id or EDIT_IME_TEXT; it picks the dialog checkJob shows, whether
	 * UpdateInputView shows the inline editor, and whether its text changes are forwarded to
	 * native code.
	 */
	private static int mUEditStyle = 0;
	/**
	 * Default text for the entry dialogs, or the message text for dialogs that read it when they
	 * are built.
	 */
	private static String mUStrResult;
	/**
	 * Maximum input length for the entry fields; onPrepareDialog uses 15 when it is 0.
	 */
	private static int mUStrLen = 15;

	private BitmapView bmp;
	/**
	 * Reset to -10 by DownloadFile; reported to native code when a download is stopped, appended
	 * to the failure message, and passed on by the debug dialog's OK button.
	 */
	private int nRetCode = -10;
	private SensorManager mSensorManager;
	
	/**
	 * Inline editor in the main layout; static so the static ShowDialog and ShowInput can reach
	 * it, and null until mylayout has run.
	 */
	private static EditText mUserText  ;
	/**
	 * Edit field inside the text-entry dialog; assigned when onCreateDialog first builds that
	 * dialog, which always happens before onPrepareDialog uses it.
	 */
	private static EditText mUserDialogText  ;
	private FrameLayout mPapago_pane;
	public VideoPlayer myPlayer = null;

	/**
	 * Full paths of recorded clips; index 0 is the one deleted when newVideoItemString reaches the
	 * limit, and ClearDVRPlaylist deletes them all.
	 */
	private static ArrayList<String> videoArrayList = new ArrayList<String>();
	/**
	 * Only one recorder is used: newDVR above API level 9 and DVR otherwise, the same split made
	 * in the screen-off receiver and in Start/StopRecordVideo.
	 */
	public static DVR mDVR = null;
	public static newDVR mnewDVR = null;
	private String mStoreFilePath_Folder;
	private String mStoreFilePath_Name;
	/**
	 * Recording state: 0 idle, 1 recording with the map in front, 2 recording with the camera
	 * preview in front; changeBtnVisibilityInNavi shows buttons from it.
	 */
	private int mTypeREC = 0;
	public static NotificationManager mNotificationManager = null;
	
	public static final int NOTIFICATION_ID = 7788;
	
	/**
	 * Set from GetExternal_Path in iMapDownloadPreSetting; used for the data folder when no
	 * existing navigation data was found.
	 */
	public static String ExternalPath = "";
	/**
	 * Read back from preferences in onCreate and toggled by the Flip Screen menu item, which
	 * persists the new value.
	 */
	public static boolean bImageUpside = false;
	// Cleared when the "DVR" folder can't be listed
	public static boolean bDVRFolderExist = true;
	
	/**
	 * Set in onCreate for one device model, which also raises the clip limit; bRecAudio is that
	 * model's stored record-audio choice and the menu toggles it.
	 */
	public static Boolean bErgotech = false;
	public static Boolean bRecAudio = false;
	
	/**
	 * Number of clips kept before newVideoItemString deletes one; onCreate raises it to 20 for the
	 * bErgotech model.
	 */
	static int iVideoCountLimit = 8;

	public static int nDueDate_Year	= 2011;
	public static int nDueDate_Month	= 1;
	public static int nDueDate_Day	= 31;
	
	/**
	 * Number of CheckValidDate calls; the overdue check only starts after more than 10.
	 */
	static int checktime = 0;

	/**
	 * Destinations parsed by naviFromClipboard before it starts FuncList; static, so the list
	 * stays set after this activity finishes.
	 */
	public static ArrayList<ProfilePoiGpsDataData> destList;
	
	/**
	 * Registered in onResume for battery changes and screen-off, and unregistered in onPause;
	 * g_isBroadcastRegistered keeps the two calls paired.
	 */
	private BroadcastReceiver mBroadcastReceiver
    	= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Turning the screen off while recording stops the recording and notes in
            // bBringBackRecording that it was stopped this way.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            	if(Integer.parseInt(android.os.Build.VERSION.SDK) > 9){
            		if(mnewDVR != null){
            			if (mnewDVR.mState == newDVR.S_RECORDING){
            				StopRecordVideo();
            				bBringBackRecording = true;
            			}
            		}
            	}else{
            		if(mDVR != null){
            			if (mDVR.mState == DVR.S_RECORDING){
                			StopRecordVideo();
                			bBringBackRecording = true;
            			}
            		}
            	}
            }
            else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Battery codes sent to native code: 0, 1 or 2 from the level when health is good,
                // 3 while charging, and 4 otherwise. Example: good health at level 35 gives 1; the
                // same battery on AC power gives 3.
                int type = 4;
                
                // The level is compared straight with 20 and 50; EXTRA_SCALE is not read.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

                switch (health) {
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        if (level < 20)
                            type = 0;
                        else if (level < 50)
                            type = 1;
                        else
                            type = 2;
                        break;
                    default:
                        break;
                }

                // Charging overrides whatever the health switch chose, even for a battery whose
                // health is not good.
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        type = 3;
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        type = 3;
                        break;
                    default:
                    	break;
                }

                PapagoJNI.updateBatteryStatus(type);
            }
        }
    };
	/**
	 * The two recording buttons are created on first use in StartRecordVideo and then reused; the
	 * preview surface is created for each recording and removed by StopRecordVideo.
	 */
	private DVRToPreviewBtnHandler mBtnTo_Preview;
	private DVRToNaviBtnHandler mBtnTo_Navi;
	private SurfaceView mPreviewSurface = null;
	private SurfaceHolder mPreviewSurfaceHolder = null;
	private MyAbsoluteLayout mPapago_panesample;
	/**
	 * Orientation last asked for through SetScreenOrientation; StopRecordVideo restores it after
	 * recording has forced landscape.
	 */
	public int nScreenOrientationType = 0;
	public int nVideoResolutionWidth = 1280;
	public int nVideoResolutionHeight = 720;
	/**
	 * Set by the screen-off receiver when it stopped a running recording.
	 */
	public boolean bBringBackRecording = false;


	/**
	 * Builds the version text from APKVersionMarket plus the modification time of the classes.dex
	 * entry inside the installed package, formatted yyyy-MM-dd. Any failure, including a missing
	 * entry, leaves the date empty, so the result is the market tag followed by one space.
	 */
	public String getAppVersion() {
		String NowData = "";
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			zf.close();
			NowData = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(time));
		} catch (Exception e) {
			
		}
		return APKVersionMarket + " " + NowData;
	}

	/**
	 * Preference file name and key under which the flip-screen flag is stored; CheckUpsideImage,
	 * onCreate and the Flip Screen menu item all use the same pair.
	 */
	private String strShowSamsungAutoVib = "ShowSamsungAutoVib";
	private String strReport = "strReport";
	private String strImageUpside = "strImageUpside";
	
	/**
	 * Stores true for the flip flag on the listed model and build combinations and on one more
	 * model, but never stores false. On those devices the flag is forced back to true at every
	 * launch, before onCreate reads it.
	 */
	private void CheckUpsideImage() {
		bImageUpside = false;
		if ((Build.VERSION.INCREMENTAL.compareTo("ZSLP7") == 0 
			 || Build.VERSION.INCREMENTAL.compareTo("ZSLP8") == 0)
			&& (Build.MODEL.compareTo("GT-P6800") == 0 
			 || Build.MODEL.compareTo("GT-P6810") == 0)
			&& Build.VERSION.RELEASE.compareTo("4.0.4") == 0) {
	
			getSharedPreferences(strShowSamsungAutoVib, Context.MODE_PRIVATE).edit()
				.putBoolean(strImageUpside, true).commit();
		}
		if(Build.MODEL.compareTo("GT-P6200") == 0 ){
			getSharedPreferences(strShowSamsungAutoVib, Context.MODE_PRIVATE).edit()
				.putBoolean(strImageUpside, true).commit();
		}
	}


	/**
	 * Order matters here: version text, flip flag, model settings, SD detection (which also sets
	 * NAVI_FOLDER), then window flags, display metrics and finally either direct engine start or
	 * the iMap path.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	APKVersionString = getAppVersion();

		CheckUpsideImage();
		
		bImageUpside = getSharedPreferences(strShowSamsungAutoVib, Context.MODE_PRIVATE)
			.getBoolean(strImageUpside, false);
		
    	// For this model only, record-audio defaults to true unless a stored choice exists, and up
    	// to 20 clips are kept.
    	if(Build.MODEL.compareTo("MD7076") == 0){
    		bRecAudio = getSharedPreferences(_Preferences_Ergotech_, Context.MODE_PRIVATE)
    					.getBoolean(_Key_Ergotech_RecAudio_, true);
    		bErgotech = true;
    		iVideoCountLimit = 20;
    	}
    	
    	gb_systemRun = true;
    	// hasSDCard also rewrites NAVI_FOLDER, so every later use of NAVI_FOLDER depends on this
    	// call.
    	if (!hasSDCard())
    		gb_systemRun = false;
    	
    	// Must run before setContentView, which happens later in mylayout, because the platform
    	// rejects window features requested after content is set.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    							  WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // Keeps the display on while the activity is in front, which navigation and recording both
        // rely on.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        		                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);               
    	
		// Metrics, pixel format and refresh rate are read once here into static fields.
		WindowManager wmr = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE); 
		wmr.getDefaultDisplay().getMetrics(dsp);

		px_format = wmr.getDefaultDisplay().getPixelFormat();
		refresh_rate = wmr.getDefaultDisplay().getRefreshRate();

		// Below API level 5 the map download is skipped: the engine starts directly when data was
		// found, otherwise a dialog ends the app.
		if (Integer.parseInt(Build.VERSION.SDK) < 5){
			if (gb_systemRun){
				_isIMapInited = true;
				Papago_init();
			}else{
				// Same pattern used across the file: set mUEditStyle and the shared text fields,
				// then showDialog with that id so onCreateDialog can read them.
				mUEditStyle = DIALOG_PRODUCT_NOTSUPPORT;
				mUStrResult = "dummy";
				mUStrLen = 32;		
				showDialog (mUEditStyle);
			}
		}else{
			// Map download presetting
			iMapDownloadPreSetting();
		}
	}
	
	/**
	 * Ids passed to showDialog and handled in onCreateDialog, which also handles the literal ids
	 * 998 and 999. mUEditStyle stores these ids, and ShowDialog and ShowInput reuse
	 * DIALOG_RESOLUTION_NOTSUPPORT to mean "inline editor closed", an id that checkJob never
	 * shows.
	 */
	private static final int DIALOG_MSG_GPSSETTING = 4;
	private static final int DIALOG_MSG_EXITAPP = 5;
	private static final int DIALOG_IME_NUM = 6;
	private static final int DIALOG_IME_TEXT = 7;
	private static final int EDIT_IME_TEXT = 8;
	private static final int DIALOG_DL_DEBUGMSG = 9;
	private static final int DIALOG_RESOLUTION_NOTSUPPORT = 10;
	private static final int DIALOG_MSG_FROM_NATIVE = 11;
	private static final int DIALOG_CANCEL_DOWNLOADMAP = 12;
	private static final int DIALOG_PRODUCT_NOTSUPPORT = 13;
	private static final int DIALOG_MSG_OverDue = 14;
	private static final int DIALOG_GET_MACHINECODE_FAILE = 15;
	private static final int DIALOG_GOOGLESTREETVIEW_ALERT = 16;
	private static final int DIALOG_START_RECORD_WARNING = 17;
	
	private static final int DIALOG_iPoi_NewDest = 18;
	
	/* iMap */
	private static final int DIALOG_MSG_DOWNLOADMAP = 20;
	private static final int DIALOG_VIEW_DOWNLOADMAP = 21;
	private static final int DIALOG_IMAP_PENDING = 22;
	private static final int DIALOG_iMap_Error = 23;
	private static final int DIALOG_Clipboard_Has_Content = 24;
	private static final int DIALOG_WAITING_DOWNLOADMAP = 25;
	private static final int DIALOG_MSG_Re_DOWNLOADMAP = 26;
	private static final int DIALOG_SPACE_NOT_ENOUGH = 27;
	private static final int DIALOG_RECORD_NOSUPPORT = 61;
	private static final int DIALOG_RECORD_NOFOLDER = 62;
	
	
	public static final String _Key_Ergotech_RecAudio_ = "ErgotechRecAudio";
	public static final String _Preferences_Ergotech_ = "ErgotechPreferences";

	// iMap
    private static boolean _isIMapInited;
    /**
     * Runs on its own HandlerThread; requests are sent as Messages whose what is an MSG.IMAP
     * ordinal, and replies come back to the handler field.
     */
    private static IMapHandler _iMapHandler;
    /**
     * Opened writable in iMapDownloadPreSetting, handed to IMapHandler, and closed when
     * COMPLETE_IND arrives.
     */
    private static SQLiteDatabase _db;
    /**
     * Clipboard text counts only when it is longer than 3 characters; the startup prompt,
     * naviFromClipboard and onNewIntent all use this limit.
     */
    private static final int MEANINGFUL_MIN_TEXT_LENGTH = 3;
	
	/**
	 * Set in Papago_init; touches are forwarded to native code only after this, so input can't
	 * reach the engine during the download phase.
	 */
	boolean g_isIMAPComplete = false;
	long IMapTotalSizeRequired = 0;
	
	/**
	 * Progress dialogs are created in onCreateDialog and dismissed from the handler, onResume and
	 * onNewIntent; each dismiss is guarded because they may not exist yet.
	 */
	ProgressDialog progressDialog_Downloadmap = null;
	ProgressDialog progressDialog_WaitingConnection = null;
	AlertDialog pending_msg = null;
	
	/**
	 * Download phase: 1 proceeding, 2 pending, 3 complete, 4 progress, 5 aborted, and 0 for an
	 * unknown message. The handler resets it to 0 on each message, and onResume re-shows the
	 * progress dialog for 1 or 4.
	 */
	int g_MapDownload_Status = 0;
	/**
	 * Set by the re-download dialog and passed to BeginInitialDownloadReq, so the download request
	 * can tell a fresh start from a retry.
	 */
	boolean g_isReDownloadMap = false;
	/**
	 * True while the Wi-Fi and mobile receivers are registered; Papago_init and COMPLETE_IND both
	 * check it, so the receivers are unregistered only once, as a second unregister would throw.
	 */
	boolean g_isUnregister = false;
	/**
	 * Tracks mBroadcastReceiver so onPause unregisters only what onResume registered.
	 */
	boolean g_isBroadcastRegistered = false;
	
	/**
	 * Prepares the map check before the engine starts: network receivers forward connectivity
	 * changes to IMapHandler, the database is opened, device identity is collected, and INIT_REQ
	 * is sent. The reply comes back to the handler as INIT_CNF.
	 */
	void iMapDownloadPreSetting() {
		ExternalPath = GetExternal_Path();
		
		// Detect network connection changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(mWifiBroadcastReceiver, filter);

		IntentFilter filter1 = new IntentFilter();
		filter1.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mMobileNetworkBroadcastReceiver, filter1);
		g_isUnregister = true;
		// Opened before IMapHandler is built because the handler takes this database in its
		// constructor.
		_db = (new PapagoLifeDbOpenHelper(this)).getWritableDatabase();

		// Populate PpgmAccountInfoData
		PpgmAccountInfoData ppgmAccountInfoData = new PpgmAccountInfoData();
		// Subscriber and device ids come from TelephonyManager, which needs the phone-state
		// permission.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// Devices without an IMEI fall back to the Wi-Fi MAC address
		ppgmAccountInfoData.subscriberID = telephonyManager.getSimSerialNumber();
		ppgmAccountInfoData.imei = telephonyManager.getDeviceId() ;
		// With no device id, the Wi-Fi MAC address is stored in the imei field instead.
		if(ppgmAccountInfoData.imei == null){
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String macAddress = info.getMacAddress();
			ppgmAccountInfoData.imei = macAddress;
		}

		ppgmAccountInfoData.deviceName = Build.FINGERPRINT;

		// When hasSDCard found data, NAVI_FOLDER is used; otherwise the data goes under the
		// large-space root that GetExternal_Path picked.
		String NaviPath = "";
		if (gb_systemRun)
			NaviPath = NAVI_FOLDER;
		else 
			NaviPath = ExternalPath + File.separator + NaviFolderName; // not in sdcard.
		
		_isIMapInited = false;
		// A dedicated looper keeps map initialisation and downloads off the UI thread; the thread
		// is not stopped anywhere in this file.
		HandlerThread iMapHandlerThread = new HandlerThread("_iMapHandler");
		iMapHandlerThread.start();
		_iMapHandler = new IMapHandler(
				iMapHandlerThread.getLooper(),
				this,
				_db,
				NaviPath,
				_APP_NAME,
				_APP_CRED,
				ppgmAccountInfoData);
		
		// No existing data and no candidate with enough free space: the space dialog ends the app,
		// and INIT_REQ is never sent, so no INIT_CNF follows.
		if(ExternalPath.length() < 3 && !gb_systemRun)
			showDialog(DIALOG_SPACE_NOT_ENOUGH);
		else{
			// Tells IMapHandler whether existing navigation data was found.
			IMapHandler.InitReq initReq = new IMapHandler.InitReq(gb_systemRun);
			_iMapHandler.sendMessage(_iMapHandler.obtainMessage(MSG.IMAP.INIT_REQ.ordinal(), initReq));
		}

	}
	/**
	 * Picks the first candidate root with more than needSize bytes free and returns it, or the
	 * unchanged initial value when none has that much space. It first runs the mount command and
	 * collects the mount points of vfat entries.
	 */
	private String GetExternal_Path() {
		// Find out how many vfat mounts are in the system
		String s = "";
		Process process = null;
		
		try {
			// Error output is merged into standard output, so one stream holds everything the
			// command printed.
			process = new ProcessBuilder()
			.command("mount")
			.redirectErrorStream(true)
			.start();
			process.waitFor();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = is.read(buffer)) != -1){
				s = s + new String(buffer, 0, n);
			}
			is.close();
		}catch (Exception e) {
			e.printStackTrace();
		}

		// Splits the output into lines; for a line containing "vfat", the second
		// whitespace-separated column is taken as its mount point.
		String[] lines = s.split("\n");
		int i;
		
		Hashtable<String, String> VfatList = new Hashtable<String, String>();
		int VfatListcounter = 0;
		for(i = 0; i < lines.length; i++){
			// Entries are keyed by a running counter, "0", "1" and so on, in the order the lines
			// appear.
			if(-1 != lines[i].indexOf("vfat")){
				String columns[] = lines[i].split("\\s");
				VfatList.put(Integer.toString(VfatListcounter), columns[1]);
				VfatListcounter ++;
			}
		}

		String External_Path = "";
		// Common external storage paths on Android
		final String aSDRootPath[] = {
				"/sdcard/extStorages/SdCard",
				fileSeparator + "mnt" + fileSeparator + "extSdCard",	
				external_storage + fileSeparator + "sd",
				external_storage + fileSeparator + "external_sd",
				fileSeparator + "sdcard2",
				fileSeparator + "sdcard-ext",
				fileSeparator + "extsd",
				fileSeparator + "mnt" + fileSeparator + "external_sd",
				external_storage + fileSeparator + "ext_sd",
				fileSeparator + "Removable" + fileSeparator + "MicroSD",
				fileSeparator + "sdcard",
				external_storage
		};
		
		// The array order is the priority order, because the loop below stops at the first root
		// that is large enough.
		final int nSdPathArrayCnt = aSDRootPath.length;

		// About 1.8 GB of free space is needed; a root with less is skipped.
		long needSize = 1800000000;
		for (i = 0; i < nSdPathArrayCnt; i++) {
			int inner = 0;
			for(inner = 0; inner < VfatListcounter; inner++){
				if (aSDRootPath[i].compareToIgnoreCase(VfatList.get(Integer.toString(inner))) == 0) {
					break;
				}
			}
			// Free space comes from AnyFileUtils; for example, if both "/mnt/extSdCard" and
			// external_storage have 2 GB free, the earlier entry "/mnt/extSdCard" is returned.
			long lFileSize = AnyFileUtils.getAvaiableSizeInBytes(aSDRootPath[i]);
			if (lFileSize > needSize) {
				External_Path = aSDRootPath[i];
				break;
			}
		}
		return External_Path;
	}
	
	/**
	 * Starts the engine once data is present. It migrates the old save file, builds the views,
	 * loads the DVR list, sets up TTS audio, loads libpapago, and calls PapagoJNI.init; when that
	 * init fails it shows one fatal dialog chosen from the failure. It is reached from onCreate on
	 * old API levels or from the handler after INIT_CNF or COMPLETE_IND.
	 */
	void Papago_init(){
		
		// The save file is migrated before anything reads the navigation folder's contents.
		copySaveToNewFolder();
		
		// Set before layout so touches start reaching native code right away.
		g_isIMAPComplete = true;
		
		// Network changes only mattered for the download, so the receivers are dropped here if
		// they are still registered.
		if(g_isUnregister){
			g_isUnregister = false;
			unregisterReceiver(mWifiBroadcastReceiver);
			unregisterReceiver(mMobileNetworkBroadcastReceiver);
		}

		// Must come before bmp is used below; mylayout creates bmp only when gb_systemRun is true.
		mylayout();
		
		getDVRVideoList();

		// getFileStreamPath returns a path inside the private files folder, so its parent is that
		// folder.
		File parent = getFileStreamPath("parent");
        parent_file = parent.getParentFile();
        if (!parent_file.exists()) {
        	parent_file.mkdirs();
        }
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		TTSUtil.specifyLanguage((short) 1028);
        mPlayStream = new PlayStreamAudio(null);
        // TTS audio starts from the lib folder and NAVI_FOLDER's TTSEng folder; if this fails, the
        // native library is never loaded and no error dialog is shown.
        if(mPlayStream.init(getLibPath(), NAVI_FOLDER + "TTSEng")){
        	
        	try {
        		// Only SecurityException is caught and ends the process; a failure to link the
        		// library is not caught here.
        		System.loadLibrary("papago");
        	}catch (SecurityException e) {
                SystemExit();
            }
        	
        	// On success PapagoJNI.width and height hold the engine's drawing size, which sizes
        	// the bitmap.
        	if (PapagoJNI.init(this)){
		        bmp.initBitmapBody(PapagoJNI.width, PapagoJNI.height);

		        bmp.Resume();
		        PapagoJNI.b_is_stopping = false;
		        
		        // Launch extras name, lat and lon are removed after reading so a later pass over
		        // the same intent won't start the route again. The route starts only when all
		        // three are present and non-zero, and the long coordinates are cast to int.
		        Bundle bd = getIntent().getExtras();
		        if(bd != null){
		        	String NaviTo_name = null;
		        	long NaviTo_lat = 0, NaviTo_lon = 0;
	
		        	if(bd.containsKey("name")){
		        		NaviTo_name = getIntent().getStringExtra("name");
		        		getIntent().removeExtra("name");
		        	}
		        	if(bd.containsKey("lat")){
		        		NaviTo_lat = getIntent().getLongExtra("lat", 0);
		        		getIntent().removeExtra("lat");
		        	}
		        	if(bd.containsKey("lon")){
		        		NaviTo_lon = getIntent().getLongExtra("lon", 0);
		        		getIntent().removeExtra("lon");
		        	}
	
		        	if(NaviTo_name != null && NaviTo_lat != 0 && NaviTo_lon != 0){
		        		PapagoJNI.commandxPaPaGO(0, NaviTo_name, (int)NaviTo_lon, (int)NaviTo_lat);
		        	}
	
		        }
		        // GPS off at startup brings up the settings prompt straight away, not through
		        // checkJob.
		        if(!PapagoJNI.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	        		mUEditStyle = DIALOG_MSG_GPSSETTING;
					mUStrResult = "test";
					mUStrLen = 32;
					showDialog (mUEditStyle);
	        	}
	        }else{
	        	// A missing machine code is checked before the failure code; code 1 means
	        	// resolution and code 2 means product, and any other code shows nothing.
	        	if(PapagoJNI.strIMEI==null || PapagoJNI.strIMEI.equals("N/A")){
	        		mUEditStyle = DIALOG_GET_MACHINECODE_FAILE;
					mUStrResult = "dummy";
					mUStrLen = 32;		
					showDialog (mUEditStyle);
	        	} else switch(PapagoJNI.getJniInitFailCode()) {
	            	case 1:
		        		mUEditStyle = DIALOG_RESOLUTION_NOTSUPPORT;
						mUStrResult = "dummy";
						mUStrLen = 32;		
						showDialog (mUEditStyle);
						break;
					case 2:
	                	mUEditStyle = DIALOG_PRODUCT_NOTSUPPORT;
						mUStrResult = "dummy";
						mUStrLen = 32;		
						showDialog (mUEditStyle);
	                	break;
					default:
						break;
				}
	        }
        }
    }
	 
    /**
     * Sets the main layout, adds the bitmap view to the pane, hooks the inline editor so its text
     * goes to native code, and builds the video player with its five buttons.
     */
    public void mylayout(){
    	
    	this.setContentView(R.layout.main);
    	
    	mPapago_pane=(FrameLayout)findViewById(R.id.papago_pane);	    	    	
    	    	
	    if(gb_systemRun){
	    	bmp = new BitmapView(this);
	    	mPapago_pane.addView(bmp,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    }
    	
        mUserText = (EditText)findViewById(R.id.input_edit);
        // Needs mUserText assigned just above; UpdateInputView is static and uses the field
        // directly.
        UpdateInputView() ;
		mUserText.addTextChangedListener(new TextWatcher(){
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before,
                int count){}
	        @Override
	        public void afterTextChanged(Editable e){
	        	// Text goes to native code only in inline-edit mode while the editor is visible;
	        	// setText calls from ShowDialog and ShowInput also pass through here and are
	        	// forwarded when both conditions already hold.
	        	if (mUEditStyle == EDIT_IME_TEXT && mUserText.getVisibility() == View.VISIBLE){
					PapagoJNI.cbEditInput(mUserText.getText().toString());
				}
	        }
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after){}
        });
    	
    	myPlayer = new VideoPlayer((MyAbsoluteLayout)findViewById(R.id.video_pane), this, getApplicationContext(), mPapago_pane);
    	myPlayer.setPREVButton((Button)findViewById(R.id.vpbtn_previous));
    	myPlayer.setSTOPButton((Button)findViewById(R.id.vpbtn_back));
    	myPlayer.setPAUSEButton((Button)findViewById(R.id.vpbtn_pause));
    	myPlayer.setPLAYButton((Button)findViewById(R.id.vpbtn_play));
    	myPlayer.setNEXTButton((Button)findViewById(R.id.vpbtn_next));
    }

	 /**
	  * Static, so the clipboard prompt in onResume appears once per process, not once per activity
	  * instance.
	  */
	 private static boolean g_isFirstTimeRunPapago = true;
	 /**
	  * Besides the normal lifecycle call, the handler calls this directly after Papago_init,
	  * because the real onResume ran before the engine existed; only then does it register GPS,
	  * battery, screen and sensor listeners.
	  */
	 @Override
	 public void onResume() {
		 super.onResume();
		 
		 // PapagoJNI.init here is the static flag set by a successful engine start, not the init
		 // method called in Papago_init.
		 if(gb_systemRun && _isIMapInited && PapagoJNI.init){
				 
				 if(PapagoJNI.locationManager != null && PapagoJNI.gpsListener != null){
				
					 if(PapagoJNI.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						 // GPS updates ask for every fix with no minimum time or distance; network
						 // fixes come at most every 10 seconds. onPause removes both.
						 PapagoJNI.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, PapagoJNI.gpsListener);
					 }
				
					 if(PapagoJNI.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
						 PapagoJNI.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, PapagoJNI.gpsListener);
					 }
				 }
				 
				 bmp.Resume();
				 PapagoJNI.b_is_stopping = false;
				
				 IntentFilter filter;
				
				 filter = new IntentFilter();
    			 filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    			 filter.addAction(Intent.ACTION_SCREEN_OFF);
    			 // Registered on each resume and unregistered in onPause, with
    			 // g_isBroadcastRegistered recording which state it is in.
    			 registerReceiver(mBroadcastReceiver, filter);
    			 g_isBroadcastRegistered = true;
				
				 mSensorManager.registerListener(this, SensorManager.SENSOR_ORIENTATION,
						 							SensorManager.SENSOR_DELAY_GAME);

				 // The old height is kept to detect a size change: after GetDisplayPixels the
				 // bitmap is always rebuilt, but the native layout is recomputed only when the
				 // height differs, for example after a rotation.
				 int Height = PapagoJNI.height;
				 // check whether the layout has to be redrawn
				 PapagoJNI.GetDisplayPixels(this);
				 bmp.initBitmapBody(PapagoJNI.width, PapagoJNI.height);
				 if(Height != PapagoJNI.height){
					 PapagoJNI.jniUpdateLayout();
				}

				// Removes the "still running" notification that onPause posted.
				if(mNotificationManager != null)
					mNotificationManager.cancelAll();
				
				if(progressDialog_Downloadmap != null)
					progressDialog_Downloadmap.dismiss();
				
				if(progressDialog_WaitingConnection != null)
					progressDialog_WaitingConnection.dismiss();

				// The clipboard prompt appears at most once per process and only when
				// PapagoJNI.RegisterStauts is non-zero.
				if(g_isFirstTimeRunPapago){
					g_isFirstTimeRunPapago = false;
					
					// Check clipboard content , and then count string length to prompt naviforfree
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					CharSequence text = clipboard.getText();
					
					if(text != null && text.length() > MEANINGFUL_MIN_TEXT_LENGTH){
						if(PapagoJNI.RegisterStauts != 0  ){
							showDialog(DIALOG_Clipboard_Has_Content);
						}
					}
				}
		 }else if(g_MapDownload_Status == 1 /*DOWNLOADING*/ || g_MapDownload_Status == 4 /*PROGRESS*/)
				 showDialog(DIALOG_VIEW_DOWNLOADMAP);
	 }

	 /**
	  * Posts the "still running" notification under NOTIFICATION_ID. Tapping it reopens this
	  * activity with ACTION_FROM_NOTIFICATION and FLAG_ACTIVITY_SINGLE_TOP, so a running instance
	  * gets onNewIntent instead of a new instance being created.
	  */
	 private void NotificationPlusClipboard() {
		 Resources res = getResources();
		 mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 Notification mNotification = new Notification(
				 R.drawable.m10_notification,
				 "PAPAGO! still running ...",
				 System.currentTimeMillis()
				 );
		 Intent notificationIntent = new Intent(this, Papago.class);
		 notificationIntent.setAction(ACTION_FROM_NOTIFICATION);
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		 mNotification.setLatestEventInfo(
				 getApplicationContext(),
				 res.getString(R.string.app_name) + " still running...",
				 res.getString(R.string.notificationNaviFromClipboardContentText),
				 contentIntent
				 );
		 // Auto-cancel removes the notification once it is tapped.
		 mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		 if(mNotificationManager != null)
			 mNotificationManager.cancelAll();

		 mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	 }

	 /**
	  * Posts a notification under PAPAGO_NOTIFICATION; its flags are replaced by FLAG_INSISTENT
	  * rather than combined with other flags.
	  */
	 private void AfterQuitNotification() {
		 Resources res = getResources();
		 mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 Notification mNotification = new Notification(
				 R.drawable.m10_notification,
				 "",
				 System.currentTimeMillis()
		 );
		 Intent notificationIntent = new Intent(this, Papago.class);
		 notificationIntent.setAction(ACTION_FROM_NOTIFICATION);
		 notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		 mNotification.setLatestEventInfo(
				 getApplicationContext(),
				 res.getString(R.string.app_name),
				 res.getString(R.string.notificationNaviFromClipboardContentText),
				 contentIntent
		 );
		 mNotification.flags = Notification.FLAG_INSISTENT ;
		 mNotificationManager.notify(PAPAGO_NOTIFICATION, mNotification);
	 }
	 
	 /**
	  * Stops orientation updates and pauses any clip playing; GPS and receivers are handled in
	  * onPause.
	  */
	 @Override 
	 public void  onStop() {
		 super.onStop();
		 if(gb_systemRun && mSensorManager != null)
		 {
			 mSensorManager.unregisterListener(this);
		 }

		if (myPlayer != null && myPlayer.inPlay )
		{
			myPlayer.SystemOnPause();
		}
	 }
	 /**
	  * Undoes what onResume set up: GPS updates, receivers and bitmap drawing. It also posts the
	  * "still running" notification and sets b_is_stopping so configuration changes are ignored
	  * until the next resume.
	  */
	 @Override 
	 public void onPause() {
		 super.onPause();
		 if(gb_systemRun && _isIMapInited && PapagoJNI.init){
			 PapagoJNI.locationManager.removeUpdates(PapagoJNI.gpsListener);
			 if(mNotificationManager != null)
				 mNotificationManager.cancelAll();
			 NotificationPlusClipboard();
			 bmp.Stop();
			 PapagoJNI.b_is_stopping = true;
			 if(g_isBroadcastRegistered){
				 g_isBroadcastRegistered = false;
				 unregisterReceiver(mBroadcastReceiver);
			 }	
		 }

	}
	/**
	 * Shuts the native engine down only if it was started.
	 */
	@Override 
	public void onDestroy() {
		super.onDestroy();
		if(PapagoJNI.init)
			PapagoJNI.jniExit();
	}
	
	/**
	 * cancelAll runs first because System.exit ends the process at once, so no later lifecycle
	 * callback such as onDestroy runs and jniExit is not called.
	 */
	public static void SystemExit(){
		if(mNotificationManager != null)
			mNotificationManager.cancelAll();
		System.exit(0);
	}
	
	/**
	 * The volume keys change the music stream and show the system volume panel; Back sends the
	 * task to the background instead of finishing, and onKeyUp also consumes Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager service = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			service.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager service = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			service.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
		} else if (keyCode == KeyEvent.KEYCODE_BACK){
			moveTaskToBack(true);
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	 /**
	  * When the engine is running and not paused, screen size is read again and the bitmap and
	  * native layout are rebuilt; while paused, onResume does the same work.
	  */
	 @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);

	        if (PapagoJNI.init && !PapagoJNI.b_is_stopping) {
				PapagoJNI.GetDisplayPixels(this);
				bmp.initBitmapBody(PapagoJNI.width, PapagoJNI.height);
				bmp.Resume();
				PapagoJNI.jniUpdateLayout();
			}
	    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * Returning false leaves trackball events unhandled, so nothing reaches the engine from the
	 * trackball.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
	  return false ;
	}
	
	private float initTouch_X;
	private float initTouch_Y;
	
	/**
	 * Down, up and move become native mouse codes 0, 1 and 2, sent only after Papago_init; any
	 * other action goes to the default handler.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bIsHandled = true;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw screen coordinates are multiplied by the engine's OnKeyThreshold factors and
				// truncated to int before being sent.
				initTouch_X = event.getRawX() * PapagoJNI.OnKeyThreshold_X;
				initTouch_Y = event.getRawY() * PapagoJNI.OnKeyThreshold_Y;
				if(g_isIMAPComplete)
					PapagoJNI.setMouseMessage(0,
						(int)initTouch_X,
						(int)initTouch_Y);
				// Each touch also gives checkJob the chance to show a dialog queued by the static
				// ShowDialog, which cannot call showDialog itself.
				checkJob();
				break;
			case MotionEvent.ACTION_UP:
				initTouch_X = event.getRawX() * PapagoJNI.OnKeyThreshold_X;
				initTouch_Y = event.getRawY() * PapagoJNI.OnKeyThreshold_Y;
				if(g_isIMAPComplete)
					PapagoJNI.setMouseMessage(1,
						(int)initTouch_X,
						(int)initTouch_Y);
				checkJob();
				break;
			case MotionEvent.ACTION_MOVE:
				initTouch_X = event.getRawX() * PapagoJNI.OnKeyThreshold_X;
				initTouch_Y = event.getRawY() * PapagoJNI.OnKeyThreshold_Y;
				if(g_isIMAPComplete)
					PapagoJNI.setMouseMessage(2,
						(int)initTouch_X,
						(int)initTouch_Y);
				checkJob();
				break;
			default:
				bIsHandled = super.onTouchEvent(event);
				break;
		}
		
		return bIsHandled;
	}

	/**
	 * Picks the unit from the base-1024 logarithm and formats with one optional decimal. Example:
	 * 1536 gives log 1.06, so one group, 1536/1024 = 1.5, and "1.5 KB"; zero or negative sizes
	 * give "0".
	 */
	public static String readableFileSize(long size) {
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
	/**
	 * Runs before every show of a dialog built by onCreateDialog; only the text-entry dialogs are
	 * refreshed, getting the current title, length limit and default text with the cursor at the
	 * end.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
    	if (mUStrLen == 0) mUStrLen = 15;
	    switch(id) {
	    case DIALOG_IME_NUM:
	    case DIALOG_IME_TEXT:
	    	dialog.setTitle(mUStrEditTitle);
			mUserDialogText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mUStrLen) });
    		mUserDialogText.setSingleLine();
    		mUserDialogText.setText(mUStrResult);
    		mUserDialogText.setSelection(mUserDialogText.length());
	        break;
	    default:
	        break;
	    }
	} 
	
	/**
	 * The activity builds each id once and reuses it on later showDialog calls, so dialogs whose
	 * message comes from mUStrResult or native fields here keep the text they had on first show.
	 * Progress dialogs are also stored in fields so the handler can update them.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_MSG_GPSSETTING:
				dialog = new AlertDialog.Builder(Papago.this)
					   .setIcon(R.drawable.m10)
			     		.setTitle(R.string.app_name)
					   .setMessage(R.string.alert_dialog_gpssetting)
					   .setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
	   								// OK opens the system location settings so the user can turn
	   								// GPS on.
	   								cmdOpenSetting();
	   								mUShowEditDialog = 0;
	   								dialog.dismiss();
								}
			     			}
	   				)
					   .setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
	   								mUShowEditDialog = 0;
	   								dialog.dismiss();
								}
							}
			     		)
					   .create();
				break; 
			 case DIALOG_MSG_EXITAPP:
				 
				 // GT-P6800 gets its own no-SD-card message
				 if(Build.MODEL.compareTo("GT-P6800") == 0){
					dialog = new AlertDialog.Builder(Papago.this)
					.setIcon(R.drawable.m10)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_nosdcard_GT_P6800)
					.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
	   								SystemExit();
								}
			     			}
	   				)
					.create();
				}else{
					dialog = new AlertDialog.Builder(Papago.this)
					.setIcon(R.drawable.m10)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_nosdcard)
					.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
	   								SystemExit();
								}
			     			}
	   				)
					.create();
				}
				break;
			// Shown when a progress dialog is cancelled; Yes only shows a hint toast, and No shows
			// the download progress dialog again.
			case DIALOG_CANCEL_DOWNLOADMAP:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.alert_dialog_comfirm_cancel_mapdownload)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_iPoi_Yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Toast.makeText(getBaseContext(), R.string.toastGoBackHomeDuringIMapDownload, Toast.LENGTH_SHORT).show();
						}
					}
				)
				.setNegativeButton(R.string.alert_dialog_iPoi_No,
			     		new DialogInterface.OnClickListener() {
			     			public void onClick(DialogInterface dialog, int whichButton) {
			     				progressDialog_Downloadmap.show();
			     				dialog.dismiss();
			     			}
			     		}
				)
				.create();
				break;
			// This and the next dialogs report unsupported products, devices or resolutions, and
			// each ends the process on OK.
			case DIALOG_PRODUCT_NOTSUPPORT:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.alert_dialog_nonsupportproduct))
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							SystemExit();
		     			}
	     			}
			)
			.create();
			break;
			case DIALOG_GET_MACHINECODE_FAILE:		
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.alert_dialog_nonsupportdev3))
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							SystemExit();
		     			}
	    			}
			)
			.create();
			break;
			case DIALOG_RESOLUTION_NOTSUPPORT:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.alert_dialog_nonsupportdev1))
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							SystemExit();
		     			}
	    			}
			)
			.create();
			break;
			// Shown by CheckValidDate; cancelling or OK both end the process.
			case DIALOG_MSG_OverDue:
				OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
						SystemExit();
					}
				};
				dialog =  new AlertDialog.Builder(Papago.this)
				.setTitle(R.string.alert_dialog_OverDueTilte )
				.setMessage(R.string.alert_dialog_OverDueContext)
				.setOnCancelListener(dialogCancel)
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SystemExit();
						}
					}
				)
			.create();
			break;			
			// Both entry styles share one layout; OK sends the typed text to native code, and
			// Cancel sends the fixed string "**1**" in its place.
			case DIALOG_IME_NUM:
			case DIALOG_IME_TEXT:
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(R.layout.alert_dialog_ime_text, null);
				// Assigned here so onPrepareDialog, which runs after creation, can configure this
				// field.
				mUserDialogText = (EditText)textEntryView.findViewById(R.id.username_edit);
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.edit_icon)
					.setTitle(R.string.alert_dialog_ime_text)
					.setView(textEntryView)
					.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PapagoJNI.cbEditInput(mUserDialogText.getText().toString());
								dialog.dismiss();
								mUShowEditDialog = 0;
							}
						}
					)
					.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mUShowEditDialog = 0;
								PapagoJNI.cbEditInput("**1**");
								dialog.dismiss();
							}
						}
					)
					.create();
	
				break;
			// Shown when DownloadFile fails; OK passes nRetCode on to native code.
			case DIALOG_DL_DEBUGMSG:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(mUStrResult)
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							PapagoJNI.cbDownloadTMCFileHandler(nRetCode);
		     			}
	    			}
			)
			.create();
			break;
			// Two fixed codes in mSysDialog_Content map to string resources, and any other content
			// is shown as given; the negative button is added only when native code supplied its
			// text.
			case DIALOG_MSG_FROM_NATIVE:
				AlertDialog.Builder builder = new AlertDialog.Builder(Papago.this);
				builder.setIcon(R.drawable.m10);
				builder.setTitle(R.string.app_name);
				
				
				if(PapagoJNI.mSysDialog_Content.equals("NATIVE001"))
					builder.setMessage(R.string.alert_dialog_nativemsg001);
				else if(PapagoJNI.mSysDialog_Content.equals("NATIVE002"))
					builder.setMessage(R.string.alert_dialog_nativemsg002);
				else
					builder.setMessage(PapagoJNI.mSysDialog_Content);
				
				builder.setPositiveButton(PapagoJNI.mSysDialog_PosBtnText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {						
							PapagoJNI.cbSysDialogOK();
							mUShowEditDialog = 0;
							dialog.dismiss();
						}
					});
				if(PapagoJNI.mSysDialog_PNegBtnText != null)
				builder.setNegativeButton(PapagoJNI.mSysDialog_PNegBtnText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PapagoJNI.cbSysDialogCancel();	
								mUShowEditDialog = 0;
								dialog.dismiss();								
							}
						}); 
				
				dialog = builder.create();
				break;
			// OK calls OpenStreetView with the saved point and bDisplayDialog false; the flag set
			// earlier makes that call open the view directly.
			case DIALOG_GOOGLESTREETVIEW_ALERT:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.alert_dialog_streetviewMessage)
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							OpenStreetView(m_dStreetViewLon, m_dStreetViewLat, false);
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}
				)
				.create();
				break;
			// On one model OK only shows an error toast; on all others it starts recording and
			// sets PapagoJNI.recordvideo to 1.
			case DIALOG_START_RECORD_WARNING:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.alert_dialog_startrecordMessage)
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(Build.MODEL.compareTo("GT-I9070") == 0){
								Toast.makeText(getBaseContext(), R.string.DVRERRORMESSAGE, Toast.LENGTH_SHORT).show();
							}else{
								StartRecordVideo();
								PapagoJNI.recordvideo = 1;
								dialog.dismiss();
							}
						}
					}
				)
				.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}
				)
				.create();
				break;

			// Ids 998 and 999 show the same warning; OK here calls PapagoJNI.OpenCCTV, while 999
			// calls OpenTMC.
			case 998:
				dialog =  new AlertDialog.Builder(Papago.this)
			.setIcon(R.drawable.m10)
			.setTitle(R.string.app_name)
			.setMessage(R.string.alert_dialog_TMC_CCTV_Warring)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) 
						{
						PapagoJNI.OpenCCTV();
						dialog.dismiss();
						}
					})
			.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					dialog.dismiss();
					}
					})
			.create();
			break;
			
			// TMC CCTV
			case 999:
				dialog =  new AlertDialog.Builder(Papago.this)
			.setIcon(R.drawable.m10)
			.setTitle(R.string.app_name)
			.setMessage(R.string.alert_dialog_TMC_CCTV_Warring)
			.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) 
						{
						PapagoJNI.OpenTMC();
						dialog.dismiss();
						}
					})
			.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() 
					{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					dialog.dismiss();
					}
					})
			.create();
			break;
			
			// iMap
			case DIALOG_MSG_DOWNLOADMAP:
				OnCancelListener dialogCancel_DOWNLOADMAP = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
						SystemExit();
					}
				};
				
				// With a subscriber id the user can choose Wi-Fi only or Wi-Fi plus mobile;
				// without one, only the Wi-Fi option is offered. Cancelling ends the process in
				// both versions.
				TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
				
				String devicesubID = tm.getSubscriberId();
				if(devicesubID == null)
				    devicesubID = tm.getSubscriberId();
				
				if(devicesubID != null  )
					dialog = new AlertDialog.Builder(Papago.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_downmapfile_usingnerwork)
					.setOnCancelListener(dialogCancel_DOWNLOADMAP)
					.setPositiveButton(R.string.usingWifiDownloadMap,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						
							// Old data is cleared before the download request, which carries
							// g_isReDownloadMap and the allowed network types; a spinner then
							// waits for the first progress message.
							DeletOldFileButSave();

							
							IMapHandler.BeginInitialDownloadReq req = new IMapHandler.BeginInitialDownloadReq(g_isReDownloadMap,
    								 IMapHandler.AllowedNetworkTypes.WIFI);

							_iMapHandler.sendMessage(
	        	        			_iMapHandler.obtainMessage(MSG.IMAP.BEGIN_INITIAL_DOWNLOAD_REQ.ordinal(), req));
							
							dialog.dismiss();
							
							showDialog(DIALOG_WAITING_DOWNLOADMAP);
							
						}
					})
					.setNegativeButton(R.string.using3GandWifiDownloadMap,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								DeletOldFileButSave();
									IMapHandler.BeginInitialDownloadReq req = new IMapHandler.BeginInitialDownloadReq(g_isReDownloadMap,
				        								 IMapHandler.AllowedNetworkTypes.WIFI_AND_MOBILE);

	        	            		_iMapHandler.sendMessage(
	        	        				_iMapHandler.obtainMessage(MSG.IMAP.BEGIN_INITIAL_DOWNLOAD_REQ.ordinal(), req));
									dialog.dismiss();
									
									showDialog(DIALOG_WAITING_DOWNLOADMAP);
							}
						}
				            ).show();
				else
					dialog = new AlertDialog.Builder(Papago.this)
					.setTitle(R.string.app_name)
					.setMessage(R.string.alert_dialog_downmapfile_usingnerwork)
					.setOnCancelListener(dialogCancel_DOWNLOADMAP)
					.setPositiveButton(R.string.usingWifiDownloadMap,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						
							DeletOldFileButSave();
									IMapHandler.BeginInitialDownloadReq req = new IMapHandler.BeginInitialDownloadReq(g_isReDownloadMap,
		        							 IMapHandler.AllowedNetworkTypes.WIFI);
									_iMapHandler.sendMessage(
		    	        				_iMapHandler.obtainMessage(MSG.IMAP.BEGIN_INITIAL_DOWNLOAD_REQ.ordinal(), req));
							dialog.dismiss();
							
							showDialog(DIALOG_WAITING_DOWNLOADMAP);
							
						}
					} ).show();
			
			break;
			
			// Built as a horizontal progress dialog whose maximum and progress are set later by
			// PROCEEDING_IND and PROGRESS_IND; cancelling asks for confirmation through
			// DIALOG_CANCEL_DOWNLOADMAP.
			case DIALOG_VIEW_DOWNLOADMAP:
				if(progressDialog_WaitingConnection != null)
					progressDialog_WaitingConnection.dismiss();
				
				OnCancelListener dialogCancel_VIEW_DOWNLOADMAP = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						showDialog(DIALOG_CANCEL_DOWNLOADMAP);
					}
				};
			
				Resources res = getResources();
				String progressmsg = res.getString(R.string.iMapDownloadProgressMessagePrefix)
						+ res.getString(R.string.iMapDownloadProgressMessagePostfix)
						+ lineSeparator
						+ mUStrResult;
				
				// Stored in a field because the handler updates and dismisses this same instance.
				progressDialog_Downloadmap = new ProgressDialog(this);
				progressDialog_Downloadmap.setIcon(R.drawable.m10);
				progressDialog_Downloadmap.setTitle(R.string.app_name);
				progressDialog_Downloadmap.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog_Downloadmap.setMessage(progressmsg);
				
				progressDialog_Downloadmap.show();
				progressDialog_Downloadmap.setOnCancelListener(dialogCancel_VIEW_DOWNLOADMAP);
				
				dialog = progressDialog_Downloadmap;
			break;
		    // Yes marks the next download as a retry and goes back to the download prompt; No or
		    // cancel ends the process.
		    case DIALOG_MSG_Re_DOWNLOADMAP:
		    	
		    	OnCancelListener dialogCancel_Re_DOWNLOADMAP = new DialogInterface.OnCancelListener() {
		    		public void onCancel(DialogInterface dialog){
		    			
		    			dialog.dismiss();
		    			SystemExit();
		    		}
		    	};
		    	
		    	dialog =  new AlertDialog.Builder(Papago.this)
		    	.setIcon(R.drawable.m10)
		    	.setTitle(R.string.app_name)
		    	.setMessage(R.string.alert_DIALOG_MSG_Re_DOWNLOADMAP)
		    	.setOnCancelListener(dialogCancel_Re_DOWNLOADMAP)
		    	.setPositiveButton(R.string.alert_dialog_iPoi_Yes,
		    		new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int which) {
		    				
		    				
		    				g_isReDownloadMap = true;
		    				showDialog(DIALOG_MSG_DOWNLOADMAP);
		    				dialog.dismiss();
		    			}
		    		}
		    	)
		    	.setNegativeButton(R.string.alert_dialog_iPoi_No,
		    			new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				
		    				dialog.dismiss();
		    				SystemExit();
		    			}
		    	} )
		    	.create();
		    	break;
		    	
		    	case DIALOG_SPACE_NOT_ENOUGH:
		    		OnCancelListener dialogCancel_SPACE_NOT_ENOUGH = new DialogInterface.OnCancelListener() {
		    			public void onCancel(DialogInterface dialog){
		    				
		    				dialog.dismiss();
		    				SystemExit();
		    			}
		    		};
		    		
		    		dialog =  new AlertDialog.Builder(Papago.this)
		    		.setIcon(R.drawable.m10)
		    		.setTitle(R.string.app_name)
		    		.setMessage(R.string.Alter_DIALOG_SPACE_NOT_ENOUGH)
		    		.setOnCancelListener(dialogCancel_SPACE_NOT_ENOUGH)
		    		.setPositiveButton(R.string.alert_dialog_ok,
		    			new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
	   							SystemExit();
								dialog.dismiss();
	   							
		    				}
		    			}
		    		)
		    		.create();
		    		break;
			
			// The message comes from PENDING_IND; Continue sends RESUME_REQ to IMapHandler, and
			// Quit or cancel ends the process.
			case DIALOG_IMAP_PENDING:
				OnCancelListener dialogCancel_IMAP_PENDING = new OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
						SystemExit();
					}
				};
				
				// Stored so the next PROGRESS_IND can dismiss it once the download moves again.
				pending_msg = new AlertDialog.Builder(this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setOnCancelListener(dialogCancel_IMAP_PENDING)
				.setMessage(mUStrResult)
				.setPositiveButton(R.string.Alter_Dialog_Btn_ContiuneTry,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							_iMapHandler.sendMessage(
									_iMapHandler.obtainMessage(MSG.IMAP.RESUME_REQ.ordinal()));
							dialog.dismiss();
						}
					}
				)
				.setNegativeButton(R.string.alert_quit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							SystemExit();
						}
					}
				)
				.create();
				dialog = pending_msg;
				break;
			
			case DIALOG_iMap_Error:
				OnCancelListener dialogCancel_iMap_Error = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						dialog.dismiss();
						SystemExit();
					}
				};
				
				dialog =  new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.iMapDownloadError)
				.setOnCancelListener(dialogCancel_iMap_Error)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
	   						public void onClick(DialogInterface dialog, int whichButton) {
	   							dialog.dismiss();
	   							SystemExit();
		     				}
		     			}
				)
	   			
				.create();
			
			break;
			
			// OK starts clipboard navigation; the other button empties the clipboard, so the
			// length check fails and no prompt appears for that text again.
			case DIALOG_Clipboard_Has_Content:
				dialog =  new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.Alter_DIALOG_Clipboard)
				.setPositiveButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							naviFromClipboard();
						}
					}
				)
				.setNegativeButton(R.string.alert_dialog_clean_Clipboard,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clean clipboard and then remove prompt */
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							clipboard.setText("");
							dialog.dismiss();
						}
					}
				)
				.create();
			break;
			
			// Non-cancelable, so its cancel listener never fires from the Back key; it is
			// dismissed by PROGRESS_IND, onResume, onNewIntent or the creation of the progress
			// dialog.
			case DIALOG_WAITING_DOWNLOADMAP:

				OnCancelListener dialogCancel_WAITING_DOWNLOADMAP = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						showDialog(DIALOG_CANCEL_DOWNLOADMAP);
					}
				};
				
				String progressmsg_WaitingConnection = getResources().getString(R.string.alert_dialog_waitforconnection);
				
				progressDialog_WaitingConnection = new ProgressDialog(this);
				progressDialog_WaitingConnection.setIcon(R.drawable.m10);
				progressDialog_WaitingConnection.setTitle(R.string.app_name);
				progressDialog_WaitingConnection.setMessage(progressmsg_WaitingConnection);
				progressDialog_WaitingConnection.setCancelable(false);
				
				progressDialog_WaitingConnection.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
				progressDialog_WaitingConnection.show();
				
				dialog = progressDialog_WaitingConnection;
				
			break;

			// The next two dialogs explain why recording can't start: no camera or no DVR folder,
			// as decided by StartRecordVideoDialog.
			case DIALOG_RECORD_NOSUPPORT:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.DVRERRORMESSAGE)
				.setNegativeButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}
				)
				.create();
				break;

			case DIALOG_RECORD_NOFOLDER:
				dialog = new AlertDialog.Builder(Papago.this)
				.setIcon(R.drawable.m10)
				.setTitle(R.string.app_name)
				.setMessage(R.string.DVRERRORNOFOLDER)
				.setNegativeButton(R.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}
				)
				.create();
				break;

			// Built around a fixed sample POI; Yes sends it to native code as a new destination,
			// and the other button sends a fixed sample search instead.
			case DIALOG_iPoi_NewDest:
						final ProfilePoiGpsDataData _poiData = new ProfilePoiGpsDataData();
						_poiData.name = "Example Co.";
						_poiData.gpsDataData.x = 121574494;
						_poiData.gpsDataData.y = 25075904;
						
					dialog = new AlertDialog.Builder(Papago.this)
						.setIcon(R.drawable.m10)
				     		.setTitle(R.string.app_name)
				     		.setMessage(getResources().getString(R.string.alert_dialog_iPoi_NewDest)+_poiData.name)
				     		.setPositiveButton(R.string.alert_dialog_iPoi_Yes,
								new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface dialog, int which) {
	 									dialog.dismiss();
	 									PapagoJNI.iPoiP2pNewDest(_poiData);
	 								}
	 							}
	 						)
	 				.setNegativeButton(R.string.alert_dialog_iPoi_GetCurrent,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									dialog.dismiss();
									ProfilePoiGpsDataData _poiDataSearch = new ProfilePoiGpsDataData();
									_poiDataSearch.name = "長庚醫院";
									_poiDataSearch.tel = "55501234";
									_poiDataSearch.address = "Example Rd. 1";
									PapagoJNI.iPoiP2pSearch(_poiDataSearch);
								}
							}
	 				)
	 				.create();
				break;
			default:
				dialog =  null;
		 	}
			return dialog;
			}
	
	/**
	 * The menu is rebuilt on each open, and clear stops items from piling up. With
	 * PapagoJNI.RegisterStauts at 0 all three sharing items are disabled; otherwise the share
	 * items are enabled only while a route exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		
		if (PapagoJNI.RegisterStauts != 0){ 
		
		menu.add(0, Option_NaviFromClipBoard, 0, getResources().getString(R.string.naviFromClipBoard)).setIcon(R.drawable.ic_menu_set_as);
		
			if(PapagoJNI.init && PapagoJNI.isRoute()) {
				menu.add(0, Option_shareUsing, 0, getResources().getString(R.string.shareUsing)).setIcon(R.drawable.ic_menu_share);
				menu.add(0, Option_shareUsingSMS, 0, getResources().getString(R.string.shareUsingSMS)).setIcon(R.drawable.ic_menu_start_conversation);
			}
			else {
				menu.add(0, Option_shareUsing, 0, getResources().getString(R.string.shareUsing)).setIcon(R.drawable.ic_menu_share).setEnabled(false);
				menu.add(0, Option_shareUsingSMS, 0, getResources().getString(R.string.shareUsingSMS)).setIcon(R.drawable.ic_menu_start_conversation).setEnabled(false);
			}
		} else {
		menu.add(0, Option_NaviFromClipBoard, 0, getResources().getString(R.string.naviFromClipBoard)).setIcon(R.drawable.ic_menu_set_as).setEnabled(false);
		menu.add(0, Option_shareUsing, 0, getResources().getString(R.string.shareUsing)).setIcon(R.drawable.ic_menu_share).setEnabled(false);
		menu.add(0, Option_shareUsingSMS, 0, getResources().getString(R.string.shareUsingSMS)).setIcon(R.drawable.ic_menu_start_conversation).setEnabled(false);
		}
		
		// Shown only on the bErgotech model; its label and icon depend on bRecAudio, and selecting
		// it flips the value.
		if(bErgotech){
			if(bRecAudio){
				menu.add(0, Option_RecSound, 0, "錄音關閉").setIcon(R.drawable.icon_option_sound_2);
			}else{
				menu.add(0, Option_RecSound, 0, "錄音開啟").setIcon(R.drawable.icon_option_sound_1);
			}
		}

		menu.add(0, Option_FlipScreen, 0, getResources().getString(R.string.FlipScreen)).setIcon(R.drawable.icon_option_rotate);
		menu.add(0, Option_Quit, 0, getResources().getString(R.string.alert_quit)).setIcon(R.drawable.off);

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Email sharing builds an HTML body with two links from GeoUri plus its plain-text form; SMS
	 * sharing sends plain text. An IllegalArgumentException from reading or parsing the
	 * destination is only logged, so no chooser opens.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Resources res = getResources();
		
		switch (item.getItemId()) {
			case Option_NaviFromClipBoard:
				naviFromClipboard();
				break;
			case Option_shareUsing:	// email
				try {
					ProfilePoiGpsDataData _poiData = PapagoJNI.iPoiP2pGetDest();
					GeoUri geoUri = GeoUri.parse(_poiData);
					String strPoiName = geoUri.getTitle();
					
					// A missing title becomes an empty string, so the subject and body don't show
					// the text "null".
					if(strPoiName == null)
						strPoiName = "";
					
					// The name is HTML-escaped because it is placed inside markup; Html.fromHtml
					// then turns the body into styled text for EXTRA_TEXT.
					String emailMessageBody = TextUtils.htmlEncode(strPoiName) + " : " + "<br/><br/>"
							+ " - <a href=\"" + geoUri.getHyperLinkRfc5870() + "\">" + res.getString(R.string.iPoiP2pEmailPapagoHyperLink)  + "</a>"
							+ "<br/><br/>"
							+ " - <a href=\"" + geoUri.getHyperLinkGoogleMaps() + "\">" + res.getString(R.string.iPoiP2pEmailGoogleMapsHyperLink) + "</a>"
							+ "<br/><br/>"
							+ "<br/>"
							+ "ps: " + res.getString(R.string.iPoiP2pEmailPureTextHint) + " : " + "<br/><br/>"
							+ geoUri.toString();
					
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/html");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
							Html.fromHtml(emailMessageBody));
					sharingIntent.putExtra(
							android.content.Intent.EXTRA_SUBJECT, 
							(res.getString(R.string.iPoiP2pEmailSubjectCaption) + " : " + strPoiName));
					startActivity(Intent.createChooser(sharingIntent,"Email"));
				} catch (IllegalArgumentException e) {
					Log.w(_LOG_TAG, e.toString());
				}
					
				break;
			case Option_shareUsingSMS:	// sms
				try {
					ProfilePoiGpsDataData _poiData = PapagoJNI.iPoiP2pGetDest();
					GeoUri geoUri = GeoUri.parse(_poiData);
					String smsMessageBody = geoUri.getTitle() + " : " + geoUri.toString() + " (" +  res.getString(R.string.iPoiP2pSmsPrompt) + ")";
					
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, smsMessageBody);
					startActivity(Intent.createChooser(sharingIntent,"SMS")); 
						
					} catch (IllegalArgumentException e) {
						Log.w(_LOG_TAG, e.toString());
					}

				break;
			case Option_Quit:
				SystemExit();		
				break;

			// Toggles are written straight to preferences; onCreate reads the audio setting back
			// only on the bErgotech model, and reads the flip flag on every launch.
			case Option_RecSound:
				bRecAudio = !bRecAudio; 
				getSharedPreferences(_Preferences_Ergotech_, Context.MODE_PRIVATE).edit()
						.putBoolean(_Key_Ergotech_RecAudio_, bRecAudio).commit();
				break;				
			case Option_FlipScreen:
				bImageUpside = !bImageUpside;
				getSharedPreferences(strShowSamsungAutoVib, Context.MODE_PRIVATE).edit()
					.putBoolean(strImageUpside, bImageUpside).commit();
				break;				
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	


	
	/**
	 * Turns clipboard text into destList and always hands over to FuncList, finishing this
	 * activity, even when nothing was parsed. Text of 3 characters or fewer is rejected first.
	 */
	private void naviFromClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		CharSequence text = clipboard.getText();
		
		if(text == null) {
			Log.w(_LOG_TAG, "invalid clipboard data - null text");
			return;
		}

		if(text.length() <= MEANINGFUL_MIN_TEXT_LENGTH) {
			Log.w(_LOG_TAG, "invalid clipboard data - length = " + text.length());
			return;
		}

		try {
			destList = PoiFreeTextParser.parse(text);
		} catch (Exception e) {
			destList = null;
			Log.w(_LOG_TAG, "GeoUri : " + e.getMessage());
		}
		
		// If parsing fails, short text (under 10 characters) becomes one POI named by the text,
		// and longer text leaves destList null. Example: "abcd" gives one POI named "abcd".
		if(destList == null) {
			if(text == null || text.length() >= 10)
				destList = null;
			else {
				destList = new ArrayList<ProfilePoiGpsDataData>();
				ProfilePoiGpsDataData poiData = new ProfilePoiGpsDataData();
				poiData.name = text.toString();
				destList.add(poiData);
			}
		} else {
			// Parsed entries with an address under 10 characters use that address as their name.
			for(ProfilePoiGpsDataData _poiData : destList)
				if(_poiData.address != null && _poiData.address.length() < 10)
					_poiData.name = _poiData.address;
		}
		
		Intent intent = new Intent();
		intent.setClass(this, FuncList.class);
		this.startActivity(intent);

		this.finish();
	}
	
	
	/**
	 * Running counters: each CorrectLon or CorrectLat call subtracts its argument and returns the
	 * stored value only when the counter lands exactly on 0, otherwise 1000. Example:
	 * CorrectLon(8751) on a fresh counter returns m_nLonReturnPW, and any later non-zero argument
	 * returns 1000.
	 */
	public static int m_nCorrectLon = 8751;
	public static int m_nCorrectLat = 10123;
	public static int CorrectLon(int nCorrectLon)
	{
		m_nCorrectLon -= nCorrectLon;
		if (m_nCorrectLon == 0)
		{
			return m_nLonReturnPW;
		}
		else
		{
			return 1000;
		}	
		
	}

	public static int CorrectLat(int nCorrectLat)
	{
		m_nCorrectLat -= nCorrectLat;	
		if (m_nCorrectLat == 0)
		{
			return m_nLatReturnPW;
		}
		else
		{
			return 1000;
		}	
		
	}
	/**
	 * Turns on demo mode and returns the key that GetRandamShift accepts.
	 */
	public static int SetDemoMode()
	{
		m_nDemoMode = 1;
		return m_nLonReturnPW + m_nLatReturnPW;
	}
	/**
	 * Reduces the stored shift by the argument and returns the same constant no matter what was
	 * passed.
	 */
	public static int CleanGPSRandomShift(int nRandomShift)
	{
		m_nGPSRandomShift -= nRandomShift;	
		return 4047;		
	}
	/**
	 * With the matching password, the CheckValidDate timeout is disarmed; the return value is the
	 * same constant either way.
	 */
	public static int CloseDemoTimeOut(int Password)
	{
		if (Password == m_nLonReturnPW)
		{
			m_nDemoTimeOUT = 0;
		}	
		return 1193;
	}
	
	/**
	 * With the key from SetDemoMode the stored shift is reseeded from the clock and returned; with
	 * any other value a new clock value is returned and nothing is stored.
	 */
	public static int GetRandamShift(int pw)
	{
		if(pw == m_nLonReturnPW + m_nLatReturnPW)
		{
			m_nGPSRandomShift = (int) System.currentTimeMillis() % 10000;
			return m_nGPSRandomShift;
		}
		else
		{
			return (int) System.currentTimeMillis() % 10000;
		}
	}

	/**
	 * Tries candidate roots in order and returns true at the first whose NaviM8/Organic folder
	 * exists. NAVI_FOLDER is set for every candidate tried, so after a false result it is left
	 * pointing at the last one; callers use this side effect even when they ignore the result.
	 */
	public static boolean hasSDCard() {
		try {
			final String aSDRootPath[] = {
					external_storage,
					fileSeparator + "mnt" + fileSeparator + "extSdCard",	
					external_storage + fileSeparator + "sd",
					external_storage + fileSeparator + "external_sd",
					fileSeparator + "sdcard",
					fileSeparator + "sdcard2",
					fileSeparator + "sdcard-ext",
					fileSeparator + "extsd",
					fileSeparator + "mnt" + fileSeparator + "external_sd",
					external_storage + fileSeparator + "ext_sd",
					fileSeparator + "Removable" + fileSeparator + "MicroSD",
					fileSeparator + "mnt" + fileSeparator + "EXT_CARD",
					"",
					"/sdcard/extStorages/SdCard"
			};

			final int nSdPathArrayCnt = aSDRootPath.length;
			for (int i = 0; i < nSdPathArrayCnt; i++) {
				String Organic_FOLDER;
				// Example: if external_storage/NaviM8/Organic exists, the first pass returns true
				// with NAVI_FOLDER set to external_storage plus "/NaviM8/".
				NAVI_FOLDER = aSDRootPath[i] + fileSeparator + NaviFolderName + fileSeparator;
				Organic_FOLDER = NAVI_FOLDER + "Organic" +fileSeparator;
				File f = new File(Organic_FOLDER);

				if (f.exists()) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			System.err.println(e.toString());
			return false;
		}
	}
	
	//DVR
	public void getDVRVideoList() {
		// Creates the DVR folder if needed (mkdir makes only the last level, so NAVI_FOLDER must
		// already exist) and appends the full path of each .3gp file in listing order. When
		// listing fails, bDVRFolderExist is cleared.
		String DVR_FOLDER = NAVI_FOLDER + "DVR" + fileSeparator;
		File dir = new File(DVR_FOLDER);
		if (!dir.exists()) {
			dir.mkdir();
		}
			
		FilenameFilter filter = new FilenameFilter(){
			public boolean accept(File dir, String name){
				return name.endsWith(".3gp");
			}
		};
		String[] names = dir.list(filter);
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				String fullPath = DVR_FOLDER + names[i];
				videoArrayList.add(fullPath);
			}
		}
		else 
			bDVRFolderExist = false;
	}

	/**
	 * Names the clip from the time 1.3 seconds ahead and adds it to the list. When the list
	 * already holds iVideoCountLimit entries, the file at index 0 is deleted first.
	 */
	public static String newVideoItemString() {
		String DVR_FOLDER = NAVI_FOLDER + "DVR" + fileSeparator;
		Date now = new Date();	
		long startRecordTimeTick = now.getTime() + 1300;
		SimpleDateFormat f;
		f = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		
		String localTime = f.format(new Date(startRecordTimeTick));
		Log.d("DvrTest", "Papago.newVideoItemString() called filepath: " + localTime);
		String fullPath = DVR_FOLDER + localTime + ".3gp";

		// ../DVR  if more than iVideoCountLimit files, delete the one and add the new.
		
		if (videoArrayList.size() >= iVideoCountLimit ){
			// The entry leaves the list only if the file was really deleted. Example: with a limit
			// of 8 and 8 entries, a successful delete keeps 8; a failed one leaves 9, and the next
			// call tries the same file again.
			String deletePath = videoArrayList.get(0);
			File file = new File(deletePath);
	        boolean deleted = file.delete();
	        if(deleted) {
	        	videoArrayList.remove(0);
	        }
			videoArrayList.add(fullPath);
		}
		else {
			videoArrayList.add(fullPath);
		}
		return fullPath;
	}
	
	/**
	 * Any exception from play is swallowed after the player is shown, so a failed clip leaves the
	 * player on screen.
	 */
	public void playVideo(String videoName, String videoPath, int nNowIdx, int nTotal) {
		myPlayer.Init();
		myPlayer.show(true);
		
		try {
			myPlayer.play(videoName, videoPath, nNowIdx, nTotal);
		}catch (Exception e){
			// Do Nothing.
		}
	}

	public void Go2Website(String url){
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.partner.example/api/msd?id=ppgm"));
		startActivity(i);
	}
	
	/**
	 * Shows the dialog queued by ShowDialog, skipping the inline-edit and closed-editor markers,
	 * and always clears the request so it shows at most once.
	 */
	public void checkJob(){
		if(mUShowEditDialog == 1){	
			switch(mUEditStyle){
				case EDIT_IME_TEXT:
					Log.d("Papago", "checkJob 1 !!!!!!!! Not implement yet !!!!!!!!");
					break;
				case DIALOG_RESOLUTION_NOTSUPPORT:
					break;
				default:
					showDialog(mUEditStyle);
			}	
		}
		mUShowEditDialog = 0;
	}
	
	/**
	 * Shows and focuses the inline editor only in EDIT_IME_TEXT mode; in every other mode it is
	 * hidden and unfocused.
	 */
	public static void UpdateInputView() {
		switch(mUEditStyle){
			case EDIT_IME_TEXT:
				mUserText.setVisibility(View.VISIBLE);
				mUserText.requestFocus();
				break;
			default:
				mUserText.clearFocus();
				mUserText.setVisibility(View.GONE);
				break;
		}
	}
	public static void SetEditDialogTitle(String strTitle){
		mUStrEditTitle = strTitle ;
	}
		
	/**
	 * 0 asks for landscape, 1 for portrait, and 2 or any other value follows the sensor. The
	 * request is skipped when it already matches, so no needless configuration change happens.
	 */
	public void SetScreenOrientation(int nType){
		
		nScreenOrientationType = nType; 
		
		switch(nType){
			case 0:
				if (getRequestedOrientation() !=  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 1:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 2:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			default:
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
		}
	}

	/**
	 * Records the request that checkJob acts on at the next touch: 1 and 2 queue the text and
	 * numeric dialogs, 3 sets up the inline editor at once, 5 hides it, and 6 queues the native
	 * message dialog. Any other value leaves mUEditStyle as it was.
	 */
	public static void ShowDialog(String strDefault, int nStrLen, int nStyle){		
		mUShowEditDialog = 1;		
		 switch(nStyle){
			case 1:
				mUEditStyle = DIALOG_IME_TEXT;
				mUStrResult = strDefault;
				mUStrLen = nStrLen;
				break;
			case 2:
				mUEditStyle = DIALOG_IME_NUM;				
				mUStrResult = strDefault;
				mUStrLen = nStrLen;
				break;
			case 3: // IME edit
				mUEditStyle = EDIT_IME_TEXT;				
				mUStrResult = strDefault;
				mUStrLen = nStrLen;
				// The length filter and single-line mode are set before the text, so the default
				// text is cut to the limit.
				mUserText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mUStrLen) });
	    		mUserText.setSingleLine();
	    		mUserText.setText(mUStrResult);
	    		mUserText.setVisibility(View.VISIBLE);
				break;
			case 5: // IME close
				mUEditStyle = DIALOG_RESOLUTION_NOTSUPPORT;
				mUserText.setVisibility(View.GONE);
				break;
			case 6:
				mUEditStyle = DIALOG_MSG_FROM_NATIVE;
				break;
			default: // normal
				break;
		}
	}

	/**
	 * Updates the inline editor directly, with no dialog queued: 0 marks it closed, which hides
	 * it, and 1 loads the default text with the cursor at the end. UpdateInputView at the end sets
	 * visibility to match the new mode.
	 */
	public static void ShowInput(String strDefault, int nStrLen, int nStyle){
		switch(nStyle){
			case 0: // IME close
				mUEditStyle = DIALOG_RESOLUTION_NOTSUPPORT;
				mUserText.requestFocus();
				break;
			case 1: // IME edit
				mUEditStyle = EDIT_IME_TEXT;
				mUStrResult = strDefault;
				mUStrLen = nStrLen;
				// Filters are set only when the editor is hidden, so a visible editor keeps the
				// length limit it was opened with.
				if (mUserText.getVisibility() != View.VISIBLE){
					mUserText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mUStrLen) });
		    		mUserText.setSingleLine();
				}
	    		mUserText.setText(mUStrResult);
	    		mUserText.setSelection(mUserText.length());
				break;
			default: // normal
				break;
		}
		UpdateInputView();
	}
	
	/**
	 * Menu item ids used by both menu methods; the flip item uses a separate number range.
	 */
	private static final int Option_NaviFromClipBoard = 101;
	private static final int Option_shareUsing = 102;
	private static final int Option_shareUsingSMS = 103;
	private static final int Option_Quit = 104;
	private static final int Option_RecSound = 105; // Ergotech only
	private static final int Option_FlipScreen = 201;

	/**
	 * Stores the orientation sensor's first value, truncated to int, in the native field once the
	 * engine is running; the body is synchronized on the activity.
	 */
	@Override
	public void onSensorChanged(int sensor, float[] values) {
		synchronized (this) {
				if (sensor == SensorManager.SENSOR_ORIENTATION && PapagoJNI.init) {
					PapagoJNI.sensor_orientation_x = (int)values[0];
				}
			}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}

	/**
	 * Makes sure the helper executable exists in the private folder: when the private copy isn't
	 * valid but the one in NAVI_FOLDER is, FileUtility.copy is called with both names. The private
	 * copy is then made executable and started with its folder, the tunnel name and the data file.
	 * Errors from chmod and start are ignored.
	 */
	public static void startTServer() {
		// check if already exists in hq
		FileUtility host_ipc =
			new FileUtility(parent_file.getAbsolutePath() +
					        fileSeparator +
					        PAPAGO_IPC_T_SERVER);
		
		if(!host_ipc.is_valid) {
			FileUtility sd_ipc =
				new FileUtility(NAVI_FOLDER + PAPAGO_IPC_T_SERVER);
			
			if(sd_ipc.is_valid) {
				FileUtility.copy(
						host_ipc.fileName,
						sd_ipc.fileName);
			}
		}

		host_ipc.readInfo();

		if(!host_ipc.is_valid)
			return;
		
		// execute entry cmd
				String str_cmd =
					"chmod 555 " +
					host_ipc.fileName;
				
				try {
					Process process = Runtime.getRuntime().exec(str_cmd);
					process.waitFor();
				} catch (Exception e) { }
		
		ProcessBuilder pb =
			new ProcessBuilder(
					host_ipc.fileName,
					parent_file.getAbsolutePath(),
					PAPAGO_IPC_T_TUNNEL,
					NAVI_FOLDER + PAPAGO_IPC_T_DATA);
		
		pb.directory(parent_file);
		
		try {
			pb.start();
		} catch (Exception e) { }
		
		return;

	}
	
	/**
	 * Saves the first time value, then after more than 10 calls, while the timeout is armed, shows
	 * the overdue dialog once 30 minutes (1,800,000 ms) have passed since that first value. It
	 * disarms itself after showing the dialog.
	 */
	public void CheckValidDate(long utctime)
	{
		if(!m_IsGetFirstUTCTime)
		{			
			m_firstUtcTime = utctime;
			m_IsGetFirstUTCTime = true;
		}
		checktime++;
		
		if(m_nDemoTimeOUT == 1 && checktime > 10)
		{			
			if((utctime  - m_firstUtcTime) > (30*60*1000))
			{
				showDialog(DIALOG_MSG_OverDue);
				m_nDemoTimeOUT = 0;
			}
		}
	}
	
	
	// Handle geo links and taps on the clipboard notification
	@Override
	public void onNewIntent(Intent intent) {
	    // setIntent makes getIntent return this newer intent. Every exception in the body is
	    // swallowed, for example a VIEW intent that carries no data.
	    setIntent(intent);
	    
	    String intentAction = intent.getAction();
	    
	    try {
	    	if(intentAction != null) {
	    		// A geo VIEW link becomes the new destination, with a default caption when the
	    		// link has no name.
	    		if(intentAction.compareTo(Intent.ACTION_VIEW) == 0) {
	    			Log.v(_LOG_TAG, intent.getData().toString());
	    			GeoUri geoUri = GeoUri.parse(intent.getData());
	        		ProfilePoiGpsDataData _poi = geoUri.getProfilePoiGpsDataData();
	        		
	        		if(_poi.name == null)
	        			_poi.name = getResources().getString(R.string.iPoiP2pProfilePoiGpsDataDataDefaultCaption);
	        				
	        		PapagoJNI.iPoiP2pNewDest(_poi);
	    		} else if(intentAction.compareTo(ACTION_FROM_NOTIFICATION) == 0) {
	    			// A tap on the notification checks the clipboard with the same length rule as
	    			// at startup, closes any download progress dialogs, and offers clipboard
	    			// navigation when PapagoJNI.RegisterStauts is non-zero.
	    			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    			CharSequence text = clipboard.getText();
	    			
	    			if(text == null) {
	    				Log.w(_LOG_TAG, "invalid clipboard data - null text");
	    				return;
	    			}

	    			if(text.length() <= MEANINGFUL_MIN_TEXT_LENGTH) {
	    				Log.w(_LOG_TAG, "invalid clipboard data - length = " + text.length());
	    				return;
	    			}

	    			if(progressDialog_Downloadmap != null){
	    				progressDialog_Downloadmap.dismiss();
					}

					if(progressDialog_WaitingConnection != null){
						progressDialog_WaitingConnection.dismiss();
					}

	    			if(PapagoJNI.RegisterStauts != 0){
	    				showDialog(DIALOG_Clipboard_Has_Content);
					}
	    		}
	    	}
	    } catch(Exception e) {
	    }
	}
	
	
	 public void cmdOpenSetting() {
			Intent j = new Intent();
			j.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(j);
	 }	
	 
	 /**
	  * Downloads a fixed file into the given folder and name with a 3-second connect timeout and 1
	  * KB reads. It runs on the calling thread until done. The result sent to native code is the
	  * byte count, or nRetCode when StopDownloading ended the loop early.
	  */
	 public void DownloadFile(String strStoreFilePath_Folder, String strStoreFilePath_Name){
		mStoreFilePath_Folder = strStoreFilePath_Folder;
		mStoreFilePath_Name = strStoreFilePath_Name;
		nRetCode = -10;
		mStopDownloading = false;
		
			try {
				URL fileURL = new URL("http://w3.vendor.example/PRS_MTMC8A.bin");
				URLConnection connection = fileURL.openConnection();
				connection.setConnectTimeout(3000);
				connection.connect();
				File savedFile = new File(mStoreFilePath_Folder, mStoreFilePath_Name);
				long total = 0;
				// Both streams close before the result is reported; a stopped download leaves the
				// partly written file in place.
				try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
						FileOutputStream out = new FileOutputStream(savedFile)) {
					byte [] buf = new byte[1024];
		
					int len;
					// The stop flag is checked before each read, so StopDownloading from another
					// thread takes effect within one chunk. Example: reads of 1024, 1024 and 500
					// bytes report 2548.
					while(!mStopDownloading && (len = inputStream.read(buf)) != -1){
						total += len;
						out.write(buf, 0, len);				
					}
				}
				PapagoJNI.cbDownloadTMCFileHandler(mStopDownloading ? nRetCode : (int) total);
			} catch (MalformedURLException urlEx) {
				// Both failure kinds show the debug dialog with the failure text and nRetCode; its
				// OK button then reports nRetCode to native code.
				mUEditStyle = DIALOG_DL_DEBUGMSG;
				mUStrResult = getResources().getString(R.string.alert_dialog_tmcdlfailed) + nRetCode;
				mUStrLen = 32;		
				showDialog (mUEditStyle);
	     	} catch (IOException ioEx) {
				mUEditStyle = DIALOG_DL_DEBUGMSG;
				mUStrResult = getResources().getString(R.string.alert_dialog_tmcdlfailed) + nRetCode;
				mUStrLen = 32;		
				showDialog (mUEditStyle);
	     	}
		}
	 
	
	 public void ToastDisplay(String context)
	 {
		Toast.makeText(getBaseContext(), context, Toast.LENGTH_SHORT).show();	
	 }
	 
	 public void ToastDisplay(int resId)
	 {
		Toast.makeText(getBaseContext(), resId, Toast.LENGTH_SHORT).show();
	 }
	 
	 /**
	  * volatile because StopDownloading may be called from a thread other than the one running
	  * DownloadFile.
	  */
	 private volatile boolean mStopDownloading = false;

	 public void StopDownloading(){
		mStopDownloading = true;
	 }
	 
	 /**
	  * The CCTV methods pass straight through to bmp, which exists only when mylayout ran with
	  * gb_systemRun true.
	  */
	 public void SetCCTVPos(int pos_x,int pos_y)
	 {
		 bmp.SetCCTVPos(pos_x, pos_y);
	 }
	 
	 public void SetCCTVScreen(int screen_w,int screen_h)
	 {
		 bmp.SetCCTVScreen(screen_w, screen_h);
	 }
	 
	 /**
	  * Only shows a toast with the number and text.
	  */
	 public void SendSMS(String PhoneNum,String strMessage)
	 {
		 Toast.makeText(getBaseContext(), "SendSMS To:"+ PhoneNum+"\n"+strMessage, Toast.LENGTH_SHORT).show();
	 }
	 
	public boolean OpenCCTV(String strURI)	 
    {
		return bmp.OpenCCTV(strURI);
    }
	
	 public void CloseCCTV()	 
	 {
		 bmp.CloseCCTV();
	 }
	 
	 public void SetCCTVMode(int mode)
	 {
		 bmp.SetCCTVMode(mode);
	 }

	@SuppressLint("NewApi")
	public Boolean CheckCameraFeature() {
		return getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera");
	}

	/**
	 * Checks in order: camera present, then DVR folder listable, and only then the start warning
	 * whose OK starts recording.
	 */
	public void StartRecordVideoDialog() {
		if (!CheckCameraFeature()) {
			showDialog(DIALOG_RECORD_NOSUPPORT);
		} else if (!bDVRFolderExist) {
			showDialog(DIALOG_RECORD_NOFOLDER);
		} else {
			showDialog(DIALOG_START_RECORD_WARNING);
		}
	}

	/**
	 * Does nothing while already recording. It shows the recording buttons, adds a new preview
	 * surface to the sample pane, brings the map to the front, and starts whichever recorder
	 * matches the API level. An IOException from start discards the recorder and removes the
	 * preview surface.
	 */
	public void StartRecordVideo() {
		Log.d("CameraTest", "---- Under REC----");
		if (mTypeREC != 0)
			return;

		if (mBtnTo_Preview == null) {
			mBtnTo_Preview = new DVRToPreviewBtnHandler((Button)findViewById(R.id.topreview_btn), this, getApplicationContext());
		}
		mBtnTo_Preview.show(true);
		if (mBtnTo_Navi == null) {
			mBtnTo_Navi = new DVRToNaviBtnHandler((Button)findViewById(R.id.tonavi_btn), this, getApplicationContext());
		}
		mBtnTo_Navi.show(false);

		mPapago_panesample = (MyAbsoluteLayout)findViewById(R.id.papago_panesample);
		mPapago_panesample.setVisibility(View.VISIBLE);

		mPreviewSurface = new SurfaceView(getApplicationContext());
		mPreviewSurfaceHolder = mPreviewSurface.getHolder();
		// Push-buffer surfaces are the type older camera preview APIs need.
		mPreviewSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		int videopreviewwidth = mPapago_pane.getHeight() * nVideoResolutionWidth / nVideoResolutionHeight;
		int nPreviewLeft = (mPapago_pane.getWidth() - videopreviewwidth) / 2;

		mPapago_panesample.addView(mPreviewSurface, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Puts the map in front and sets mTypeREC to 1 before the recorder starts.
		bringPaPaGOOnTop();

		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 9) {
			if (mnewDVR == null) {
				// A new clip name is made only when a recorder has to be created; a recorder kept
				// from an earlier failed start is reused with its old file.
				String videoString = newVideoItemString();
				mnewDVR = new newDVR(videoString, this);
				mnewDVR.setPreviewHolder(mPreviewSurfaceHolder);
			}
			try {
				mnewDVR.startRecord();
				mTypeREC = 1;
				// Recording forces landscape; StopRecordVideo restores nScreenOrientationType.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} catch (IOException e) {
				e.printStackTrace();
				mnewDVR = null;
				mPapago_panesample.removeView(mPreviewSurface);
				mPreviewSurface = null;
				mPreviewSurfaceHolder = null;
			} catch (IllegalStateException e) {
				Log.d("CameraTest", "!!!B1!!!");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.d("CameraTest", "!!!B2!!!");
				e.printStackTrace();
			}
		} else {
			if (mDVR == null) {
				String videoString = newVideoItemString();
				mDVR = new DVR(videoString, this);
				mDVR.setPreviewHolder(mPreviewSurfaceHolder);
			}
			try {
				mDVR.startRecord();
				mTypeREC = 1;
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} catch (IOException e) {
				e.printStackTrace();
				mDVR = null;
				mPapago_panesample.removeView(mPreviewSurface);
				mPreviewSurface = null;
				mPreviewSurfaceHolder = null;
			} catch (IllegalStateException e) {
				Log.d("CameraTest", "!!!B1!!!");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				Log.d("CameraTest", "!!!B2!!!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when not recording. It clears PapagoJNI.recordvideo, stops and releases the
	 * active recorder, removes and hides the preview, resets mTypeREC, restores the orientation,
	 * and hides both buttons.
	 */
	public void StopRecordVideo() {
		Log.d("CameraTest", "----Stop----");
		if (mTypeREC == 0)
			return;

		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 9) {
			if (mnewDVR != null) {
				PapagoJNI.recordvideo = 0;
				mnewDVR.stopRecord();
				mnewDVR.releaseRecord();
				mnewDVR = null;
			}
		} else if (mDVR != null) {
			PapagoJNI.recordvideo = 0;
			mDVR.stopRecord();
			mDVR.releaseRecord();
			mDVR = null;
		}

		mPapago_panesample.removeView(mPreviewSurface);
		mPapago_panesample.setVisibility(View.GONE);
		mPreviewSurface = null;
		mPreviewSurfaceHolder = null;
		mTypeREC = 0;
		SetScreenOrientation(nScreenOrientationType);

		if (mBtnTo_Preview != null)
			mBtnTo_Preview.show(false);
		if (mBtnTo_Navi != null)
			mBtnTo_Navi.show(false);
	}

	/**
	 * Puts the camera preview in front, sets mTypeREC to 2 and the native bypassmouseevent flag to
	 * 1, and shows only the back-to-map button.
	 */
	public void bringCameraPreviewOnTop() {
		mPapago_panesample.setVisibility(View.VISIBLE);
		mPapago_pane.bringChildToFront(mPapago_panesample);
		mTypeREC = 2;
		PapagoJNI.bypassmouseevent = 1;
		if (mBtnTo_Navi != null)
			mBtnTo_Navi.show(true);
		if (mBtnTo_Preview != null)
			mBtnTo_Preview.show(false);
	}

	/**
	 * Reverses bringCameraPreviewOnTop: the map goes in front, bypassmouseevent returns to 0, and
	 * only the preview button is shown.
	 */
	public void bringPaPaGOOnTop() {
		mPapago_pane.bringChildToFront(bmp);
		mTypeREC = 1;
		PapagoJNI.bypassmouseevent = 0;
		if (mBtnTo_Preview != null)
			mBtnTo_Preview.show(true);
		if (mBtnTo_Navi != null)
			mBtnTo_Navi.show(false);
	}

	/**
	 * Shows the buttons that match mTypeREC: none when idle, the preview button with the map in
	 * front, and the back-to-map button with the preview in front.
	 */
	public void changeBtnVisibilityInNavi() {
		switch (mTypeREC) {
			case 0:
				if (mBtnTo_Preview != null)
					mBtnTo_Preview.show(false);
				if (mBtnTo_Navi != null)
					mBtnTo_Navi.show(false);
				break;
			case 1:
				if (mBtnTo_Preview != null)
					mBtnTo_Preview.show(true);
				if (mBtnTo_Navi != null)
					mBtnTo_Navi.show(false);
				break;
			case 2:
				if (mBtnTo_Navi != null)
					mBtnTo_Navi.show(true);
				if (mBtnTo_Preview != null)
					mBtnTo_Preview.show(false);
				break;
			default:
				break;
		}
	}

	public void changeBtnVisibilityInMainMenu() {
		if (mBtnTo_Preview != null)
			mBtnTo_Preview.show(false);
		if (mBtnTo_Navi != null)
			mBtnTo_Navi.show(false);
	}

	/**
	 * Deletes every listed clip, ignoring delete failures, then empties the list.
	 */
	public void ClearDVRPlaylist() {
		for (int i = 0; i < videoArrayList.size(); i++) {
			String deletePath = videoArrayList.get(i);
			File file = new File(deletePath);
			file.delete();
		}
		videoArrayList.clear();
	}
	 
	/**
	 * Swaps the last part of the files path for "lib". Example: "/data/data/pkg/files" becomes
	 * "/data/data/pkg/lib"; a path with no '/' is returned unchanged.
	 */
	public String getLibPath() {
        String sPath = this.getFilesDir().getAbsolutePath();
        int n = sPath.lastIndexOf('/');
        if (n >= 0) {
        	sPath = sPath.substring(0, n + 1);
        	sPath += "lib";
        }
        return sPath;
    }

	/**
	 * The first call, or any call with bDisplayDialog true, shows the confirmation and saves the
	 * point; later calls with false launch the street-view URI directly. A missing app to handle
	 * it is ignored.
	 */
	public void OpenStreetView(double lon, double lat, boolean bDisplayDialog) {
		if (!bDisplayDialog && m_bIsDisplayStreetViewMessage) {
			Intent streetIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.streetview:cbll=" + lat + "," + lon + "&cbp=1,180,,0,1.0"));
			try {
				startActivity(streetIntent);
			} catch (Exception e) {
			}
		} else {
			m_bIsDisplayStreetViewMessage = true;
			mUEditStyle = DIALOG_GOOGLESTREETVIEW_ALERT;
			showDialog(mUEditStyle);
			// The point is saved after showDialog but is read only when OK is clicked, so this
			// order still works.
			m_dStreetViewLon = lon;
			m_dStreetViewLat = lat;
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Created while the activity is built on the main thread, so it handles IMapHandler replies on
	 * the UI thread, where dialogs and Papago_init can run. getHandler exposes it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {	
			
			// Each message first resets the status to 0; the branches below set their own value.
			g_MapDownload_Status = 0;
			Log.d(_LOG_TAG, "Received - what = " + MSG.IMAP.toString(msg.what));
			if (msg.obj!=null)
				Log.d(_LOG_TAG, "         - obj = " + msg.obj);


			// On success, a version of "0" with TTSEng presence matching gb_systemRun means the
			// data still has to be fetched, and the download prompt appears when hasSDCard finds
			// nothing. Otherwise the engine starts, or the re-download prompt appears when TTSEng
			// is missing. Failure ends the process.
			if(msg.what == MSG.IMAP.INIT_CNF.ordinal()) {
				Log.d(_LOG_TAG, "iMap initialized");
				IMapHandler.InitCnf initCnf = (IMapHandler.InitCnf) msg.obj;
				if(initCnf.isSuccess) {
					_isIMapInited = true;

					// Check the TTSEng folder to make sure the required system folder was copied
					boolean ttsFolderExists = false;
					String TTS_FOLDER2 = NAVI_FOLDER + "TTSEng" + fileSeparator;
					File dir2 = new File(TTS_FOLDER2);
					if(dir2.exists())
						ttsFolderExists = true;


					if(initCnf.currVersion.compareTo("0") == 0 && Papago.gb_systemRun == ttsFolderExists  ){
						Log.d(_LOG_TAG, "iMap initialized - inner");
						if(progressDialog_Downloadmap != null)
							progressDialog_Downloadmap.dismiss();

						if(progressDialog_WaitingConnection != null)
							progressDialog_WaitingConnection.dismiss();

						// hasSDCard also sets NAVI_FOLDER here as a side effect.
						if(!Papago.hasSDCard()){
							showDialog(DIALOG_MSG_DOWNLOADMAP);
						}
					} else {
						Log.d(_LOG_TAG, "Ok, init.");
						String TTS_FOLDER = NAVI_FOLDER + "TTSEng" + fileSeparator;
						File dir = new File(TTS_FOLDER);
						if (!dir.exists())
							Papago.gb_systemRun = false;

						if(Papago.gb_systemRun) {
							// onResume is called directly because the real onResume ran before the
							// engine existed and skipped its setup.
							Papago_init();
							onResume();
						} else{
                     		Log.e(_LOG_TAG, "Suicide cuz NAVIFOLDER Not Found");
	   						showDialog(DIALOG_MSG_Re_DOWNLOADMAP);
						}
					}
				} else {
					Log.e(_LOG_TAG, "Suicide cuz initCnf is not success");
	   				Papago.SystemExit();
				}
	        }else if(msg.what == MSG.IMAP.ABORT_CNF.ordinal()) {
	                	// An abort closes the progress dialog and shows the fatal error dialog.
	                	g_MapDownload_Status = 5;
	                	Log.w(_LOG_TAG, "iMap aborted");
	                	
	                	if(progressDialog_Downloadmap != null)
	                		progressDialog_Downloadmap.dismiss();
	                	
	                	showDialog(DIALOG_iMap_Error);
	                	
	        }else if(msg.what == MSG.IMAP.PROCEEDING_IND.ordinal()) {
		                	// showDialog runs first so progressDialog_Downloadmap exists before
		                	// its message and maximum are set. The message is then rebuilt with
		                	// the current phase text, because a reused dialog keeps its first
		                	// message.
		                	Resources res = getResources();
	               	
		                	g_MapDownload_Status = 1;
	               	
				IMapHandler.ProceedingInd proceedingInd = (IMapHandler.ProceedingInd) msg.obj;
				IMapTotalSizeRequired = proceedingInd.totalSizeBytesRequired;
				
				showDialog(DIALOG_VIEW_DOWNLOADMAP);
				
				mUStrResult = "";
				
				switch(proceedingInd.opType) {
					case DOWNLOADING: mUStrResult = lineSeparator + res.getString(R.string.iMapDownloadProgressDownloading); break;
					case EXTRACTING: mUStrResult = lineSeparator + res.getString(R.string.iMapDownloadProgressExtracting); break;	               		
	               	default: break;
				}
				
				String progressmsg = res.getString(R.string.iMapDownloadProgressMessagePrefix) +
	        								 res.getString(R.string.iMapDownloadProgressMessagePostfix) +
	        								 lineSeparator + mUStrResult;
				
				progressDialog_Downloadmap.setMessage(progressmsg);
				// The maximum is the total size in bytes cast to int, matching the byte counts
				// later sent by PROGRESS_IND.
				progressDialog_Downloadmap.setMax((int)proceedingInd.totalSizeBytes);

	        }else if(msg.what == MSG.IMAP.PENDING_IND.ordinal()){
	                	// The pending cause becomes the message text: needed space via
	                	// readableFileSize, media missing, or internet needed. An unknown cause
	                	// leaves mUStrResult unchanged.
	                	g_MapDownload_Status = 2;
	                	IMapHandler.PendingInd pendingInd = (IMapHandler.PendingInd) msg.obj;
	                	switch(pendingInd.cause) {
	                		case INSUFFICIENT_SPACE: {
	                			InsufficientStorageSpaceException e = (InsufficientStorageSpaceException) pendingInd.e;
	                			assert(e != null);
	                			mUStrResult = getResources().getString(R.string.iMapDownloadErrorInsufficientStorage1) + 
	            						readableFileSize(e.getRequiredSize()) + 
	        								getResources().getString(R.string.iMapDownloadErrorInsufficientStorage2);
	                			break;
	                		}
	                		case MEDIA_NOT_AVAILABLE: {
	                			mUStrResult = getResources().getString(R.string.iMapDownloadErrorMediaNotAvailable);
	                			break;
	                		}
	                		case INTERNET_NEEDED: {
	                			mUStrResult = getResources().getString(R.string.iMapDownloadErrorInternetNeeded);
	                			break;
	                		}
	                		default:
	                			break;
	                	}
	                	showDialog(DIALOG_IMAP_PENDING);

	        }
	        else if(msg.what == MSG.IMAP.COMPLETE_IND.ordinal()) {
		                	// The download is finished, so the database is closed and the network
		                	// receivers are dropped if Papago_init hasn't already done so.
		                	g_MapDownload_Status = 3;
	                	if(progressDialog_Downloadmap != null)
	        				progressDialog_Downloadmap.dismiss();
				
				_db.close();

				// The network receivers are no longer needed once the download is complete
				if(g_isUnregister){
					g_isUnregister = false;
					unregisterReceiver(mWifiBroadcastReceiver);
					unregisterReceiver(mMobileNetworkBroadcastReceiver);
				}

				IMapHandler.CompleteInd completeInd = (IMapHandler.CompleteInd) msg.obj;
				
				if(completeInd.isSuccess) {
					// Called for its effect on NAVI_FOLDER, so the TTSEng check below looks inside
					// the newly found folder.
					Papago.hasSDCard();
					
					// Check whether the TTSEng folder was copied by the map download
					String TTS_FOLDER = NAVI_FOLDER + "TTSEng" + fileSeparator;
					File dir = new File(TTS_FOLDER);
					if (dir.exists())
						Papago.gb_systemRun = true;
					
					// Without TTSEng the engine is not started and only an error is logged, so the
					// activity stays without a map.
					if(Papago.gb_systemRun) {
						Papago_init();
						onResume();
					}else{
                		Log.e(_LOG_TAG, "Suicide");
					}
				}
				else {
					Log.e(_LOG_TAG, completeInd.e.toString());
					completeInd.e.printStackTrace();
					showDialog(DIALOG_iMap_Error);	
				}
		        }
	        else if(msg.what == MSG.IMAP.PROGRESS_IND.ordinal()){
					// Progress means the transfer is moving again, so the pending and waiting
					// dialogs are closed. The object must be a Long byte count, and the progress
					// dialog must already exist from PROCEEDING_IND.
					if(pending_msg != null)
				pending_msg.dismiss();
	    			if(progressDialog_WaitingConnection != null)
	        			progressDialog_WaitingConnection.dismiss();
	    			
	    			g_MapDownload_Status = 4;
	    			
	    			Log.d(_LOG_TAG, ((Long) msg.obj).toString());
	    			progressDialog_Downloadmap.setProgress(((Long) msg.obj).intValue());
	        }
	        else{
	        	// Unknown messages show the fatal error dialog.
	        	g_MapDownload_Status = 0;
		        	showDialog(DIALOG_iMap_Error);
		        	assert false;
	        }
		}
	};
	
	/**
	 * Registered only during the download phase; sends Wi-Fi connect and disconnect events to
	 * IMapHandler.
	 */
	private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			NetworkInfo wifiNetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (wifiNetworkInfo != null) {
				if (wifiNetworkInfo.isConnected())
					_iMapHandler.sendEmptyMessage(MSG.IMAP.WIFI_CONN_IND.ordinal());
				else
					_iMapHandler.sendEmptyMessage(MSG.IMAP.WIFI_DISCONN_IND.ordinal());
			}
		}  
	};
	
	/**
	 * Sends a connect or disconnect message for the network described in the connectivity
	 * broadcast; broadcasts without that extra are ignored.
	 */
	private BroadcastReceiver mMobileNetworkBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) { 
			NetworkInfo mobileNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (mobileNetworkInfo != null) {
				
				if (mobileNetworkInfo.isConnected())
					_iMapHandler.sendEmptyMessage(MSG.IMAP.MOBILE_CONN_IND.ordinal());
				else
					_iMapHandler.sendEmptyMessage(MSG.IMAP.MOBILE_DISCONN_IND.ordinal());
			}
		}  
	};
	
	/**
	 * Called before a map download. It finds the first root whose Navi/Save holds PPGPOIX7.DAT and
	 * copies it up to Navi/PPGPOIX7.DAT, then deletes the listed data folders under Navi. When no
	 * root has the file, Old_Navi_Folder is left as the last root's Navi, and that folder's data
	 * subfolders are deleted anyway.
	 */
	public void DeletOldFileButSave(){

		final String aSDRootPath[] = {
				
				fileSeparator + "mnt" + fileSeparator + "extSdCard",// 0
				external_storage + fileSeparator + "sd", // 1
				external_storage + fileSeparator + "external_sd", // 2
				fileSeparator + "sdcard2",// 3
				fileSeparator + "sdcard-ext", // 4
				fileSeparator + "extsd", // 5
				fileSeparator + "mnt" + fileSeparator + "external_sd", // 6
				external_storage + fileSeparator + "ext_sd", // 7
				fileSeparator + "Removable" + fileSeparator + "MicroSD",// 8
				fileSeparator + "sdcard", // 9
				external_storage // 10
		};
		

		String Old_Navi_Folder_Save;
		String Old_Navi_Folder = "";
		
		final int nSdPathArrayCnt = aSDRootPath.length;
		for (int i = 0; i < nSdPathArrayCnt; i++) {
			
			Old_Navi_Folder_Save = aSDRootPath[i] +
					fileSeparator + "Navi/Save/PPGPOIX7.DAT";

			Old_Navi_Folder = aSDRootPath[i] +
					fileSeparator + "Navi";
			
			File InPut = new File(Old_Navi_Folder_Save);

			if (InPut.exists()) {
				try{

					// delete the old folder first
					File OutPut = new File(Old_Navi_Folder);

					if(OutPut.exists()){
						OutPut.delete();
					}

					// A copy failure returns before anything is deleted, so the data folders stay
					// whenever the save file could not be moved.
					AnyFileUtils.copyDir(new File(Old_Navi_Folder_Save), new File(Old_Navi_Folder +  "/" + "PPGPOIX7.DAT"));
					
				}catch (IOException e){

					e.printStackTrace();
					// the save file could not be moved, so its folder is kept
					return;
				}
				
				break;
			}
		}

		// Only these subfolders are removed, so the save file moved up into Navi survives; delete
		// errors are ignored one folder at a time.
		String[] childFolder = {
		        "/BusinessService",
				"/CCTV",
				"/DVR",
				"/ENVI_Data",
				"/MagaNaviser",
				"/Maps",
				"/Organic",
				"/Photo",
				"/Save",
				"/Sounds",
				"/TravelWalker",
				"/TTSEng"
		};
		
		int nchildFolderCnt = childFolder.length;
		
		for(int i = 0; i < nchildFolderCnt; i++){
				try {
					
					File DeleteFile = new File(Old_Navi_Folder + childFolder[i]);
					
					if(DeleteFile.exists()){
						AnyFileUtils.delete(DeleteFile);
					}
					
				} catch (IOException e) {
					
				}
		}
		
	}
	
	/**
	 * Called first in Papago_init: finds the first root holding Navi/PPGPOIX7.DAT, deletes the
	 * first existing NaviM10/Save copy of it on any root, copies the old file to that place, and
	 * deletes the old Navi folder only after the copy succeeds.
	 */
	public void copySaveToNewFolder(){
	
		final String aSDRootPath[] = {
				
				fileSeparator + "mnt" + fileSeparator + "extSdCard",// 0
				external_storage + fileSeparator + "sd", // 1
				external_storage + fileSeparator + "external_sd", // 2
				fileSeparator + "sdcard2",// 3
				fileSeparator + "sdcard-ext", // 4
				fileSeparator + "extsd", // 5
				fileSeparator + "mnt" + fileSeparator + "external_sd", // 6
				external_storage + fileSeparator + "ext_sd", // 7
				fileSeparator + "Removable" + fileSeparator + "MicroSD",// 8
				fileSeparator + "sdcard", // 9
				external_storage // 10
		};
		
		String Old_Navi_Folder_Save;
		String Old_Navi_Folder;
		
		final int nSdPathArrayCnt = aSDRootPath.length;
		for (int i = 0; i < nSdPathArrayCnt; i++) {
			
			Old_Navi_Folder_Save = aSDRootPath[i] +
					fileSeparator + "Navi/PPGPOIX7.DAT";

			Old_Navi_Folder = aSDRootPath[i] +
					fileSeparator + "Navi";
			
			File InPut = new File(Old_Navi_Folder_Save);

			if (InPut.exists()) {
				String New_Navi_Folder = "";
				
				// delete the existing file first
				for(int j = 0; j < nSdPathArrayCnt; j++){
					
				  // The inner loop stops at the first root with an existing copy; if none has one,
				  // New_Navi_Folder ends as the last root's NaviM10/Save, and the copy goes there.
				  New_Navi_Folder = aSDRootPath[j] +
						  fileSeparator + "NaviM10/Save";

				  File OutPut = new File(New_Navi_Folder +  "/" + "PPGPOIX7.DAT");

				  if(OutPut.exists()){
					 OutPut.delete();
					 break;
				  }			  
			 }
				
				//CopyToNewFolder
				try{
					// AnyFileUtils.copyDir is given the single file as both source and target.
					AnyFileUtils.copyDir(new File(Old_Navi_Folder_Save), new File(New_Navi_Folder +  "/" + "PPGPOIX7.DAT"));
					
				}catch (IOException e){

					e.printStackTrace();
					// the save file was not copied, so the old folder is kept
					return;
				}
				
				// A failure to delete the old folder is ignored, so the next launch may find the
				// old file and copy it again.
				File DeleteFile = new File(Old_Navi_Folder);
				
				if(DeleteFile.exists()){
					try {
						AnyFileUtils.delete(DeleteFile);
					} catch (IOException e) {
						
					}
				}
				
				break;
			}
		}
	}
}
