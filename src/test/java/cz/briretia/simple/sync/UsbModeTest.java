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

	static String usbTitle(AuthList list) {
		Menu menu = new PopupMenu(list, new View(list)).getMenu();
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.tm_menu7).getTitle().toString();
	}

	/** The next start of UsbService asked for (other services the screens start are passed over). */
	static Intent nextUsbStart() {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (UsbService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		throw new AssertionError("UsbService was not started");
	}

	/** Android lists the service as running while it is. */
	static void listedAsRunning(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), UsbService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				running ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
			System.out.println("T64 " + System.currentTimeMillis());
	}

	@Test
	public void usbModeCarriesPairingAndNotesSyncThroughTheRelay() throws Exception {
		TestHost.preparePhone();
		// the PC end: the station reaches the phone's relay port over the cable
		Station pc = new Station(Station.parse("--port", "0", "--uid", "PC-USB", "--name", "Cable", "--discovery", "off",
				"--usb", String.valueOf(Relay.LINK_PORT))).start();
			System.out.println("T72 " + System.currentTimeMillis());
		ServiceController<UsbService> usb = null;
		try {
			AuthList list = TestHost.start(AuthList.class);
			System.out.println("T75 " + System.currentTimeMillis());
			assertEquals(list.getString(R.string.usb_off), usbTitle(list));
			System.out.println("T76 " + System.currentTimeMillis());
			shadowOf(list).clickMenuItem(R.id.tm_menu7);
			System.out.println("T77 " + System.currentTimeMillis());
			usb = Robolectric.buildService(UsbService.class, nextUsbStart()).create().startCommand(0, 1);
			System.out.println("T78 " + System.currentTimeMillis());
			listedAsRunning(true);
			System.out.println("T79 " + System.currentTimeMillis());
			waitFor(() -> UsbService.isUsbRunning(app()), 10000);
			System.out.println("T80 " + System.currentTimeMillis());
			assertEquals(list.getString(R.string.usb_on), usbTitle(list));
			System.out.println("T81 " + System.currentTimeMillis());

			// pairing: the typed address is not used over USB (nothing listens on port 1)
			final AuthAct act = Robolectric.buildActivity(AuthAct.class).setup().get();
			System.out.println("T84 " + System.currentTimeMillis());
			((EditText) act.findViewById(R.id.au_thost)).setText("127.0.0.1");
			System.out.println("T85 " + System.currentTimeMillis());
			((EditText) act.findViewById(R.id.au_tport)).setText("1");
			System.out.println("T86 " + System.currentTimeMillis());
			act.findViewById(R.id.au_bpair).performClick();
			System.out.println("T87 " + System.currentTimeMillis());
			waitFor(() -> act.pairTask == null, 20000);
			System.out.println("T88 " + System.currentTimeMillis());
			assertTrue(pc.isPaired(SyncDb.getUid(app())));
			System.out.println("T89 " + System.currentTimeMillis());
			assertEquals("Cable", only("PC-USB").stationName);
			System.out.println("T90 " + System.currentTimeMillis());

			android.content.ContentValues cv = new android.content.ContentValues();
			System.out.println("T92 " + System.currentTimeMillis());
			cv.put("text", "phone note");
			System.out.println("T93 " + System.currentTimeMillis());
			app().getContentResolver().insert(NotesProvider.CONTENT_URI, cv);
			System.out.println("T94 " + System.currentTimeMillis());
			Map<String, Object> note = new HashMap<String, Object>();
			System.out.println("T95 " + System.currentTimeMillis());
			note.put("text", "station note");
			System.out.println("T96 " + System.currentTimeMillis());
			note.put("categories", "");
			System.out.println("T97 " + System.currentTimeMillis());
			ItemSyncHandler.of(pc).putItem(1, null, note);
			System.out.println("T98 " + System.currentTimeMillis());
			SyncResult result = new SyncResult();
			System.out.println("T99 " + System.currentTimeMillis());
			new LocalSyncAdapter(app(), false).onPerformSync(null, new Bundle(), LocalSyncAdapter.AUTHORITIES[0], null, result);
			System.out.println("T100 " + System.currentTimeMillis());
			assertFalse(result.toDebugString(), result.hasError());
			System.out.println("T101 " + System.currentTimeMillis());
			assertEquals(2, ItemSyncHandler.of(pc).items(1).size());
			System.out.println("T102 " + System.currentTimeMillis());
			assertEquals(2, app().getContentResolver().query(NotesProvider.CONTENT_URI, null, null, null, null).getCount());
			System.out.println("T103 " + System.currentTimeMillis());

			// unplugged: the power event stops USB mode
			app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
			System.out.println("T106 " + System.currentTimeMillis());
			TestHost.idle();
			System.out.println("T107 " + System.currentTimeMillis());
			assertEquals(UsbService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
			System.out.println("T108 " + System.currentTimeMillis());
			usb.destroy();
			System.out.println("T109 " + System.currentTimeMillis());
			usb = null;
			System.out.println("T110 " + System.currentTimeMillis());
			listedAsRunning(false);
			System.out.println("T111 " + System.currentTimeMillis());
			assertFalse(UsbService.isUsbRunning(app()));
			System.out.println("T112 " + System.currentTimeMillis());
			assertEquals(list.getString(R.string.usb_off), usbTitle(list));
			System.out.println("T113 " + System.currentTimeMillis());
			// plugged in again: it starts
			app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
			System.out.println("T115 " + System.currentTimeMillis());
			TestHost.idle();
			System.out.println("T116 " + System.currentTimeMillis());
			nextUsbStart();
			System.out.println("T117 " + System.currentTimeMillis());
		} finally {
			if (usb != null)
				usb.destroy();
			System.out.println("T120 " + System.currentTimeMillis());
			pc.stop();
			System.out.println("T121 " + System.currentTimeMillis());
		}
	}
}
