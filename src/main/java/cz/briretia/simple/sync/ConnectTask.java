/*
 * Runs a device pairing handshake on a background thread. It opens a LocalSyncClient (with a fixed
 * argument when UsbService reports USB running, otherwise with the first two execute parameters),
 * checks the server's status and protocol version, requests pairing, then polls the request status
 * once per second. Progress strings go to the attached PairTest's progress dialog, and an error
 * result becomes a toast. The activity reference is guarded by lock so setActivity can swap or
 * clear it while the task runs, and a null activity counts as an abort.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.DeviceInfo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.util.Note;

final class ConnectTask extends AsyncTask<String, String, Note> {
	PairTest activity = null;
	/**
	 * Holds the last progress text that reached a dialog; stays null until one does.
	 */
	public String progressMessage = null;
	
	public ConnectTask(PairTest activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Passing null makes isAborted report true, so the worker stops at its next check and
	 * onPostExecute leaves the UI alone.
	 */
	public final void setActivity(PairTest activity) {
		synchronized (lock) {
			this.activity = activity;
		}
	}
	
	Object lock = new Object();
	LocalSyncClient connection = null;
	
	/**
	 * Checked after each remote call, so an abort takes effect before the next call rather than
	 * during one.
	 */
	private boolean isAborted() {
		synchronized (lock) {
			return activity == null || isCancelled();
		}
	}
	
	/**
	 * Prefers the wrapped cause, formatted as its simple class name, a colon and its message;
	 * without a cause the exception's own message is used, which may be null.
	 */
	private static String describeError(Exception e) {
		if (e.getCause() != null)
			return e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
		else
			return e.getMessage();
	}
	
	/**
	 * Result codes: a positive id holds the accepted and committed request id, -2 means
	 * aborted or timed out, and other negatives mean an error. The connection is always closed on exit.
	 */
	private Note connect(String... params) {
		// Needs an attached activity when the task starts.
		Context context = activity.getApplicationContext();
		try {
			if (UsbService.isUsbRunning(context))
				connection = new LocalSyncClient(context, "6999");
			else
				connection = new LocalSyncClient(context, params[0], params[1]);
			
			publishProgress(context.getString(R.string.connecting) + " ...");
			
			DeviceInfo info;
			try {
				info = connection.getServerInfo();
			} catch (org.xmlrpc.client.XmlRpcException e1) {
				return new Note(-1L, describeError(e1));
			}
			
			// A non-zero server status ends the task with the info's uid as the error text.
			if (info.status != 0)
				return new Note(-1L, info.uid);
			
			if (info.protocolVersion != 37L)
				return new Note(-1L, context.getString(R.string.proto_differs));
			
			// No request exists yet, so the abort is sent with id -1.
			if (isAborted()) {
				try { connection.abortRequest(-1, ""); } catch (org.xmlrpc.client.XmlRpcException e) {}
				return new Note(-2L, null);
			}
			
			long requestId;
			try {
				requestId = connection.pairDevice();
			} catch (org.xmlrpc.client.XmlRpcException e) {
				return new Note(-1L, describeError(e));
			}
			
			if (isAborted()) {
				try { connection.abortRequest(requestId, ""); } catch (org.xmlrpc.client.XmlRpcException e) {}
				return new Note(-2L, null);
			}
			
			publishProgress(context.getString(R.string.waiting) + " ...");
			
			int status;
			final int WAIT_TIMEOUT_SECS = 20;
			// With a one-second sleep after each poll, 20 polls give roughly a 20-second wait
			// before the loop gives up.
			for (int i = 0; i < WAIT_TIMEOUT_SECS; i++)	{
				try {
					status = connection.getRequestStatus(requestId);
				} catch (org.xmlrpc.client.XmlRpcException e) {
					return new Note(-1L, describeError(e));
				}
				
				if (isAborted()) {
					try { connection.abortRequest(requestId, ""); } catch (org.xmlrpc.client.XmlRpcException e) {}
					return new Note(-2L, null);
				}
				
				// A negative server status is passed straight through as the result id; 1 means
				// accepted, and any other value keeps polling.
				if (status < 0)
					return new Note(status, null);
				else if (status == 1) {
					Note result = new Note(requestId, info.uid);
					Note n;
					try {
						// Committing uses the accepted request id, here, before the connection is
						// closed. A failed commit turns the result into an error, and a non-zero
						// reply replaces both id and text.
						n = connection.commitRequest(requestId);
					} catch (org.xmlrpc.client.XmlRpcException e) {
						result.id = -1;
						n = null;
					}
					if (n != null && n.id != 0) {
						result.id = n.id;
						result.text = n.text;
					}
					return result;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is treated like an abort.
					try { connection.abortRequest(requestId, ""); } catch (org.xmlrpc.client.XmlRpcException e1) {}
					return new Note(-2L, null);
				}
			}
			
			// Reached only when every poll returned neither 1 nor a negative status; the request
			// is withdrawn before the timeout result.
			try { connection.abortRequest(requestId, ""); } catch (org.xmlrpc.client.XmlRpcException e) {}
			return new Note(-2L, null);
		} finally {
			// connection stays null if the client constructor threw, so there is nothing to
			// disconnect.
			if (connection != null)
				connection.disconnect();
		}
	}
	
	@Override 
	protected final Note doInBackground(String... params) {
		return connect(params);
	}
	
	@Override
	protected final void onCancelled() {
		super.onCancelled();
	}
	
	@Override
	protected final void onPostExecute(Note result) {
		super.onPostExecute(result);
		// A detached or cancelled task leaves the UI alone.
		if (isAborted())
			return;
		
		if (activity == null)
			return;
	
		activity.dismissProgress();
		activity.pairTask = null;
		
		// A non-negative id only dismisses the dialog and clears pairTask, with no toast.
		if (result.id < 0) {
			if (result.id == -2L)
				activity.showToast(activity.getString(R.string.operation_aborted));
			else
				activity.showToast(activity.getString(R.string.operation_error) + (TextUtils.isEmpty(result.text) ?  "" : ": " + result.text));
		}
	}
	
	@Override
	protected final void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Updates are dropped when no activity or dialog is attached, and progressMessage then
		// keeps its previous value.
		if (activity != null && activity.progressDialog != null) {
			activity.progressDialog.setMessage(values[0]);
			progressMessage = values[0];
		}
	}
}
