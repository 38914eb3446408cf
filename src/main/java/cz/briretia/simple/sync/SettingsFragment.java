/*
 * Shows and edits the settings of one sync station, identified by the "_id" fragment argument.
 * onActivityCreated binds the check boxes and radio buttons, then populateViews loads the station
 * row and fills them. onResume refills only the host:port text, so unsaved edits in the boxes
 * survive a pause while address changes still appear. The options menu either opens pairing, which
 * needs Wi-Fi or USB, or saves the boxes back into the row and closes the activity.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cz.briretia.simple.R;

public class SettingsFragment extends Fragment {
	CheckBox enabledBox;

	TextView hostPortText;

	RadioButton deviceRadio;

	RadioButton pcRadio;

	CheckBox notesBox;

	CheckBox tasksBox;

	CheckBox categoriesBox;
	
	CheckBox filesBox;
	
	CheckBox contactsBox;
	
	CheckBox calendarBox;
	
	long stationId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.syncconfig, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// getLong returns 0 when the "_id" argument is absent.
		stationId = getArguments().getLong("_id");

		enabledBox = (CheckBox) getView().findViewById(R.id.sc_chenabled);
		deviceRadio = (RadioButton) getView().findViewById(R.id.sc_rdevice);
		pcRadio = (RadioButton) getView().findViewById(R.id.sc_rpc);

		hostPortText = (TextView) getView().findViewById(R.id.sc_hostport);

		notesBox = (CheckBox) getView().findViewById(R.id.sc_chnotes);
		tasksBox = (CheckBox) getView().findViewById(R.id.sc_chtasks);
		categoriesBox = (CheckBox) getView().findViewById(R.id.sc_chcategs);
		filesBox = (CheckBox) getView().findViewById(R.id.sc_chfiles);
		contactsBox = (CheckBox) getView().findViewById(R.id.sc_chcontacts);
		calendarBox = (CheckBox) getView().findViewById(R.id.sc_chcalendar);
		populateViews(false);
	}

	/**
	 * onResume is true when called from onResume: the row is re-read, but only hostPortText is
	 * updated.
	 */
	private void populateViews(boolean onResume) {

		StationRecord r = new StationRecord();
		Cursor c = null;
		try {
			c = SyncDb.queryStation(getActivity(), StationRecord.COLUMNS, null,
					null, stationId);
			if (c.moveToFirst()) {
				r.readFrom(c);
			} else {
				// A deleted station closes the hosting activity.
				getActivity().finish();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (!onResume) {
			enabledBox.setChecked(r.enabled);
			deviceRadio.setChecked(false);
			pcRadio.setChecked(false);
			// conflictWin 0 selects the device radio and any other value selects the PC radio;
			// saving writes 0 or 1 back into conflwin.
			if (r.conflictWin == 0) {
				deviceRadio.setChecked(true);
			} else {
				pcRadio.setChecked(true);
			}
			notesBox.setChecked(r.hasSyncFlag(1));
			tasksBox.setChecked(r.hasSyncFlag(3));
			
			// Without a calendar sync implementation the calendar box is disabled and unchecked,
			// so saving never adds 6 for it.
			if (CalendarSyncFactory.getCalendarAdapter(getActivity()) == null) {
				calendarBox.setEnabled(false);
				calendarBox.setChecked(false);
			}
			else {
				calendarBox.setChecked(r.hasSyncFlag(6));
			}
			
			filesBox.setChecked(r.hasSyncFlag(5));
			categoriesBox.setChecked(r
					.hasSyncFlag(2));
			contactsBox.setChecked(r
					.hasSyncFlag(4));
		}

		hostPortText.setText(r.host + ":" + r.port);
	}

	@Override
	public void onResume() {
		super.onResume();

		populateViews(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.syncconfigmenu, menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is not called and the pair/save menu never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.sc_menupair:

			if (!SyncUtils.isWifiOrUsbAvailable(getActivity())) {
				String msg = getString(R.string.pair_no_conn);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(getActivity(), AuthAct.class);
				intent.putExtra("stationid", stationId);
				startActivity(intent);
			}

			return true;

		case R.id.sc_menusave:
			// Builds syncena from one digit per checked type, using the same codes that
			// populateViews passes to hasSyncFlag; for example, notes, calendar and categories
			// give "162".
			String sync = "";

			if (notesBox.isChecked()) {
				sync += "1";
			}

			if (tasksBox.isChecked()) {
				sync += "3";
			}

			if (calendarBox.isChecked()) {
				sync += "6";
			}

			if (filesBox.isChecked()) {
				sync += "5";
			}

			if (categoriesBox.isChecked()) {
				sync += "2";
			}
			
			if (contactsBox.isChecked()) {
				sync += "4";
			}
			
			ContentValues cv = new ContentValues();
			// pcRadio checked stores 1, otherwise 0; enabled is stored as 1 or 0 in the same way.
			cv.put("conflwin", pcRadio.isChecked() ? 1 : 0);
			cv.put("enabled", enabledBox.isChecked() ? 1 : 0);
			cv.put("syncena", sync);

			SyncDb.updateStation(getActivity(), cv, null, null, stationId);

			getActivity().finish();

			return true;
		default:
			return false;
		}
	}

}
