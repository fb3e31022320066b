package tw.com.velrenia.papago;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.pelnevan.M10General.Papago;

import tw.com.velrenia.data.PpgmAccountInfoData;

/**
 * Installs and keeps the map data ("iMap"). Runs on the looper Papago gives it and answers on
 * Papago's handler.
 */
public class IMapHandler extends Handler {
	private static final String _LOG_TAG = "IMapHandler";

	public static class InitReq {
		public final boolean isMapDataPresent;

		public InitReq(boolean isMapDataPresent) {
			this.isMapDataPresent = isMapDataPresent;
		}
	}

	public static class InitCnf {
		public final boolean isSuccess;
		public final String currVersion;

		public InitCnf(boolean isSuccess, String currVersion) {
			this.isSuccess = isSuccess;
			this.currVersion = currVersion;
		}
	}

	public static enum AllowedNetworkTypes {
		WIFI, WIFI_AND_MOBILE
	}

	public static class BeginInitialDownloadReq {
		public final boolean isReDownload;
		public final AllowedNetworkTypes allowedNetworkTypes;

		public BeginInitialDownloadReq(boolean isReDownload, AllowedNetworkTypes allowedNetworkTypes) {
			this.isReDownload = isReDownload;
			this.allowedNetworkTypes = allowedNetworkTypes;
		}
	}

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

	private final Papago _papago;
	private final SQLiteDatabase _db;
	private final String _naviPath;
	private final String _appName;
	private final String _appCred;
	private final PpgmAccountInfoData _accountInfo;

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
		switch (MSG.IMAP.values()[msg.what]) {
			case INIT_REQ: {
				String version = readVersion();
				if (version.equals("0") && ((InitReq) msg.obj).isMapDataPresent) {
					version = "1";
					writeVersion(version);
				}
				reply(MSG.IMAP.INIT_CNF, new InitCnf(true, version));
				break;
			}
			default:
				break;
		}
	}

	private void reply(MSG.IMAP what, Object obj) {
		Handler handler = _papago.getHandler();
		handler.sendMessage(handler.obtainMessage(what.ordinal(), obj));
	}

	/** The installed map version, "0" when none is recorded. */
	String readVersion() {
		Cursor c = _db.query(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION,
				new String[] { PapagoLifeDbOpenHelper.COL_VERSION }, null, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : "0";
		} finally {
			c.close();
		}
	}

	void writeVersion(String version) {
		ContentValues values = new ContentValues();
		values.put(PapagoLifeDbOpenHelper.COL_VERSION, version);
		_db.delete(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION, null, null);
		_db.insert(PapagoLifeDbOpenHelper.TABLE_MAP_VERSION, null, values);
	}
}
