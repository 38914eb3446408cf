/*
 * Exercises pairing through the host and port form of AuthAct against live Station instances,
 * checking what ends up in the stored station records and which toast or next screen follows. Each
 * test starts its stations through start(), and stopStations() stops them after the test. pair()
 * drives one pairing to its end, so every assertion after it sees the finished result. The last
 * two tests reach into the running PairingTask and the PairTest screen directly.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cz.briretia.simple.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.Station;

/** Pairing by host and port (AuthAct), re-pairing, refusals, and the connection test (PairTest). */
@RunWith(RobolectricTestRunner.class)
public class PairingJobsTest {

	/**
	 * Holds every station started through start(), so that stopStations() can stop each of them
	 * after the test.
	 */
	private final List<Station> stations = new ArrayList<Station>();

	@After
	public void stopStations() {
		for (Station s : stations)
			s.stop();
	}

	/**
	 * Wraps station() with the last flag set to false and records the result for stopStations().
	 */
	private Station start(String uid, String name, boolean accept) throws Exception {
		Station s = station(uid, name, accept, false);
		stations.add(s);
		return s;
	}

	/**
	 * A null intent opens the form for a new pairing, while an intent carrying "stationid"
	 * re-pairs an existing record. The method returns only once pairTask is null again, so the
	 * stored record and the toasts are final when the caller checks them.
	 */
	private static AuthAct pair(Intent intent, String host, String port) throws Exception {
		final AuthAct act = Robolectric.buildActivity(AuthAct.class, intent).setup().get();
		((EditText) act.findViewById(R.id.au_thost)).setText(host);
		((EditText) act.findViewById(R.id.au_tport)).setText(port);
		act.findViewById(R.id.au_bpair).performClick();
		// Polls the field rather than the task, because the screen clears pairTask only after it
		// has handled the result.
		waitFor(() -> act.pairTask == null);
		return act;
	}

	@Test
	public void pairsByHostAndPortThenRepairUpdatesTheAddress() throws Exception {
		Station pc = start("PC-ALPHA", "Alpha", true);
		AuthAct act = pair(null, "127.0.0.1", String.valueOf(pc.getPort()));

		StationRecord r = only("PC-ALPHA");
		assertEquals("127.0.0.1", r.host);
		assertEquals(pc.getPort(), r.port);
		assertEquals("Alpha", r.stationName);
		assertTrue(r.enabled);
		// Only the prefix is checked, so a fresh pairing has to enable at least the items coded 1
		// to 5 in that order.
		assertTrue(r.syncEnabled.startsWith("12345"));
		assertTrue(pc.isPaired(SyncDb.getUid(act)));
		// A successful new pairing opens the station's settings with its row id under "_id".
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(SyncConfigTabbed.class.getName(), next.getComponent().getClassName());
		assertEquals(r.rowId, next.getLongExtra("_id", 0));

		// re-pair from the station settings: the form is prefilled, the new address is stored
		Intent again = new Intent().putExtra("stationid", r.rowId);
		AuthAct act2 = Robolectric.buildActivity(AuthAct.class, again).setup().get();
		// Built once without pairing, only to show that the port field comes prefilled from the
		// stored record.
		assertEquals(String.valueOf(pc.getPort()), ((EditText) act2.findViewById(R.id.au_tport)).getText().toString());
		act2 = pair(again, "localhost", String.valueOf(pc.getPort()));
		assertEquals("localhost", only("PC-ALPHA").host);
		// A re-pair finishes the form instead of opening the settings, and it replaces the address
		// in place, so the count stays 1.
		assertTrue(act2.isFinishing());
		assertEquals(1, stationCount());
	}

	@Test
	public void refusedPairingAndWrongPortShowTheirMessageAndStoreNothing() throws Exception {
		// Passing false for accept makes this station refuse the request, which should produce
		// operation_error and store no record.
		Station pc = start("PC-NO", "Refuser", false);
		AuthAct act = pair(null, "127.0.0.1", String.valueOf(pc.getPort()));
		assertEquals(act.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stationCount());

		// Without this reset, the latest toast would still be the one from the first attempt, and
		// the second assertion would pass whatever happened.
		ShadowToast.reset();
		act = pair(null, "127.0.0.1", "1");
		assertEquals(act.getString(R.string.operation_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, stationCount());
	}

	@Test
	public void pairingAnAlreadyPairedStationAtANewAddressUpdatesIt() throws Exception {
		Station pc = start("PC-MOVED", "Moved", true);
		// The record stores port 1, so it no longer matches the station's real port. Pairing again
		// without "stationid" has to find the record by uid and move it to the new port rather
		// than add a second one.
		long id = addStation("PC-MOVED", "127.0.0.1", 1, "Moved", true, "1");
		AuthAct act = pair(null, "127.0.0.1", String.valueOf(pc.getPort()));
		assertEquals(pc.getPort(), new StationRecord(act, id).port);
		assertEquals(act.getString(R.string.operation_aborted) + ": " + act.getString(R.string.already_paired_updated),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, stationCount());
	}

	@Test
	public void repairingGoesOnWhileTheScreenIsRecreated() throws Exception {
		Station pc = start("PC-ROT", "Rotated", true);
		// The station already knows this phone, and the record points at its current port, so this
		// is a re-pair that can succeed.
		pc.addPairedPhone(SyncDb.getUid(app()));
		long id = addStation("PC-ROT", "127.0.0.1", pc.getPort(), "Rotated", true, "1");
		AuthAct act = Robolectric.buildActivity(AuthAct.class, new Intent().putExtra("stationid", id)).setup().get();
		act.findViewById(R.id.au_bpair).performClick();
		PairingTask task = act.pairTask;
		// Runs the main looper until the task has posted a progress message, so the detach below
		// happens while the task is still running.
		while (task.message == null)
			shadowOf(Looper.getMainLooper()).idle();
		task.setActivity(null); // as onPause does on a rotation
		// get() blocks on the task itself for up to 60 seconds. Its result shows the work finished
		// without any activity attached.
		assertEquals(0, task.get(60, TimeUnit.SECONDS).id);
	}

	@Test
	public void connectionTestPairsWithoutStoringAStation() throws Exception {
		Station pc = start("PC-TEST", "Tester", true);
		final PairTest test = Robolectric.buildActivity(PairTest.class).setup().get();
		((EditText) test.findViewById(R.id.au_thost)).setText("127.0.0.1");
		((EditText) test.findViewById(R.id.au_tport)).setText(String.valueOf(pc.getPort()));
		test.findViewById(R.id.au_bpair).performClick();
		// committed by the task itself, before the screen hears of the result
		test.pairTask.get(60, TimeUnit.SECONDS);
		assertTrue(pc.isPaired(SyncDb.getUid(test)));
		waitFor(() -> test.pairTask == null);
		// A successful connection test shows no toast and leaves the station table empty.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, stationCount());
	}
}
