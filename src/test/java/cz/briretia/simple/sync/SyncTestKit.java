/*
 * Helpers for the sync tests, all working against the Robolectric application. They provide a
 * connected Wi-Fi network on the shadow ConnectivityManager, local Station instances, a polling
 * wait that drains the main looper, and direct writes and reads of the station table through
 * SyncDb. Rows added with addStation can be read back with only and stationCount.
 */
package cz.briretia.simple.sync;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import station.Station;

/** What the sync tests share: Wi-Fi up, stand-in stations on loopback, waiting for background work. */
final class SyncTestKit {

	/**
	 * Static helpers only, so there are no instances.
	 */
	private SyncTestKit() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static void wifiUp() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registers connected Wi-Fi with the shadow so that app code querying the connectivity
		// service sees that network up; the type and state given to newInstance agree with the
		// slot it is stored under.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A stand-in station on a free loopback port; discovery only when asked. */
	static Station station(String uid, String name, boolean accept, boolean discovery) throws Exception {
		// Port 0 lets the system choose the port; start() returns the running station, which the
		// caller later stops, as UsbModeTest does in its finally block.
		return new Station(Station.parse("--port", "0", "--uid", uid, "--name", name, "--pairing",
				accept ? "accept" : "refuse", "--discovery", discovery ? "on" : "off")).start();
	}

	/**
	 * Runs the main looper until the condition holds (background tasks post their results there);
	 * the limit is generous, for slow machines.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// Deadline of 120000 ms, two minutes from now.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			// Idling before the first check delivers results already posted, so a condition that
			// already holds returns without any sleep.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			// The deadline is checked only after the condition, so a condition that turns true on
			// the last pass still returns normally.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			// The short sleep lets background threads progress between looper runs.
			Thread.sleep(50);
		}
	}

	/**
	 * Writes a station row directly, with enabled stored as 1 or 0 and syncena as given, and
	 * returns SyncDb.insertStation's result.
	 */
	static long addStation(String uid, String host, int port, String name, boolean enabled, String syncena) {
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("host", host);
		cv.put("port", port);
		cv.put("mname", name);
		cv.put("enabled", enabled ? 1 : 0);
		cv.put("syncena", syncena);
		return SyncDb.insertStation(app(), cv);
	}

	static StationRecord only(String uid) {
		// Returns the first row matching the uid, or null when none matches; finally closes the
		// cursor on every path, the null return included.
		Cursor c = SyncDb.queryStations(app(), StationRecord.COLUMNS, "uid=?", new String[] { uid });
		try {
			if (!c.moveToFirst())
				return null;
			StationRecord r = new StationRecord();
			r.readFrom(c);
			return r;
		} finally {
			c.close();
		}
	}

	static int stationCount() {
		// Only _id is projected because just the row count is needed.
		Cursor c = SyncDb.queryStations(app(), new String[] { "_id" }, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
