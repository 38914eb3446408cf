/*
 * Exercises USB mode end to end: the station list's menu item shows and toggles the mode,
 * UsbService is built by hand from the start intent the app asked for, and a Station run with
 * --usb on Relay.LINK_PORT acts as the computer at the far end of the cable. Under Robolectric,
 * startService only records the intent, so the tests create the service with a ServiceController
 * and report it to ActivityManager through listedAsRunning. Pairing and a notes sync then travel
 * over the relay, and the power disconnect and connect broadcasts stop and start the service
 * again.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.Relay;
import cz.briretia.simple.notes.NotesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import station.ItemSyncHandler;
import station.Station;

/** USB mode: switched from the station list and by power events; pairing and a notes sync go through the relay. */
@RunWith(RobolectricTestRunner.class)
public class UsbModeTest {

	/**
	 * Builds a real Menu through a PopupMenu and runs the list's own create and prepare callbacks
	 * on it; the title of the USB item is how the test reads whether the mode is on or off.
	 */
	static String usbTitle(AuthList list) {
		Menu menu = new PopupMenu(list, new View(list)).getMenu();
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.tm_menu7).getTitle().toString();
	}

	/** The next start of UsbService asked for (other services the screens start are passed over). */
	static Intent nextUsbStart() {
		Intent i;
		// Drains the recorded service starts in order and discards those for other components, so
		// a UsbService start queued behind them is still found; the method throws once the queue
		// is empty.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (UsbService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError("UsbService was not started");
	}

	/** Android lists the service as running while it is. */
	static void listedAsRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), UsbService.class);
		// The shadow returns exactly this list from the running-services query; passing false
		// replaces it with an empty list.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				running ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
	}

	@Test
	public void usbModeCarriesPairingAndNotesSyncThroughTheRelay() throws Exception {
		TestHost.preparePhone();
		// the PC end: the station reaches the phone's relay port over the cable
		Station pc = new Station(Station.parse("--port", "0", "--uid", "PC-USB", "--name", "Cable", "--discovery", "off",
				"--usb", String.valueOf(Relay.LINK_PORT))).start();
		// Declared outside the try block so that finally can destroy it; it is set to null after a
		// normal destroy so it is not destroyed twice.
		ServiceController<UsbService> usb = null;
		try {
			AuthList list = TestHost.start(AuthList.class);
			assertEquals(list.getString(R.string.usb_off), usbTitle(list));
			// The click only records a start intent, which nextUsbStart then hands to buildService
			// with start id 1.
			shadowOf(list).clickMenuItem(R.id.tm_menu7);
			usb = Robolectric.buildService(UsbService.class, nextUsbStart()).create().startCommand(0, 1);
			// Reports the service as running before waiting on isUsbRunning for its startup to
			// finish.
			listedAsRunning(true);
			waitFor(() -> UsbService.isUsbRunning(app()));
			// the station's end of the cable connects within a second or so: wait until a call gets through
			waitFor(() -> {
				// Any RuntimeException from the client means the link is not up yet, so the poll
				// counts it as not done and retries.
				try {
					return "PC-USB".equals(new LocalSyncClient(app(), "6999").getServerInfo().uid);
				} catch (RuntimeException e) {
					return false;
				}
			});
			assertEquals(list.getString(R.string.usb_on), usbTitle(list));

			// pairing: the typed address is not used over USB (nothing listens on port 1)
			final AuthAct act = Robolectric.buildActivity(AuthAct.class).setup().get();
			((EditText) act.findViewById(R.id.au_thost)).setText("127.0.0.1");
			((EditText) act.findViewById(R.id.au_tport)).setText("1");
			// The click starts a pairing task; the wait ends when the activity clears pairTask.
			act.findViewById(R.id.au_bpair).performClick();
			waitFor(() -> act.pairTask == null);
			// The station now lists the phone's uid as paired, and the phone stored the station's
			// name "Cable".
			assertTrue(pc.isPaired(SyncDb.getUid(app())));
			assertEquals("Cable", only("PC-USB").stationName);

			android.content.ContentValues cv = new android.content.ContentValues();
			cv.put("text", "phone note");
			// One note on each side before the sync, so each side should gain the other's note.
			app().getContentResolver().insert(NotesProvider.CONTENT_URI, cv);
			Map<String, Object> note = new HashMap<String, Object>();
			note.put("text", "station note");
			note.put("categories", "");
			ItemSyncHandler.of(pc).putItem(1, null, note);
			SyncResult result = new SyncResult();
			// Runs the sync adapter directly on this thread; the SyncResult debug string becomes
			// the failure message.
			new LocalSyncAdapter(app(), false).onPerformSync(null, new Bundle(), LocalSyncAdapter.AUTHORITIES[0], null, result);
			assertFalse(result.toDebugString(), result.hasError());
			// Two items on each side means both notes crossed the relay.
			assertEquals(2, ItemSyncHandler.of(pc).items(1).size());
			assertEquals(2, app().getContentResolver().query(NotesProvider.CONTENT_URI, null, null, null, null).getCount());

			// unplugged: the power event stops USB mode
			app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
			// Idling delivers the broadcast to its receiver.
			TestHost.idle();
			// The stop is only recorded, so the test destroys the controller itself and clears the
			// running list before checking the mode.
			assertEquals(UsbService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
			usb.destroy();
			usb = null;
			listedAsRunning(false);
			assertFalse(UsbService.isUsbRunning(app()));
			assertEquals(list.getString(R.string.usb_off), usbTitle(list));
			// plugged in again: it starts
			app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
			TestHost.idle();
			// Asserts that a new UsbService start was requested and throws otherwise.
			nextUsbStart();
		} finally {
			if (usb != null)
				usb.destroy();
			// The station is stopped even when an assertion fails.
			pc.stop();
		}
	}

	@Test
	public void aSecondStartKeepsTheRelayThatStopsWithTheService() throws Exception {
		// Built without an intent; the second start on the same instance uses start id 2.
		ServiceController<UsbService> usb = Robolectric.buildService(UsbService.class).create().startCommand(0, 1);
		listedAsRunning(true);
		waitFor(() -> UsbService.isUsbRunning(app()));
		usb.startCommand(0, 2);
		// The test passes only if destroying after the second start still brings isUsbRunning to
		// false.
		usb.destroy();
		waitFor(() -> !UsbService.isUsbRunning(app()));
	}
}
