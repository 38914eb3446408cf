/*
 * Serves one SQLite table through a collection URI and an id URI. where and args turn the id in
 * the path into a leading "_id=?" condition with its argument, which query, update and delete all
 * share. Insert accepts only the collection URI. insert and update stamp mdate when the caller
 * gives none. query registers its cursor on the URI it was given, and each write calls
 * notifyChange, so observers of those URIs can reload.
 */
package cz.briretia.simple.categories;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Content provider for the categories table of CategoriesDbHelper. It handles the "categories" URI
 * for all categories and "categories/#" for one category by id.
 */
public class CategoriesProvider extends ContentProvider {

	public static final String AUTHORITY = "cz.briretia.simple.providers.categoriesprovider";
	public static final String TABLENAME = "categories";
	/**
	 * The modification-time column, in milliseconds, that insert and update fill in when it is
	 * absent.
	 */
	public static final String MDATE = "mdate";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/categories");

	private static final int MULTIPLE_CATEGORIES = 1;
	private static final int SINGLE_CATEGORY = 2;

	private static final UriMatcher uriMatcher;

	static {
		// Unmatched URIs return NO_MATCH, so the default branches below throw
		// IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "categories", MULTIPLE_CATEGORIES);
		// "#" matches only a numeric segment, so "categories/abc" matches nothing.
		uriMatcher.addURI(AUTHORITY, "categories/#", SINGLE_CATEGORY);
	}

	private CategoriesDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new CategoriesDbHelper(getContext());
		return true;
	}

	/** The id of a "categories/#" URI limits the caller's selection, joined with AND. */
	private static String where(Uri uri, String selection) {
		// For "categories/7" with selection "ctext=?" and args ["Work"], the where clause becomes
		// "_id=? AND (ctext=?)" and args() gives ["7","Work"]. The parentheses keep an OR in the
		// caller's selection from escaping the id condition.
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_CATEGORIES:
			return selection;
		case SINGLE_CATEGORY:
			return BaseColumns._ID + "=?"
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The id of a "categories/#" URI goes first, before the caller's arguments. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		// The collection URI and unknown URIs pass the arguments through unchanged. Unknown URIs
		// still fail in where().
		if (uriMatcher.match(uri) != SINGLE_CATEGORY)
			return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		// Segment 1 is the id that follows "categories".
		all[0] = uri.getPathSegments().get(1);
		if (n > 0)
			System.arraycopy(selectionArgs, 0, all, 1, n);
		return all;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case MULTIPLE_CATEGORIES:
			return "vnd.android.cursor.dir/vnd.example.categories";
		case SINGLE_CATEGORY:
			return "vnd.android.cursor.item/vnd.example.category";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLENAME);
		// where() throws for an unknown URI before any database access.
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, where(uri, selection),
				args(uri, selectionArgs), null, null, sortOrder);
		// Ties the cursor to this URI so that notifyChange calls from the write methods reach its
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Inserting at an id URI such as "categories/5" is rejected.
		if (uriMatcher.match(uri) != MULTIPLE_CATEGORIES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The values are copied, so the caller's ContentValues does not gain mdate. update, by
		// contrast, writes mdate into the caller's object.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		// mdate is NOT NULL without a default: a caller-supplied date is kept, otherwise now.
		if (!values.containsKey(MDATE)) {
			values.put(MDATE, System.currentTimeMillis());
		}
		// "ctext" is the null-column hack, so empty values still insert a row with ctext NULL.
		// SQLiteDatabase.insert returns -1 on failure, and that case leads to the SQLException
		// below.
		long rowId = dbHelper.getWritableDatabase().insert(TABLENAME, "ctext", values);
		if (rowId > 0) {
			Uri categoryUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			// Observers receive the URI of the new row, not the collection URI.
			getContext().getContentResolver().notifyChange(categoryUri, null);
			return categoryUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String sel = where(uri, selection);
		// mdate is put into the caller's own ContentValues, so the caller sees it after the call
		// returns.
		if (!values.containsKey(MDATE)) {
			values.put(MDATE, System.currentTimeMillis());
		}
		int count = dbHelper.getWritableDatabase().update(TABLENAME, values, sel, args(uri, selectionArgs));
		// The notification is sent even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// An unknown URI throws in where() before anything is deleted.
		int count = dbHelper.getWritableDatabase().delete(TABLENAME, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
