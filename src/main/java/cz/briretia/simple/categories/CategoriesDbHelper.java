/*
 * Creates the SQLite table behind the categories provider in categories.db.
 */
package cz.briretia.simple.categories;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class CategoriesDbHelper extends SQLiteOpenHelper
{
	static final int DBVER = 2;

	static final String DBNAME = "categories.db";


	public CategoriesDbHelper (final Context c)
	{
		super(c, DBNAME, null, DBVER);
	}


	@Override
	public final void onCreate (final SQLiteDatabase db)
	{
		// colid defaults to -1, which CategoryColors maps to white; mdate is NOT NULL with no
		// default, so every insert must supply it.
		db.execSQL(
			"CREATE TABLE categories "+
				"(_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"ctext TEXT COLLATE LOCALIZED,"+
				"colid INTEGER DEFAULT -1,"+
				"mdate INTEGER NOT NULL);");
	}


	@Override
	public final void onUpgrade (final SQLiteDatabase db,
		final int oldVersion,
		final int newVersion)
	{
		// Any version change drops the table and all its rows, then creates it again empty.
		db.execSQL("DROP TABLE IF EXISTS categories");
		onCreate(db);
	}

}
