/*
 * Main screen that lists paired stations from SyncDb. A header shows how many stations
 * StationStatusService currently knows about. An action mode deletes or enables/disables a
 * station, and an options menu covers pairing, QR-code pairing, switching the USB service and
 * per-folder sync requests. The order of lifecycle calls matters: onStart registers the station
 * and USB receivers, starts the status service and refreshes the header, while onStop asks that
 * service to stop and unregisters both receivers. A QrSyncTask started from a scanned code is
 * retained across configuration changes and reattached in onCreate.
 */
package cz.briretia.simple.sync;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.dialogs.AboutAct;
import cz.briretia.don.DonationPrompt;
import cz.briretia.simple.R;
import cz.briretia.simple.util.Eula;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.simple.calendar.CalView;
import cz.briretia.simple.sync.account.AccountSetup;

import java.lang.reflect.Field;

/**
 * Seznam sparovanych stanic.
 */
@SuppressWarnings("deprecation")
public class AuthList extends CompatListActivity implements DialogInterface.OnCancelListener {

	/** Definice sloupcu tabulky pro query */
	static private final String[] projection = new String[] { "_id", "host", "port", "mname", "lsync",
			"enabled", "status" };

	/**
	 * Running QR pairing task; null when none was started or after the user cancelled it through
	 * the dialog.
	 */
	QrSyncTask syncTask = null;
	Cursor cursor;
	public ProgressDialog progressDialog;
	StationCellBinder viewBinder;
	/**
	 * Both receivers are created once in onCreate, but they are registered only between onStart
	 * and onStop.
	 */
	BroadcastReceiver usbReceiver = null;
	BroadcastReceiver stationReceiver = null;
	View discoveryLayout;
	TextView discoveryCountView;
	View separatorView;
	/**
	 * Read and reset by onPrepareOptionsMenu. While true, the USB item shows the "off" title even
	 * if UsbService runs, and the reset limits this to one menu preparation.
	 */
	boolean ignoreUsbState = false;
	/** Set by UsbStateReceiver when the USB service reports that it started. */
	boolean usbConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		// The result decides at the end of onCreate whether the local account is ensured.
		boolean eulaAccepted = Eula.showEulaIfNeeded(this);
		setContentView(R.layout.authmain);
		setupListView();
		setTitle(getString(R.string.simple_sync_list));
		discoveryLayout = findViewById(R.id.am_laydiscov);
		// The discovery header and its separator start hidden; ensureListView shows them once
		// stations have been discovered.
		discoveryLayout.setVisibility(View.GONE);
		discoveryCountView = (TextView) findViewById(R.id.am_noofdisc);
		separatorView = findViewById(R.id.am_separator);
		separatorView.setVisibility(View.GONE);
		// pres reflexi vypnout priznak hardwarove klavesy MENU, aby se menu zobrazovalo v action baru
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// The private static field is looked up by name. If the platform lacks it or access is
			// refused, the exception is swallowed and the menu follows what the device reports.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		// Reattaches a QR task handed over by the previous instance and shows its dialog again
		// with the task's last message.
		syncTask = (QrSyncTask) getLastCustomNonConfigurationInstance();
		// v pripade opetovne instanciace aktivity se znovu pripoji bezici task
		if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
			syncTask.setContext(this);
			showConnectingDialog();
			if (syncTask.lastMessage != null)
				progressDialog.setMessage(syncTask.lastMessage);
		}
		// View binder pro SimpleCursor adapter
		viewBinder = new StationCellBinder(this);
		// Nastavit list ...
		cursor = SyncDb.queryStations(this, projection, null, null);
		// SimpleCursorAdapter binds in array order. The host and port views therefore get their
		// own value first and then the status column, and StationCellBinder decides how each pair
		// is shown.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				R.layout.paireditem,
				cursor,
				new String[] { "host", "port", "mname", "lsync", "enabled", "status", "status" },
				new int[] { R.id.pit_host, R.id.pit_port, R.id.pit_mname, R.id.pit_lsync,
						R.id.pit_disabled, R.id.pit_host, R.id.pit_port });
		// The managed cursor is requeried and closed together with the activity lifecycle, so it
		// is never closed explicitly in this class.
		startManagingCursor(cursor);
		adapter.setViewBinder(viewBinder);
		setListAdapter(adapter);
		// Registers synccontextmenu for the selection mode; its items arrive in
		// onActionItemClicked and onPrepareActionMenu.
		enableActionMode(false, R.menu.synccontextmenu);
		if (eulaAccepted)
			AccountSetup.ensureLocalAccount(this);
		usbReceiver = new UsbStateReceiver(this);
		stationReceiver = new RefreshReceiver(this);
	}

	protected final void ensureListView() {
		// Without a network the header is hidden whatever stations were discovered. It is also
		// hidden when there is no service instance or its station map is empty.
		if (SyncUtils.isNetworkAvailable(this) == false) {
			discoveryLayout.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			return;
		}
		StationStatusService sss = StationStatusService.getInstance();
		if (sss == null || sss.getStationMap().size() <= 0) {
			discoveryLayout.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			return;
		}
		separatorView.setVisibility(View.VISIBLE);
		discoveryLayout.setVisibility(View.VISIBLE);
		// Example: a station map with three entries shows "3" in the count view.
		discoveryCountView.setText(String.valueOf(sss.getStationMap().size()));
		return;
	}

	/** Reloads the station rows and the discovery header after a station status broadcast. */
	final void refreshList() {
		cursor.requery();
		ensureListView();
	}

	final Toast showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}

	/**
	 * Callback pro akce kontextoveho menu.
	 */
	@Override
	protected final boolean onActionItemClicked(long[] selectedIds, int action) {
		// Only the first selected id is acted on, even when several rows are selected.
		if (selectedIds.length == 0)
			return false;
		if (action == R.id.scm_delete) {
			SyncDb.deleteStation(this, selectedIds[0]);
			return true;
		} else if (action == R.id.scm_enadis) {
			// StationRecord loads the row by id, and the enabled flag is written back inverted as
			// 0 or 1. A negative rowId skips the update but still reports the action as handled.
			StationRecord r = new StationRecord(this, selectedIds[0]);
			if (r.rowId >= 0) {
				ContentValues cv = new ContentValues();
				cv.put("enabled", r.enabled ? 0 : 1);
				SyncDb.updateStation(this, cv, null, null, selectedIds[0]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Vraci true kdyz se povede vyhledat pozadovana data a false kdyz ne (v tom pripade se nemusi
	 * zobrazit zadne menu). false === menu nezobrazovat
	 */
	@Override
	protected final boolean onPrepareActionMenu(Menu menu, long[] selectedIds) {
		if (selectedIds.length == 0)
			return false;
		long _id = selectedIds[0];
		// budou se menit ikonka a text podle toho, zda je stanice povolena nebo ne
		StationRecord r = new StationRecord(this, _id);
		if (r.rowId > 0) {
			MenuItem mi = menu.findItem(R.id.scm_enadis);
			TypedValue tv = new TypedValue();
			if (r.enabled) {
				getTheme().resolveAttribute(R.attr.menuRatingBadIcon, tv, true);
				mi.setIcon(tv.resourceId);
				mi.setTitle(R.string.disable);
			} else {
				getTheme().resolveAttribute(R.attr.menuRatingGoodIcon, tv, true);
				mi.setIcon(tv.resourceId);
				mi.setTitle(R.string.enable);
			}
		} else
			return false;
		return true;
	}

	/** Klik na polozku otevre nastaveni stanice. */
	@Override
	protected final void onListItemClick(int position, long id) {
		// The list row id is the station's _id column, passed to SyncConfigTabbed as the "_id"
		// extra.
		Intent intent = new Intent(this, SyncConfigTabbed.class);
		intent.putExtra("_id", id);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.syncmenu, menu);
		// neni-li dostupna synchronizace kalendare, zakazat polozku
		if (CalendarSyncFactory.getCalendarAdapter(this) == null)
			menu.findItem(R.id.tm_menu2).setEnabled(false);
		return true;
	}

	/**
	 * Spusti synchronizaci zadane autority a zobrazi stav.
	 */
	private void startSyncWithProvider(String authority) {
		// A problem message replaces the "started" message, but the sync is requested either way.
		String pr = SyncUtils.getSyncProblem(this);
		if (pr != null)
			showToast(pr);
		else {
			StationStatusService sss = StationStatusService.getInstance();
			if (sss != null && sss.isAnyStationOnline())
				showToast(getString(R.string.sync_started));
			else
				showToast(getString(R.string.sync_started_no_station));
		}
		SyncUtils.requestSyncAuthority(this, authority);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.tm_menu1: {
				startActivity(new Intent(this, SyncMainPrefs.class));
			}
				break;
			case R.id.tm_menu2: {
				startActivity(new Intent(this, CalView.class));
			}
				break;
			case R.id.tm_menu3: {
				startActivity(new Intent(this, AboutAct.class));
			}
				break;
			case R.id.tm_menu6: {
				// Pairing needs Wi-Fi or USB connectivity, checked before the form opens.
				if (SyncUtils.isWifiOrUsbAvailable(this) == false) {
					showToast(getString(R.string.pair_no_conn));
				} else {
					startActivity(new Intent(this, AuthAct.class));
				}
			}
				break;
			case R.id.tm_menu7: {
				if (UsbService.isServiceRunning(this)) {
					// vypnuti USB sluzby
					stopService(new Intent(this, UsbService.class));
				} else {
					// zapnuti USB sluzby
					startService(new Intent(this, UsbService.class));
				}
			}
				break;
			case R.id.tm_menuqr: {
				if (SyncUtils.isWifiOrUsbAvailable(this) == false) {
					showToast(getString(R.string.qr_code_scan_no_conn));
				} else {
					try {
						// skenovani QR kodu
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
						startActivityForResult(intent, 0);
					} catch (ActivityNotFoundException anfe) {
						showToast(getString(R.string.barcodescannerreq));
					} catch (Exception ex) {
						Log.e("LocalSync", "unexpected error ", ex);
						showToast(getString(R.string.barcodescannerreq));
					}

				}
			}
				break;
			case R.id.tm_sub1: {
				// synchronizovat vse
				String pr = SyncUtils.getSyncProblem(this);
				if (pr != null)
					showToast(pr);
				else {
					StationStatusService sss = StationStatusService.getInstance();
					if (sss != null && sss.isAnyStationOnline())
						showToast(getString(R.string.sync_started));
					else
						showToast(getString(R.string.sync_started_no_station));
				}
				// As with the single-folder items, sync is requested even after a problem was
				// shown.
				SyncUtils.requestSyncAll(this, true);
			}
				break;
			case R.id.tm_subcon:
				// Each folder item requests sync for one content authority; onPrepareOptionsMenu
				// decides which of these items are visible.
				startSyncWithProvider("com.android.contacts");
				break;
			case R.id.tm_subnot:
				startSyncWithProvider("cz.briretia.simple.providers.notesprovider");
				break;
			case R.id.tm_subtas:
				startSyncWithProvider("cz.briretia.simple.providers.tasksprovider");
				break;
			case R.id.tm_subcal:
				startSyncWithProvider("cz.briretia.simple.providers.deadprovider3");
				break;
			case R.id.tm_subcat:
				startSyncWithProvider("cz.briretia.simple.providers.categoriesprovider");
				break;
			case R.id.tm_subfil:
				startSyncWithProvider("cz.briretia.simple.providers.deadprovider2");
				break;
		}
		// Every selection is reported as handled, including ids not matched above.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the menu on every resume reruns onPrepareOptionsMenu, so the folder items and
		// the USB title pick up changes made in other screens.
		invalidateOptionsMenu();
		DonationPrompt.show(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only request 0, the QR scan, is handled; a cancelled scan starts nothing.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				showConnectingDialog();
				// The dialog is shown before the task starts, so cancelling it can stop the task
				// through onCancel.
				syncTask = (QrSyncTask) new QrSyncTask(this).execute(contents);
			}
		}
	}

	private void showConnectingDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}

	/**
	 * Listener pro zruseni probihajiciho parovani pres QR kod. Pouzito pri zobrazeni progress
	 * dialogu.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// ukoncit task, pokud bezi a zobrazit zpravu
		if (syncTask != null) {
			// Cancels with interruption and detaches the task from this activity before dropping
			// the reference.
			syncTask.cancel(true);
			syncTask.setContext(null);
			syncTask = null;
		}
		showToast(getString(R.string.operation_aborted));
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (syncTask != null)
			return syncTask;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pripojit prijimac stavu stanic a spustit jejich monitorovani
		IntentFilter intentFilter = new IntentFilter("BROADCASTSTATIONACTION");
		registerReceiver(stationReceiver, intentFilter);
		startService(new Intent(this, StationStatusService.class));
		// detekovat service UsbService
		IntentFilter usbFilter = new IntentFilter();
		usbFilter.addAction(UsbService.createdAction);
		usbFilter.addAction(UsbService.stoppedAction);
		registerReceiver(usbReceiver, usbFilter);
		// The header is refreshed right away instead of waiting for the next broadcast.
		ensureListView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// zastavit sluzbu sledovani stanic
		Intent intent = new Intent(this, StationStatusService.class);
		intent.putExtra("STOPSERVICE", true);
		startService(intent);
		// These unregister calls balance the registrations made in onStart.
		unregisterReceiver(usbReceiver);
		unregisterReceiver(stationReceiver);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item tm_menu5 is enabled only when accounts exist and at least one station is listed.
		menu.findItem(R.id.tm_menu5).setEnabled(
				SyncUtils.hasAccounts(this) && this.getListAdapter().getCount() > 0);
		// titulek polozky USB
		if (UsbService.isServiceRunning(this) && !ignoreUsbState) {
			menu.findItem(R.id.tm_menu7).setTitle(R.string.usb_on);
		} else {
			menu.findItem(R.id.tm_menu7).setTitle(R.string.usb_off);
		}
		// zjistit synchronizovane slozky povolenych stanic - kazda slozka je jedna cifra:
		// 1 = poznamky, 2 = kategorie, 3 = ukoly, 4 = kontakty, 5 = soubory, 6 = kalendare
		String vals = "";
		Cursor c = null;
		try {
			c = SyncDb.queryStations(this, StationRecord.COLUMNS,
					"enabled is not null and enabled = 1 and syncena is not null and syncena<>\"\"", null);
			// Column 8 of StationRecord.COLUMNS is read as the syncena digit string. Example:
			// enabled stations with "134" and "36" give vals "1346".
			while (c.moveToNext()) {
				String cnts = c.getString(8);
				for (char ch : cnts.toCharArray()) {
					// pridat jen cifry, ktere jeste nejsou ve vysledku
					if (!vals.contains(String.valueOf(ch)))
						vals = vals + ch;
				}
				// stanice se vsemi sesti slozkami - dal neni treba hledat
				if (cnts.length() == 6)
					break;
			}
		} finally {
			if (c != null)
				c.close();
		}
		// provest zobrazeni podle vybranych slozek
		MenuItem mit = menu.findItem(R.id.tm_subtas);
		// The digits map to the items as 3 tasks, 6 calendar, 4 contacts, 1 notes, 5 files and 2
		// categories, matching the authorities that onOptionsItemSelected requests.
		if (vals.contains("3"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		mit = menu.findItem(R.id.tm_subcal);
		if (vals.contains("6"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		mit = menu.findItem(R.id.tm_subcon);
		if (vals.contains("4"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		mit = menu.findItem(R.id.tm_subnot);
		if (vals.contains("1"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		mit = menu.findItem(R.id.tm_subfil);
		if (vals.contains("5"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		mit = menu.findItem(R.id.tm_subcat);
		if (vals.contains("2"))
			mit.setVisible(true);
		else
			mit.setVisible(false);
		// synchronizace vseho se nabizi jen pri vice nez jedne slozce
		mit = menu.findItem(R.id.tm_sub1);
		// Example: "1346" holds four folders, so "sync all" is shown; one folder or none hides it.
		if (vals.length() <= 1)
			mit.setVisible(false);
		else
			mit.setVisible(true);
		ignoreUsbState = false;
		return true;
	}
}
