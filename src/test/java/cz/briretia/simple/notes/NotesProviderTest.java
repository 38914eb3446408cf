/*
 * Checks the notes content provider through the app's ContentResolver. Small static helpers insert
 * a note, read one row by id and list all ids. The tests use them to show how the provider derives
 * a title and a modification date from the text, and how update, delete and type lookup behave on
 * a single-item URI. NotesScreensTest also calls these helpers to seed and inspect notes.
 */
package cz.briretia.simple.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {

	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Inserts through the public CONTENT_URI and returns the new row's URI, whose last segment is
	 * the id; a null cats is stored as a null value.
	 */
	static Uri add(String text, String cats, long mdate) {
		ContentValues v = new ContentValues();
		v.put(NotesProvider.TEXT, text);
		v.put(NotesProvider.CATS, cats);
		v.put(NotesProvider.MDATE, mdate);
		return cr().insert(NotesProvider.CONTENT_URI, v);
	}

	/** text, cats, title and mdate of one note, or null when it is gone. */
	static String[] row(long id) {
		Cursor c = cr().query(ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id),
				new String[] {"text", "cats", "title", "mdate"}, null, null, null);
		try {
			// All four columns are read as strings, so mdate comes back as its decimal text (7
			// gives "7"); a missing row gives null rather than an exception.
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
		} finally {
			c.close();
		}
	}

	static long[] ids() {
		Cursor c = cr().query(NotesProvider.CONTENT_URI, new String[] {"_id"}, null, null, "_id");
		long[] ids = new long[c.getCount()];
		// Each id goes into the slot of its cursor position, which runs from 0 to getCount()-1 in
		// _id order, so the array is ascending.
		while (c.moveToNext())
			ids[c.getPosition()] = c.getLong(0);
		c.close();
		return ids;
	}

	static int count() {
		return ids().length;
	}

	@Test
	public void notesAndNoteByIdWithDerivedTitleAndDate() {
		assertEquals("content://cz.briretia.simple.providers.notesprovider/notes", NotesProvider.CONTENT_URI.toString());
		long before = System.currentTimeMillis();
		ContentValues v = new ContentValues();
		v.put(NotesProvider.TEXT, "  \n Shopping\r\nmilk");
		Uri shop = cr().insert(Uri.parse("content://cz.briretia.simple.providers.notesprovider/notes"), v);
		// Segment 0 is "notes" and segment 1 is the new id, the same value ContentUris.parseId
		// would return.
		long id = Long.parseLong(shop.getPathSegments().get(1));
		String[] r = row(id);
		// leading blank lines are trimmed away, the title stops at the first line break
		assertEquals("Shopping", r[2]);
		// No MDATE was supplied, so the provider stamped the insert time, which cannot be earlier
		// than the time taken just before.
		assertTrue(Long.parseLong(r[3]) >= before);
		// at most 40 characters of the text make the title
		long lng = ContentUris.parseId(add("0123456789012345678901234567890123456789ABC", "Work", 7));
		// The 43-character text keeps only its first 40 characters as the title and drops "ABC";
		// the given mdate of 7 is kept unchanged.
		assertEquals("0123456789012345678901234567890123456789", row(lng)[2]);
		assertEquals("7", row(lng)[3]);
		// Each test starts with an empty store, so the two inserts give exactly two rows.
		assertEquals(2, count());
		assertEquals("vnd.android.cursor.item/vnd.example.note", cr().getType(shop));

		v.put(NotesProvider.TEXT, "Groceries\nbread");
		// An update on the item URI changes one row and derives the title again from the new text.
		assertEquals(1, cr().update(shop, v, null, null));
		assertEquals("Groceries", row(id)[2]);
		assertEquals(1, cr().delete(shop, null, null));
		assertEquals(null, row(id));
		assertEquals(1, count());
	}

	@Test
	public void updateWithoutTextKeepsTheTitle() {
		// Inserts with a null category and a fixed mdate, so the title comes only from
		// "Shopping\nmilk".
		long id = ContentUris.parseId(add("Shopping\nmilk", null, 5));
		ContentValues v = new ContentValues();
		v.put(NotesProvider.CATS, "Home");
		cr().update(ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id), v, null, null);
		assertEquals("Shopping", row(id)[2]);
	}
}
