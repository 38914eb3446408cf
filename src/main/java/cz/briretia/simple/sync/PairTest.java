/*
 * Test screen that reuses the pairing form layout to open a connection with a ConnectTask, showing
 * a cancelable progress dialog in the meantime. It retains the task across configuration changes
 * and reattaches it in onCreate with its last progress message. It detaches the task in onPause
 * and cancels it only when the activity is finishing. No pairing result is stored here.
 */
package cz.briretia.simple.sync;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.briretia.simple.R;

/**
 * Testovaci aktivita - spousti spojeni se zadanou adresou a portem.
 * Hlavni cinnost obstaruje ConnectTask, zde je zobrazeno a ovladano okno probihajiciho navazovani
 * spojeni.
 */
public class PairTest extends ActionBarActivity implements
		DialogInterface.OnCancelListener, View.OnClickListener {

	ProgressDialog progressDialog;

	EditText hostEdit;
	EditText portEdit;
	Button pairButton;
	ConnectTask pairTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authform);

		// Non-null only after a configuration change, when the previous instance returned the
		// running task; a finished task is ignored.
		pairTask = (ConnectTask) getLastCustomNonConfigurationInstance();

		// v pripade opetovne instanciace aktivity se znovu pripoji bezici task
		if (pairTask != null
				&& pairTask.getStatus() != AsyncTask.Status.FINISHED) {
			pairTask.setActivity(this);
			showProgress();
			if (pairTask.progressMessage != null)
				progressDialog.setMessage(pairTask.progressMessage);
		}
		pairButton = (Button) findViewById(R.id.au_bpair);
		hostEdit = (EditText) findViewById(R.id.au_thost);
		portEdit = (EditText) findViewById(R.id.au_tport);

		pairButton.setOnClickListener(this);
	}

	final Toast showToast(String text) {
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
		// Only host and port are passed; the port stays a string and is not checked for being
		// numeric here.
		pairTask = (ConnectTask) new ConnectTask(this).execute(host, port);
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		// The message is fixed English text here, not a string resource.
		progressDialog.setMessage("Connecting to device ...");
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

	final void dismissProgress() {
		if (progressDialog != null) {
			// Removing the listener before cancel() keeps a dismissal from code from running
			// onCancel and showing the aborted toast.
			progressDialog.setOnCancelListener(null);
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void cancelTask() {
		if (pairTask != null) {
			pairTask.cancel(true);
			pairTask.setActivity(null);
			pairTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A finishing activity cancels the task; otherwise the task keeps running, detached, until
		// the recreated activity reattaches it.
		if (isFinishing())
			cancelTask();
		if (pairTask != null)
			pairTask.setActivity(null);
		dismissProgress();
	}

	/**
	 * Listener pro zruseni probihajiciho spojeni. Pouzito pri zobrazeni progress dialogu.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// ukoncit task, pokud bezi
		cancelTask();
		// zpravu
		showToast(getString(R.string.operation_aborted));
	}

}
