/*
 * Creates and upgrades the local sync database "sync.db" at schema version 5. It holds settings,
 * stations, a sync log and the synced directories per station.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SyncDbHelper extends SQLiteOpenHelper {

	public SyncDbHelper(Context context) {
		super(context, "sync.db", null, 5);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		
		String sql = "CREATE TABLE syncsettings (uid TEXT);";
		db.execSQL(sql);
		sql = "CREATE TABLE syncstations (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "uid TEXT,"
			+ "host TEXT,"
			+ "port INTEGER,"
			+ "mname TEXT,"
			+ "lsync INTEGER,"
			+ "enabled INTEGER DEFAULT 1,"
			+ "conflwin INTEGER DEFAULT 0,"
			+ "syncena TEXT,"
			+ "status INTEGER);";
		db.execSQL(sql);
		sql = "CREATE TABLE synclog (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "type INTEGER NOT NULL,"
			+ "iid INTEGER NOT NULL,"
			+ "mdate INTEGER NOT NULL,"
			+ "fid TEXT,"
			+ "act INTEGER NOT NULL,"
			+ "accid INTEGER NOT NULL,"
			+ "fldr TEXT);";
		db.execSQL(sql);
		
		sql = "CREATE TABLE dirs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "dir TEXT NOT NULL,"	
			+ "typ INTEGER NOT NULL,"	
			+ "staid INTEGER NOT NULL);";
		db.execSQL(sql);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases older than version 4 are dropped and rebuilt, losing their data. Version 4
		// only gains the status column, so 4→5 keeps every row while 3→5 starts empty; the rebuild
		// already includes status, so the second branch is not needed then.
		if (oldVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS syncsettings");
			db.execSQL("DROP TABLE IF EXISTS syncstations");
			db.execSQL("DROP TABLE IF EXISTS synclog");
			db.execSQL("DROP TABLE IF EXISTS dirs");
			
			onCreate(db);
		}
		if (oldVersion == 4) {
			db.execSQL("ALTER TABLE syncstations ADD COLUMN status INTEGER;");
		}
	}
}
