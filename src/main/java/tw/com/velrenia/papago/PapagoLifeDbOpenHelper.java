/*
 * Opens papagolife.db at schema version 1 and creates map_version on first open; IMapHandler reads
 * and rewrites its single row.
 */
package tw.com.velrenia.papago;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the installed map version is the one row of map_version.
 */
public class PapagoLifeDbOpenHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "papagolife.db";
	public static final String TABLE_MAP_VERSION = "map_version";
	public static final String COL_VERSION = "version";

	public PapagoLifeDbOpenHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key or constraint limits the table to one row; IMapHandler.writeVersion keeps it
		// there by deleting before each insert.
		db.execSQL("CREATE TABLE " + TABLE_MAP_VERSION + " (" + COL_VERSION + " TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
