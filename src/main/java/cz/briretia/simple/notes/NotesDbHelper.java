/*
 * Creates the notes SQLite database file at version 1 with a single notes table holding text,
 * title, categories and a modification date.
 */
package cz.briretia.simple.notes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class NotesDbHelper extends SQLiteOpenHelper {
	public NotesDbHelper(Context context) {
		super(context, "notes.db", null, 1);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		// _id is the column name cursor adapters need for row ids; LOCALIZED collation compares
		// text by the device locale.
		db.execSQL("CREATE TABLE notes ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "text" + 
					" LONGTEXT COLLATE LOCALIZED,"
				+ "title" + 
					" VARCHAR(40)," +
						"cats TEXT," +
						"mdate INTEGER" +
						
				");");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table with all its notes and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS notes");
		onCreate(db);
	}
}
