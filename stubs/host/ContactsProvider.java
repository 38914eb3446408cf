/*
 * Stand-in for the phone's system Contacts provider (authority com.android.contacts), which
 * Robolectric lacks: raw_contacts and data tables in an in-memory SQLite database, with the
 * provider's rules the app relies on: a raw contact's version rises with each change to it or its
 * data, a delete only flags it deleted unless the caller is a sync adapter, and the account_type /
 * account_name query parameters narrow raw contact queries. The tests register it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Each call resolves its table and selection through table() and where(); unlike the system
 * provider, this stub builds no aggregated contacts, so raw contacts get no contact_id.
 */
public class ContactsProvider extends ContentProvider {
	static final String AUTHORITY = "com.android.contacts";
	static final int RAW = 1, RAW_ID = 2, DATA = 3, DATA_ID = 4;
	static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "raw_contacts", RAW);
		matcher.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
		matcher.addURI(AUTHORITY, "data", DATA);
		matcher.addURI(AUTHORITY, "data/#", DATA_ID);
	}

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
						+ " account_name TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
						+ " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
				StringBuilder sql = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL");
				for (int i = 1; i <= 15; i++)
					sql.append(", data").append(i);
				d.execSQL(sql.append(")").toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	static boolean isSyncAdapter(Uri uri) {
		return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
	}

	/** The selection narrowed by a row id in the path and the account query parameters. */
	static String where(Uri uri, String selection, String[] argsIn, java.util.List<String> args) {
		StringBuilder w = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
		if (argsIn != null)
			args.addAll(java.util.Arrays.asList(argsIn));
		int m = matcher.match(uri);
		if (m == RAW_ID || m == DATA_ID) {
			w.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		if (m == RAW || m == RAW_ID) {
			for (String key : new String[] { "account_type", "account_name" }) {
				String v = uri.getQueryParameter(key);
				if (v != null) {
					w.append(" AND ").append(key).append("=?");
					args.add(v);
				}
			}
		}
		return w.toString();
	}

	static String table(Uri uri) {
		int m = matcher.match(uri);
		if (m == RAW || m == RAW_ID)
			return "raw_contacts";
		if (m == DATA || m == DATA_ID)
			return "data";
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		java.util.List<String> args = new java.util.ArrayList<String>();
		String w = where(uri, selection, selectionArgs, args);
		return db.query(table(uri), projection, w, args.toArray(new String[0]), null, null, sortOrder);
	}

	/** Raises the version of the raw contacts that own the data rows matching w. */
	void touchOwners(String table, String w, String[] args, boolean dirty) {
		String owners = table.equals("data") ? "SELECT raw_contact_id FROM data WHERE " + w
				: "SELECT _id FROM raw_contacts WHERE " + w;
		db.execSQL("UPDATE raw_contacts SET version=version+1" + (dirty ? ", dirty=1" : "")
				+ " WHERE _id IN (" + owners + ")", args);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		ContentValues v = new ContentValues(values);
		if (table.equals("raw_contacts")) {
			v.put("dirty", isSyncAdapter(uri) ? 0 : 1);
			if (!v.containsKey("account_type") && uri.getQueryParameter("account_type") != null) {
				v.put("account_type", uri.getQueryParameter("account_type"));
				v.put("account_name", uri.getQueryParameter("account_name"));
			}
		}
		long id = db.insertOrThrow(table, null, v);
		if (table.equals("data"))
			touchOwners("data", "_id=?", new String[] { String.valueOf(id) }, !isSyncAdapter(uri));
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		java.util.List<String> args = new java.util.ArrayList<String>();
		String table = table(uri);
		String w = where(uri, selection, selectionArgs, args);
		String[] a = args.toArray(new String[0]);
		// Sends no change notification after an update, unlike insert and delete here and unlike
		// the system provider, which notifies observers of every change.
		int n = db.update(table, values, w, a);
		if (n > 0)
			touchOwners(table, w, a, !isSyncAdapter(uri));
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		java.util.List<String> args = new java.util.ArrayList<String>();
		String table = table(uri);
		String w = where(uri, selection, selectionArgs, args);
		String[] a = args.toArray(new String[0]);
		int n;
		if (table.equals("data")) {
			touchOwners("data", w, a, !isSyncAdapter(uri));
			n = db.delete("data", w, a);
		} else if (isSyncAdapter(uri)) {
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + w + ")", a);
			n = db.delete("raw_contacts", w, a);
		} else {
			ContentValues v = new ContentValues();
			v.put("deleted", 1);
			n = db.update("raw_contacts", v, w, a);
			touchOwners("raw_contacts", w, a, true);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, unlike the system provider, which answers a MIME type for raw
		// contact and data URIs.
		return null;
	}
}
