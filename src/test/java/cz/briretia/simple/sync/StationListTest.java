/*
 * Drives AuthList on stored records: the row contents, the enable/disable and delete actions, the
 * menu entries, and pairing from a scanned QR code. scan() fakes the barcode scanner by answering
 * the activity-for-result that the QR menu item starts. It then waits for the list's syncTask to
 * finish, so the stored record and the toast can be checked right after it returns.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import station.Station;

/** The station list (AuthList): rows, enable/disable and delete, the menu, pairing by QR code. */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

	/**
	 * Reads the text of the TextView with the given id inside one list row.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsStationsThenDisablesAndDeletesOne() throws Exception {
		long a = addStation("A", "office.lan", 9680, "Office", true, "13");
		long b = addStation("B", "127.0.0.1", 9681, "Home", false, "2");
		AuthList list = TestHost.start(AuthList.class);
		ListView lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Row 0 is station A, the enabled one, and its last-sync field reads "none" because it has
		// never synced.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("office.lan", text(row, R.id.pit_host));
		assertEquals("9680", text(row, R.id.pit_port));
		assertEquals("Office", text(row, R.id.pit_mname));
		assertEquals(list.getString(R.string.none), text(row, R.id.pit_lsync));
		assertEquals(View.GONE, row.findViewById(R.id.pit_disabled).getVisibility());
		row = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.pit_disabled).getVisibility());
		// no discovery service running: the count header stays hidden
		assertEquals(View.GONE, list.findViewById(R.id.am_laydiscov).getVisibility());

		// The action callbacks take an array of selected row ids, so a single id still goes in as
		// an array of one.
		assertTrue(list.onActionItemClicked(new long[] { a }, R.id.scm_enadis));
		assertFalse(new StationRecord(list, a).enabled);
		assertTrue(list.onActionItemClicked(new long[] { b }, R.id.scm_delete));
		// The delete takes effect in the adapter only after pending work on the main thread has
		// run.
		TestHost.idle();
		assertEquals(1, lv.getAdapter().getCount());
		assertNull(only("B"));
	}

	@Test
	public void menuOpensPairingOnlyWithAConnection() {
		AuthList list = TestHost.start(AuthList.class);
		ShadowActivity sa = shadowOf(list);
		sa.clickMenuItem(R.id.tm_menu6);
		// Without a connection, the pairing entry only shows pair_no_conn and starts nothing.
		// After wifiUp() the same entry opens AuthAct.
		assertEquals(list.getString(R.string.pair_no_conn), ShadowToast.getTextOfLatestToast());
		assertNull(sa.getNextStartedActivity());
		wifiUp();
		sa.clickMenuItem(R.id.tm_menu6);
		assertEquals(AuthAct.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
		sa.clickMenuItem(R.id.tm_menu1);
		assertEquals(SyncMainPrefs.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
	}

	private static void scan(final AuthList list, String code) throws Exception {
		ShadowActivity sa = shadowOf(list);
		sa.clickMenuItem(R.id.tm_menuqr);
		Intent scanner = sa.getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		// The scanner's answer carries the code in the "SCAN_RESULT" extra, in the form
		// uid;host:port;host:port and so on.
		sa.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		waitFor(() -> list.syncTask == null);
	}

	@Test
	public void pairsByQrCodeAndRejectsAnUnknownCode() throws Exception {
		// The name contains a semicolon, which the QR path stores as "Beta.Lab".
		Station pc = station("PC-QR", "Beta;Lab", true, false);
		try {
			wifiUp();
			AuthList list = TestHost.start(AuthList.class);
			// the first address is dead, the second answers with the scanned uid
			scan(list, "PC-QR;127.0.0.1:1;127.0.0.1:" + pc.getPort());
			StationRecord r = only("PC-QR");
			assertNotNull(r);
			assertEquals(pc.getPort(), r.port);
			assertEquals("Beta.Lab", r.stationName);
			assertTrue(pc.isPaired(SyncDb.getUid(list)));
			assertEquals(r.rowId, shadowOf(list).getNextStartedActivity().getLongExtra("_id", 0));

			// The address answers, but with another uid than the one scanned, so nothing is stored
			// and no_connection_wifi is shown. A code without a semicolon has fewer than two
			// fields and is refused with " len<2".
			scan(list, "SOMEONE-ELSE;127.0.0.1:" + pc.getPort());
			assertEquals(list.getString(R.string.no_connection_wifi), ShadowToast.getTextOfLatestToast());
			scan(list, "garbage");
			assertEquals(list.getString(R.string.unexpected_error) + " len<2", ShadowToast.getTextOfLatestToast());
			assertEquals(1, stationCount());
		} finally {
			pc.stop();
		}
	}

	@Test
	public void pairsByQrCodeWithAStationThatGivesNoName() throws Exception {
		// An empty station name must still produce a stored record.
		Station pc = station("PC-NONAME", "", true, false);
		try {
			wifiUp();
			scan(TestHost.start(AuthList.class), "PC-NONAME;127.0.0.1:" + pc.getPort());
			assertNotNull(only("PC-NONAME"));
		} finally {
			pc.stop();
		}
	}
}
