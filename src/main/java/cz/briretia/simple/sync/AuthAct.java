/*
 * Collects a host and port, runs a PairingTask in the background while a cancelable progress
 * dialog is shown, and turns the task's resulting Note into a new or updated station row. The task
 * outlives configuration changes: onRetainCustomNonConfigurationInstance hands it over, and
 * onCreate reattaches it with setActivity and restores its last message. onPause detaches the
 * activity from the task and drops the dialog. It cancels the task only when the activity is
 * finishing. When the intent carries a station id, the form is prefilled and the result updates
 * that station instead of inserting one.
 */
package cz.briretia.simple.sync;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.briretia.util.Note;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

/**
 * Aktivita pro parovani - spousti spojeni se zadanou adresou a portem.
 * Hlavni cinnost obstaruje PairingTask, zde je zobrazeno a ovladano okno probihaniciho navazovani
 * spojeni.
 */
public class AuthAct extends ActionBarActivity
		implements DialogInterface.OnCancelListener, View.OnClickListener {

	ProgressDialog progressDialog;

	EditText hostEdit;
	EditText portEdit;
	Button pairButton;
	PairingTask pairTask;
	/**
	 * Pokud je -1, pak se zpracuje nova stanice, jinak je to ID stanice, ktera se ma editovat (bude
	 * doplneno nastaveni k ni, port).
	 */
	long stationId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authform);
		// Non-null only after a configuration change, when the previous instance returned the
		// running task; a task that already finished is ignored and not reattached.
		pairTask = (PairingTask) getLastCustomNonConfigurationInstance();
		// v pripade opetovne instanciace aktivity se znovu pripoji bezici task
		if (pairTask != null && pairTask.getStatus() != AsyncTask.Status.FINISHED) {
			pairTask.setActivity(this);
			showProgress();
			if (pairTask.message != null)
				progressDialog.setMessage(pairTask.message);
		}
		pairButton = (Button) findViewById(R.id.au_bpair);
		hostEdit = (EditText) findViewById(R.id.au_thost);
		portEdit = (EditText) findViewById(R.id.au_tport);
		stationId = -1;
		// pokud je to renew, tak predvyplnit pole
		if (getIntent().hasExtra("stationid")) {
			// If no row matches this id, rec becomes null and the fields stay empty, but stationId
			// still puts onPairResult into update mode.
			stationId = getIntent().getExtras().getLong("stationid");
			StationRecord rec = new StationRecord();
			Cursor c = null;
			try {
				c = SyncDb.queryStation(this, StationRecord.COLUMNS, null, null, stationId);
				if (c.getCount() > 0) {
					c.moveToFirst();
					rec.readFrom(c);
				} else
					rec = null;
			} finally {
				if (c != null)
					c.close();
			}
			if (rec != null) {
				hostEdit.setText(rec.host);
				portEdit.setText(Integer.toString(rec.port));
			}
		}

		pairButton.setOnClickListener(this);
	}

	private Toast showToast(String text) {
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}

	@Override
	public void onClick(View view) {
		String host = hostEdit.getText().toString().trim();
		String port = portEdit.getText().toString().trim();
		if (TextUtils.isEmpty(host)) {
			showToast(getString(R.string.host_cannot_empty));
			return;
		} else if (TextUtils.isEmpty(port)) {
			showToast(getString(R.string.port_cannot_empty));
			return;
		}
		showProgress();
		// The station id travels as the third string argument, "-1" for a new station.
		pairTask = (PairingTask) new PairingTask(this).execute(host, port, Long.toString(stationId));
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.connecting));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (pairTask != null)
			return pairTask;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Zpracovani vysledku parovani - pri chybe zobrazi zpravu, jinak upravi existujici stanici nebo
	 * ulozi novou a otevre jeji nastaveni.
	 * 
	 * @param note
	 *            vysledek parovani
	 */
	final void onPairResult(Note note) {
		// The task reference is cleared first, so a later onPause has nothing left to cancel or
		// detach.
		dismissProgress();
		pairTask = null;
		// A negative id marks failure. -2 only reports the abort, adding the note text if
		// there is any. -100 reports it the same way and also closes the activity. Any other
		// negative value shows a generic error and leaves the form open for another attempt.
		if (note.id < 0) {
			// neco je spatne, ukazat informaci
			if (note.id == -2) {
				showToast(getString(R.string.operation_aborted)
						+ (TextUtils.isEmpty(note.text) ? "" : ": " + note.text));
			} else if (note.id == -100) {
				showToast(getString(R.string.operation_aborted)
						+ (TextUtils.isEmpty(note.text) ? "" : ": " + note.text));
				finish();
			} else
				showToast(getString(R.string.operation_error));
		} else {
			// vse v poradku, ulozit nebo editovat ...
			if (stationId >= 0) {
				// Updating refreshes only host, port and mname from the note and keeps the stored
				// uid; the port is written as text made from note.port.
				ContentValues cv = new ContentValues();
				cv.put("host", note.host);
				cv.put("port", String.valueOf(note.port));
				cv.put("mname", note.name);
				SyncDb.updateStation(this, cv, null, null, stationId);
				finish();
			} else {
				ContentValues cv = new ContentValues();
				cv.put("host", note.host);
				cv.put("port", String.valueOf(note.port));
				cv.put("uid", note.text);
				cv.put("mname", note.name);
				// Using the folder digits listed in AuthList, a new station syncs folders 1 to 5,
				// and calendars (6) are added only when a calendar sync implementation is
				// available.
				if (CalendarSyncFactory.getCalendarAdapter(this) == null)
					cv.put("syncena", "12345");
				else
					cv.put("syncena", "123456");
				long id = SyncDb.insertStation(this, cv);
				// The new row id opens that station's settings right after it is saved.
				Intent i = new Intent(this, SyncConfigTabbed.class);
				i.putExtra("_id", id);
				startActivity(i);
				finish();
			}
		}
	}

	/**
	 * Zrusi progress dialog
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			// The listener is removed before cancel(), so closing the dialog from code does not
			// run onCancel and its "aborted" toast.
			progressDialog.setOnCancelListener(null);
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * Rusi parovaci task
	 */
	private void cancelTask() {
		if (pairTask != null) {
			// Cancels with interruption and detaches the task from this activity; after pairTask
			// is nulled, repeated calls do nothing.
			pairTask.cancel(true);
			pairTask.setActivity(null);
			pairTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a finishing activity cancels the task. On a configuration change the task keeps
		// running, detached, until the new instance reattaches it in onCreate.
		if (isFinishing())
			cancelTask();
		if (pairTask != null)
			pairTask.setActivity(null);
		dismissProgress();
	}

	/**
	 * Listener pro zruseni probihajiciho parovani. Pouzito pri zobrazeni progress dialogu.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// ukoncit task, pokud bezi a zobrazit zpravu
		cancelTask();
		// Reached only when the user cancels the dialog, because dismissProgress removes this
		// listener before closing it from code.
		showToast(getString(R.string.operation_aborted));
	}

}
