/*
 * Runs StationStatusService against live stations that have the last station() flag set. One test
 * follows a known station as it goes online and later moves to another port. The other test shows
 * that the UDP receiver recovers after its port was held. Each test destroys the service and stops
 * its stations in a finally block, so a failed wait does not leave them running.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;

import station.Station;

/** StationStatusService: the station is discovered, shown online, and followed to a new address. */
@RunWith(RobolectricTestRunner.class)
public class StationDiscoveryTest {

	@Test
	public void stationIsFoundShownOnlineAndFollowedToItsNewPort() throws Exception {
		// Discovery runs only with a connection, so Wi-Fi is reported up before the service
		// starts.
		wifiUp();
		Station first = station("PC-D", "Delta", true, true);
		final long id = addStation("PC-D", "127.0.0.1", first.getPort(), "Delta", true, "1");
		ServiceController<StationStatusService> sc = Robolectric.buildService(StationStatusService.class, new Intent())
				.create().startCommand(0, 1);
		final StationStatusService service = sc.get();
		Station moved = null;
		try {
			waitFor(() -> service.getStationMap().containsKey("PC-D"));
			// Being seen in the station map is not enough. The stored record must also reach
			// status 1, and the service must report a station online.
			waitFor(() -> new StationRecord(app(), id).status == 1 && service.isAnyStationOnline());
			// the station list shows how many stations discovery found
			AuthList list = TestHost.start(AuthList.class);
			// With the service running, the list shows the discovery header, and its counter
			// matches the one station found.
			assertEquals(View.VISIBLE, list.findViewById(R.id.am_laydiscov).getVisibility());
			assertEquals("1", ((TextView) list.findViewById(R.id.am_noofdisc)).getText().toString());

			first.stop();
			moved = station("PC-D", "Delta", true, true);
			final int port = moved.getPort();
			waitFor(() -> new StationRecord(app(), id).port == port);
			assertEquals("127.0.0.1", new StationRecord(app(), id).host);
		} finally {
			sc.destroy();
			first.stop();
			if (moved != null)
				moved.stop();
		}
	}

	/** A receiver that could not open its port while another socket held it starts again on the next network change. */
	@Test
	public void receiverThatFailedStartsAgainOnTheNextNetworkChange() throws Exception {
		wifiUp();
		// Holds the receiver's UDP port before the service starts, so its first attempt to open
		// the port fails.
		DatagramSocket busy = new DatagramSocket(17660);
		ServiceController<StationStatusService> sc = Robolectric.buildService(StationStatusService.class, new Intent())
				.create().startCommand(0, 1);
		final StationStatusService service = sc.get();
		Station pc = null;
		try {
			waitFor(() -> service.connection != null);
			// Gives the service time to make its attempt while the port is still held.
			Thread.sleep(1000);
			busy.close();
			// Delivers a connectivity change by hand, which should open the receiver again now
			// that the port is free. Joining notifierThread waits until that restart has run.
			service.receiver.onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			service.notifierThread.join();
			pc = station("PC-E", "Echo", true, true);
			// Asks the restarted connection to send now, so the new station is found without
			// waiting for a later round.
			service.connection.triggerSend();
			waitFor(() -> service.getStationMap().containsKey("PC-E"));
		} finally {
			sc.destroy();
			busy.close();
			if (pc != null)
				pc.stop();
		}
	}
}
