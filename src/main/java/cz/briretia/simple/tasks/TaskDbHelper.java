/*
 * Creates and versions the SQLite file "tasks.db", which holds one tasks table. SQLiteOpenHelper
 * calls onCreate when the file has no schema yet, and onUpgrade when the stored version is older
 * than 4.
 */
package cz.briretia.simple.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper database class for tasks
 *
 */
public final class TaskDbHelper extends SQLiteOpenHelper {
	public TaskDbHelper(Context context) {
		// Raising this version number makes onUpgrade run on existing databases, which deletes all
		// stored tasks.
		super(context, "tasks.db", null, 4);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The body and subject columns use COLLATE LOCALIZED, so sorting on them follows the
		// device locale. Columns without a DEFAULT start as NULL.
		db.execSQL("CREATE TABLE tasks (_id"
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "body TEXT COLLATE LOCALIZED,"
				+ "categories TEXT,"
				+ "datecompl INTEGER,"
				+ "duedate INTEGER,"
				+ "importance INTEGER DEFAULT 1,"
				+ "isrecur INTEGER DEFAULT 0,"
				+ "prccompl INTEGER DEFAULT 0,"
				+ "rdofm INTEGER,"
				+ "rdowm INTEGER,"
				+ "rdura INTEGER,"
				+ "remset INTEGER,"
				+ "remtime INTEGER,"
				+ "rendt INTEGER,"
				+ "rinterv INTEGER,"
				+ "rinstanc INTEGER,"
				+ "rmoy INTEGER,"
				+ "rocs INTEGER,"
				+ "rpatendd INTEGER,"
				+ "rpatstad INTEGER,"
				+ "rtype INTEGER,"
				+ "rreger INTEGER,"
				+ "rstartt INTEGER,"
				+ "svity INTEGER DEFAULT 0,"
				+ "datestart INTEGER,"
				+ "status INTEGER DEFAULT 0,"
				+ "subject TEXT COLLATE LOCALIZED,"
				+ "parid INTEGER,"
				+ "ordr INTEGER,"
				+ "mdate INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops every existing row rather than migrating it. onCreate then rebuilds the
		// table empty.
		db.execSQL("DROP TABLE IF EXISTS tasks");
		onCreate(db);
	}
}
