/*
 * Holds a note's text, categories and title, either given directly or loaded by id from the notes
 * content provider.
 */
package cz.briretia.simple.notes;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class NoteData {
	private static final String[] COLUMNS = new String[] {"text", "cats", "title"};
	
	public String text, cats, title;
	
	/**
	 * Leaves title null; only the loading constructor sets it.
	 */
	public NoteData(String ntext, String ncategs) {
		text = ntext;
		cats = ncategs;
	}
	
	/**
	 * Queries the one row for the id; if no row matches, moveToFirst fails and all three fields
	 * stay null.
	 */
	public NoteData(Context context, long id) {
		// Loading data from db:
		Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id);
		Cursor cur = null;
		try {
		 cur = context.getContentResolver().query(uri, COLUMNS, null, null, null);
		if (cur.moveToFirst()) {
			// Indexes follow the order of COLUMNS: 0 text, 1 cats, 2 title.
			text = cur.getString(0);
			cats = cur.getString(1);
			title = cur.getString(2);
		}
		}
		finally {
			// The guard covers a query that returned no cursor.
			if (cur != null)
				cur.close();
		}
	}
}
