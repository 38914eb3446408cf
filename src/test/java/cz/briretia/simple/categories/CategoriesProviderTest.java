/*
 * Works the categories content provider through the application's content resolver, then reads the
 * results back with CategoryStore and the suggestion adapter. add inserts one name and colour and
 * returns the new row's URI, which the other tests and CategoryScreensTest reuse.
 */
package cz.briretia.simple.categories;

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

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CategoriesProviderTest {

	static Uri add(String name, int color) {
		ContentValues v = new ContentValues();
		v.put("ctext", name);
		v.put("colid", color);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(CategoriesProvider.CONTENT_URI, v);
	}

	@Test
	public void insertFillsMdateAndUpdateDeleteWorkOnOneRow() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The time is taken before the inserts, so the filled-in mdate can be checked as no
		// earlier.
		long before = System.currentTimeMillis();
		Uri work = add("Work", 5);
		Uri home = add("Home", 8);
		// the id is the second path segment, as CategorySync reads it
		assertEquals(ContentUris.parseId(work), Long.parseLong(work.getPathSegments().get(1)));

		Cursor c = cr.query(work, new String[] {"ctext", "colid", "mdate"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Work", c.getString(0));
		assertEquals(5, c.getInt(1));
		assertTrue(c.getLong(2) >= before);
		c.close();

		ContentValues v = new ContentValues();
		v.put("ctext", "Job");
		v.put("colid", 2);
		// Update and delete on an item URI each report one row touched, leaving only the renamed
		// row.
		assertEquals(1, cr.update(work, v, null, null));
		assertEquals(1, cr.delete(home, null, null));

		ArrayList<Category> all = CategoryStore.loadAll(RuntimeEnvironment.getApplication());
		assertEquals(1, all.size());
		assertEquals("Job", all.get(0).name);
		assertEquals(2, all.get(0).color);
	}

	@Test
	public void suggestionsFilterNamesByTypedText() {
		add("Work", 1);
		add("Homework", 2);
		add("Trip", 3);
		CategoryCursorAdapter adapter = new CategoryCursorAdapter(RuntimeEnvironment.getApplication(), null);
		// Filtering matches anywhere in the name and ignores case, so "work" finds Work and
		// Homework, with Homework first.
		Cursor c = adapter.runQueryOnBackgroundThread("work");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Homework", adapter.convertToString(c).toString());
		c.close();
		// A null constraint returns every category.
		c = adapter.runQueryOnBackgroundThread(null);
		assertEquals(3, c.getCount());
		c.close();
	}
}
