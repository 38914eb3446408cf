/*
 * Stand-in for the phone's system Calendar provider (authority com.android.calendar), which
 * Robolectric lacks: calendars, events, attendees, reminders and extendedproperties tables in an
 * in-memory SQLite database, with the provider's rules the app relies on: calendars are inserted
 * only by a sync adapter; a sync adapter (caller_is_syncadapter=true) must name its account with
 * the account_name / account_type query parameters, which then narrow calendar and event rows;
 * events carry their calendar's account; an event change by anyone else marks it dirty and an
 * event delete by anyone else only flags it deleted; removing a calendar or an event removes what
 * belongs to it. The tests register it.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every call maps its URI through table() and where(), so row ids in the path and a sync adapter's
 * account narrow queries, updates and deletes alike; unlike the system provider, this stub keeps
 * no instances table, so instance URIs throw as unknown.
 */
public class CalendarProvider extends ContentProvider {
	static final String AUTHORITY = "com.android.calendar";
	static final String[] TABLES = { "calendars", "events", "attendees", "reminders", "extendedproperties" };
	static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// even codes: a whole table, odd codes: one row of it
		for (int i = 0; i < TABLES.length; i++) {
			matcher.addURI(AUTHORITY, TABLES[i], 2 * i);
			matcher.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
	}

	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
						+ " calendar_access_level INTEGER, sync_events INTEGER, visible INTEGER DEFAULT 1,"
						+ " calendar_timezone TEXT, ownerAccount TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
						+ " account_name TEXT, account_type TEXT, title TEXT, description TEXT, eventLocation TEXT,"
						+ " dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT,"
						+ " rdate TEXT, exrule TEXT, exdate TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
						+ " availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0,"
						+ " hasAttendeeData INTEGER DEFAULT 0, organizer TEXT, eventStatus INTEGER,"
						+ " selfAttendeeStatus INTEGER DEFAULT 0, original_id INTEGER, original_sync_id TEXT,"
						+ " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER, _sync_id TEXT,"
						+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
						+ " attendeeName TEXT, attendeeEmail TEXT, attendeeRelationship INTEGER,"
						+ " attendeeType INTEGER, attendeeStatus INTEGER)");
				d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
						+ " minutes INTEGER, method INTEGER DEFAULT 0)");
				d.execSQL("CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " event_id INTEGER NOT NULL, name TEXT, value TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase();
		return true;
	}

	static String table(Uri uri) {
		int m = matcher.match(uri);
		if (m < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return TABLES[m / 2];
	}

	/** A sync adapter must name its account, as the system provider demands. */
	static boolean isSyncAdapter(Uri uri) {
		boolean sync = "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
		if (sync && (uri.getQueryParameter("account_name") == null || uri.getQueryParameter("account_type") == null))
			throw new IllegalArgumentException("Sync adapters must specify an account and account type: " + uri);
		return sync;
	}

	/** The selection narrowed by a row id in the path and, on calendars and events, the account. */
	static String where(Uri uri, String selection, String[] argsIn, List<String> args) {
		StringBuilder w = new StringBuilder(selection == null ? "1" : "(" + selection + ")");
		if (argsIn != null)
			args.addAll(Arrays.asList(argsIn));
		int m = matcher.match(uri);
		if (m % 2 == 1) {
			w.append(" AND _id=?");
			args.add(uri.getLastPathSegment());
		}
		if (m < 4 && isSyncAdapter(uri)) {
			for (String key : new String[] { "account_name", "account_type" }) {
				w.append(" AND ").append(key).append("=?");
				args.add(uri.getQueryParameter(key));
			}
		}
		return w.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> args = new ArrayList<String>();
		String w = where(uri, selection, selectionArgs, args);
		Cursor c = db.query(table(uri), projection, w, args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		boolean sync = isSyncAdapter(uri);
		ContentValues v = new ContentValues(values);
		if (table.equals("calendars")) {
			if (!sync)
				throw new IllegalArgumentException("only sync adapters may insert calendars");
		} else if (table.equals("events")) {
			// No check that a new event has dtstart, an end or duration and a timezone, unlike the
			// system provider, which rejects such an event with an IllegalArgumentException.
			Cursor c = db.query("calendars", new String[] { "account_name", "account_type" }, "_id=?",
					new String[] { String.valueOf(v.getAsLong("calendar_id")) }, null, null, null);
			try {
				if (!c.moveToFirst())
					throw new IllegalArgumentException("no calendar " + v.get("calendar_id"));
				v.put("account_name", c.getString(0));
				v.put("account_type", c.getString(1));
			} finally {
				c.close();
			}
			if (!sync)
				v.put("dirty", 1);
		}
		// Rows added to attendees, reminders or extendedproperties leave the owning event's dirty
		// and hasAlarm flags unchanged here, and a caller other than a sync adapter may write
		// extendedproperties, unlike the system provider, which updates those flags and limits
		// that table to sync adapters.
		long id = db.insertOrThrow(table, null, v);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String table = table(uri);
		String w = where(uri, selection, selectionArgs, args);
		ContentValues v = new ContentValues(values);
		if (table.equals("events") && !isSyncAdapter(uri))
			v.put("dirty", 1);
		int n = db.update(table, v, w, args.toArray(new String[0]));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> args = new ArrayList<String>();
		String table = table(uri);
		String w = where(uri, selection, selectionArgs, args);
		String[] a = args.toArray(new String[0]);
		int n;
		if (table.equals("events") && !isSyncAdapter(uri)) {
			ContentValues v = new ContentValues();
			v.put("deleted", 1);
			v.put("dirty", 1);
			n = db.update("events", v, w, a);
		} else {
			String events = table.equals("calendars")
					? "SELECT _id FROM events WHERE calendar_id IN (SELECT _id FROM calendars WHERE " + w + ")"
					: table.equals("events") ? "SELECT _id FROM events WHERE " + w : null;
			if (events != null)
				for (int i = 2; i < TABLES.length; i++)
					db.execSQL("DELETE FROM " + TABLES[i] + " WHERE event_id IN (" + events + ")", a);
			if (table.equals("calendars"))
				db.execSQL("DELETE FROM events WHERE _id IN (" + events + ")", a);
			n = db.delete(table, w, a);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		// Always null in this stub, unlike the system provider, which answers a MIME type for its
		// calendar and event URIs.
		return null;
	}
}
