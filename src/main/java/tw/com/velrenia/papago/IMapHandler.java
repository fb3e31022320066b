/*
 * Keeps the map data installed through a message protocol. Papago sends requests whose what is an
 * MSG.IMAP ordinal, and handleMessage answers on Papago's handler. A begun download passes media,
 * network and free-space checks and a server query, then hands off to an HttpDownload whose
 * observer reports progress, unpacks the finished package, deletes it and records the new version.
 * The last request and the download are kept in fields, so later network events and RESUME_REQ can
 * pause, resume or restart the download.
 */
package tw.com.velrenia.papago;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelnevan.M10General.Papago;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import tw.com.velrenia.data.PpgmAccountInfoData;
import tw.com.velrenia.io.AnyFileUtils;
import tw.com.velrenia.net.HttpDownload;
import tw.com.velrenia.net.HttpDownloadException;

/**
 * Installs and keeps the map data ("iMap"): asks the map server for the latest package, downloads it
 * (resuming a partial one), unpacks it into the map folder and records its version. Runs on the
 * looper Papago gives it and answers on Papago's handler.
 */
public class IMapHandler extends Handler {
	private static final String _LOG_TAG = "IMapHandler";

	/**
	 * Object of INIT_REQ; isMapDataPresent lets a database with no version adopt data already on
	 * storage as version 1.
	 */
	public static class InitReq {
		public final boolean isMapDataPresent;

		public InitReq(boolean isMapDataPresent) {
			this.isMapDataPresent = isMapDataPresent;
		}
	}

	/**
	 * Reply to INIT_REQ; handleMessage always sends it with isSuccess true.
	 */
	public static class InitCnf {
		public final boolean isSuccess;
		public final String currVersion;

		public InitCnf(boolean isSuccess, String currVersion) {
			this.isSuccess = isSuccess;
			this.currVersion = currVersion;
		}
	}

	/**
	 * Wi-Fi always counts; WIFI_AND_MOBILE also lets a mobile connection carry the download.
	 */
	public static enum AllowedNetworkTypes {
		WIFI, WIFI_AND_MOBILE
	}

	public static class BeginInitialDownloadReq {
		/**
		 * When true, an earlier partial package file is deleted before downloading.
		 */
		public final boolean isReDownload;
		public final AllowedNetworkTypes allowedNetworkTypes;

		public BeginInitialDownloadReq(boolean isReDownload, AllowedNetworkTypes allowedNetworkTypes) {
			this.isReDownload = isReDownload;
			this.allowedNetworkTypes = allowedNetworkTypes;
		}
	}

	/**
	 * Sent as each phase starts; totalSizeBytes is the package size, and totalSizeBytesRequired is
	 * that plus the unpacked size, the free space that was checked.
	 */
	public static class ProceedingInd {
		public static enum OpType {
			DOWNLOADING, EXTRACTING
		}

		public final OpType opType;
		public final long totalSizeBytes;
		public final long totalSizeBytesRequired;

		public ProceedingInd(OpType opType, long totalSizeBytes, long totalSizeBytesRequired) {
			this.opType = opType;
			this.totalSizeBytes = totalSizeBytes;
			this.totalSizeBytesRequired = totalSizeBytesRequired;
		}
	}

	/**
	 * The work is waiting, not failed; e carries the exception behind the cause, or null.
	 */
	public static class PendingInd {
		public static enum Cause {
			INSUFFICIENT_SPACE, MEDIA_NOT_AVAILABLE, INTERNET_NEEDED
		}

		public final Cause cause;
		public final Exception e;

		public PendingInd(Cause cause, Exception e) {
			this.cause = cause;
			this.e = e;
		}
	}

	public static class CompleteInd {
		public final boolean isSuccess;
		public final Exception e;

		public CompleteInd(boolean isSuccess, Exception e) {
			this.isSuccess = isSuccess;
			this.e = e;
		}
	}

	private static final String _IMAP_URL = "http://imap.vendor.example/latest";
	/**
	 * Used for both connect and read, on the server query and on the download.
	 */
	private static final int _TIMEOUT_MS = 15000;

	private final Papago _papago;
	private final SQLiteDatabase _db;
	private final String _naviPath;
	private final String _appName;
	private final String _appCred;
	private final PpgmAccountInfoData _accountInfo;
	/**
	 * The last BEGIN_INITIAL_DOWNLOAD_REQ, null until one arrives; RESUME_REQ and the network
	 * checks reuse its network types.
	 */
	private BeginInitialDownloadReq _downloadReq = null;
	private HttpDownload _download = null;

	public IMapHandler(Looper looper, Papago papago, SQLiteDatabase db, String naviPath,
			String appName, String appCred, PpgmAccountInfoData accountInfo) {
		super(looper);
		_papago = papago;
		_db = db;
		_naviPath = naviPath;
		_appName = appName;
		_appCred = appCred;
		_accountInfo = accountInfo;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(_LOG_TAG, "Received - what = " + MSG.IMAP.toString(msg.what));
		// msg.what must be an ordinal of MSG.IMAP; values()[what] throws for any other number.
		switch (MSG.IMAP.values()[msg.what]) {
			case INIT_REQ: {
				String version = readVersion();
				// A database without a version reads "0"; if the map data is already there, the
				// version becomes "1" and is saved, so the next INIT_REQ finds it.
				if (version.equals("0") && ((InitReq) msg.obj).isMapDataPresent) {
					version = "1";
					writeVersion(version);
				}
				reply(MSG.IMAP.INIT_CNF, new InitCnf(true, version));
				break;
			}
			case BEGIN_INITIAL_DOWNLOAD_REQ:
				_downloadReq = (BeginInitialDownloadReq) msg.obj;
				beginDownload(_downloadReq.isReDownload);
				break;
			case RESUME_REQ:
				// Restarts with the kept request but never as a re-download, so any partial file
				// stays.
				if (_downloadReq != null)
					beginDownload(false);
				break;
			case WIFI_CONN_IND:
			case MOBILE_CONN_IND:
				// _download is only set after _downloadReq, so the null check also keeps
				// isAllowedNetworkUp from reading a null request.
				if (_download != null && _download.getStatus() == HttpDownload.STATUS.PAUSED && isAllowedNetworkUp())
					_download.resume();
				break;
			case WIFI_DISCONN_IND:
			case MOBILE_DISCONN_IND:
				// Pauses only when no allowed network is left; e.g. with a WIFI-only request,
				// losing Wi-Fi pauses the download even if mobile is up.
				if (_download != null && _download.getStatus() == HttpDownload.STATUS.DOWNLOADING && !isAllowedNetworkUp()) {
					_download.pause();
					reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INTERNET_NEEDED, null));
				}
				break;
			default:
				break;
		}
	}

	private boolean isUp(ConnectivityManager cm, int type) {
		NetworkInfo info = cm.getNetworkInfo(type);
		return info != null && info.isConnected();
	}

	private boolean isAllowedNetworkUp() {
		// Papago serves as the Context for the connectivity service.
		ConnectivityManager cm = (ConnectivityManager) _papago.getSystemService(Context.CONNECTIVITY_SERVICE);
		return isUp(cm, ConnectivityManager.TYPE_WIFI) || (_downloadReq.allowedNetworkTypes == AllowedNetworkTypes.WIFI_AND_MOBILE
				&& isUp(cm, ConnectivityManager.TYPE_MOBILE));
	}

	private static String encode(String s) throws IOException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** Asks the map server for the latest package (version, size, url, size once unpacked). */
	private Properties queryLatest() throws IOException, HttpDownloadException {
		// Every value is URL-encoded as UTF-8, so spaces or ampersands in names can't break the
		// query.
		URL url = new URL(_IMAP_URL + "?app=" + encode(_appName) + "&cred=" + encode(_appCred)
				+ "&subscriber=" + encode(_accountInfo.subscriberID) + "&imei=" + encode(_accountInfo.imei)
				+ "&device=" + encode(_accountInfo.deviceName));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(_TIMEOUT_MS);
		conn.setReadTimeout(_TIMEOUT_MS);
		try {
			// A refusal is an HttpDownloadException, which beginDownload answers with ABORT_CNF;
			// an IO failure counts as a network problem and ends in a pending notice.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new HttpDownloadException("Map server refused - responseCode = " + conn.getResponseCode());
			Properties latest = new Properties();
			// The body is read as a properties file; beginDownload needs the keys size, required,
			// url and version.
			latest.load(conn.getInputStream());
			return latest;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Each failure replies once and returns. The steps run in order: storage mounted, an allowed
	 * network, the server query, then free space, and only then the download.
	 */
	private void beginDownload(boolean isReDownload) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.MEDIA_NOT_AVAILABLE, null));
			return;
		}
		if (!isAllowedNetworkUp()) {
			reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INTERNET_NEEDED, null));
			return;
		}
		final Properties latest;
		try {
			latest = queryLatest();
		} catch (HttpDownloadException e) {
			reply(MSG.IMAP.ABORT_CNF, e);
			return;
		} catch (IOException e) {
			reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INTERNET_NEEDED, e));
			return;
		}
		final long size = Long.parseLong(latest.getProperty("size"));
		// The free space needed is package plus unpacked size: size 300000000 with required
		// 900000000 needs 1200000000 bytes.
		final long required = size + Long.parseLong(latest.getProperty("required"));
		File naviDir = new File(_naviPath);
		// Created first so the free-space query has an existing folder to measure.
		naviDir.mkdirs();
		if (AnyFileUtils.getAvaiableSizeInBytes(naviDir) < required) {
			reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INSUFFICIENT_SPACE,
					new InsufficientStorageSpaceException(required)));
			return;
		}
		try {
			URL packageUrl = new URL(latest.getProperty("url"));
			// The local name is the last segment of the url path; a path of /data/map.zip gives
			// map.zip in the map folder.
			File partial = new File(naviDir, new File(packageUrl.getPath()).getName());
			if (isReDownload && partial.exists())
				AnyFileUtils.delete(partial);
			// Sent before the download begins, with the sizes from the query.
			reply(MSG.IMAP.PROCEEDING_IND, new ProceedingInd(ProceedingInd.OpType.DOWNLOADING, size, required));
			_download = new HttpDownload(1, packageUrl, _TIMEOUT_MS, _TIMEOUT_MS, null, 1, _naviPath, true);
			// Each change of the download reports through downloadChanged with this query's
			// version and sizes, so a finished package is recorded under the version the server
			// named.
			_download.addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					downloadChanged(latest.getProperty("version"), size, required);
				}
			});
			_download.beginDownload();
		} catch (IOException e) {
			reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INTERNET_NEEDED, e));
		}
	}

	/** Runs on the download's thread. */
	private void downloadChanged(String version, long size, long required) {
		switch (_download.getStatus()) {
			case DOWNLOADING:
				// The progress message carries the bytes downloaded so far as a Long.
				reply(MSG.IMAP.PROGRESS_IND, Long.valueOf(_download.getCurrentSize()));
				break;
			case COMPLETE:
				reply(MSG.IMAP.PROCEEDING_IND, new ProceedingInd(ProceedingInd.OpType.EXTRACTING, size, required));
				File zip = new File(_download.getLocalDestFullPath());
				// The version is written only after the unpack succeeds; on failure the zip stays,
				// the old version remains and COMPLETE_IND reports false.
				try {
					unzip(zip, new File(_naviPath));
					zip.delete();
					writeVersion(version);
					reply(MSG.IMAP.COMPLETE_IND, new CompleteInd(true, null));
				} catch (IOException e) {
					reply(MSG.IMAP.COMPLETE_IND, new CompleteInd(false, e));
				}
				break;
			case ERROR:
				// A server refusal aborts; any other error counts as lost network and is left
				// pending for a resume.
				if (_download.getException() instanceof HttpDownloadException)
					reply(MSG.IMAP.ABORT_CNF, _download.getException());
				else
					reply(MSG.IMAP.PENDING_IND, new PendingInd(PendingInd.Cause.INTERNET_NEEDED, _download.getException()));
				break;
			default:
				break;
		}
	}

	/**
	 * Writes each entry to dest under its own name, creating folders as needed. One 32 KB buffer
	 * is reused for all entries, and every stream is closed even when a write fails.
	 */
	private static void unzip(File zip, File dest) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			byte[] buf = new byte[32768];
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				File out = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					// read returns -1 at the end, which ends the loop.
					for (int n; (n = in.read(buf)) > 0;)
						os.write(buf, 0, n);
				} finally {
					os.close();
					in.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	private void reply(MSG.IMAP what, Object obj) {
		Handler handler = _papago.getHandler();
		// what is the constant's ordinal, the same code handleMessage turns back into a constant
		// with values().
		handler.sendMessage(handler.obtainMessage(what.ordinal(), obj));
	}

	/** The installed map version, "0" when none is recorded. */
	String readVersion() {
		Cursor c = _db.query(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION,
				new String[] { PapagoLifeDbOpenHelper.COL_VERSION }, null, null, null, null, null);
		try {
			// Only the first row counts; an empty table gives "0".
			return c.moveToFirst() ? c.getString(0) : "0";
		} finally {
			c.close();
		}
	}

	void writeVersion(String version) {
		ContentValues values = new ContentValues();
		values.put(PapagoLifeDbOpenHelper.COL_VERSION, version);
		// Deleting before the insert keeps the table at one row, the one readVersion takes.
		_db.delete(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION, null, null);
		_db.insert(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION, null, values);
	}
}
