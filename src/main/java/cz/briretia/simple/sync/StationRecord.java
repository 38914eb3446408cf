/*
 * Holds one row of the stations table as fields and can open a sync client for it. COLUMNS fixes
 * the query projection, and readFrom reads by position, so its order must match that array. A
 * station is loaded either by row id or from a cursor already positioned on a row.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.database.Cursor;

import cz.briretia.simple.localsync.LocalSyncClient;

import java.util.Date;

public final class StationRecord {
	public static final String[] COLUMNS = new String[] { "_id", "uid", "host", "port",
			"mname", "lsync", "enabled", "conflwin", "syncena",
			"status" };

	public long rowId;

	public String uid;
	public String host;
	public int port;
	public String stationName;
	public Date lastSync;
	public boolean enabled;
	public int conflictWin;
	public String syncEnabled;
	public int status;

	public StationRecord() {

	}

	/**
	 * If no row has this id, every field keeps its default value.
	 */
	public StationRecord(Context context, long rowId) {
		Cursor c = null;
		try {
			c = SyncDb.queryStation(context, COLUMNS, null, null, rowId);
			if (c.moveToFirst()) {
				readFrom(c);
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	final void readFrom(Cursor c) {
		if (c == null) {
			return;
		}

		rowId = c.getLong(0);
		uid = c.getString(1);
		host = c.getString(2);
		port = c.getInt(3);
		stationName = c.getString(4);
		// lsync holds epoch milliseconds; SQL NULL maps to a null date.
		lastSync = c.isNull(5) ? null : new Date(c.getLong(5));
		enabled = c.getInt(6) != 0;
		conflictWin = c.getInt(7);
		syncEnabled = c.getString(8);
		status = c.getInt(9);
	}

	public final LocalSyncClient openConnection(Context context, int timeout) {
		LocalSyncClient cl;
		// In USB mode the stored host, the port and the timeout are all ignored in favour of the
		// fixed client port.
		if (UsbService.isUsbRunning(context)) {
			cl = new LocalSyncClient(context, "6999");
		} else {
			cl = new LocalSyncClient(context, host, Integer.toString(port), timeout);
		}
		return cl;
	}

	/**
	 * Checks whether the digit appears anywhere in the string, e.g. "12345" has flag 3 but not 6;
	 * a value above 9 is matched as a substring.
	 */
	public final boolean hasSyncFlag(int b) {
		if (syncEnabled == null) {
			return false;
		}
		return syncEnabled.contains(String.valueOf(b));
	}
}
