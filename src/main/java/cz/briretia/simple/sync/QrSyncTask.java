/*
 * Pairs with, or reconnects to, a sync partner described by a scanned string, off the UI thread.
 * performAuth parses the UID and candidate host:port pairs and looks up a stored station with the
 * same UID. It probes each address until a server reports that UID, then either verifies and
 * updates the known station or runs a pairing request and polls it. It returns either a message to
 * show or an "OK;HOST;PORT;UID;NAME" string, which onPostExecute turns into a new station row
 * before opening its configuration. The owner context is shared with the UI thread under lock;
 * setting it to null makes the task count as aborted.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.DeviceInfo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.util.Note;
import cz.briretia.util.StringUtils;

public final class QrSyncTask extends AsyncTask<String, String, String> {
	/**
	 * Launching context, cast to AuthList for its UI; swapped through setContext and read under
	 * lock.
	 */
	Context owner;
	Object lock = new Object();
	/**
	 * Most recent progress text set on the dialog; null until the first update.
	 */
	public String lastMessage = null;

	@Override
	protected final String doInBackground(String... params) {
		return performAuth(params);
	}

	@Override
	protected final void onPostExecute(String result) {
		super.onPostExecute(result);
		// All UI and database work here is skipped once the task is aborted.
		if (!isAborted() && owner != null) {
			AuthList authList = (AuthList) owner;
			if (authList.progressDialog != null) {
				// The cancel listener is removed first, so cancelling the dialog here does not
				// trigger it.
				authList.progressDialog.setOnCancelListener(null);
				authList.progressDialog.cancel();
				authList.progressDialog = null;
			}

			authList.syncTask = null;
			// Any non-empty result that is not a success string is error or status text and is
			// shown as a toast.
			if (result != null && result.length() > 0 && !result.startsWith("OK;")) {
				authList.showToast(result);
			}

			if (result != null && result.startsWith("OK;")) {
				// result format "OK;HOST;PORT;UID;NAME"
				String[] arr = result.split("\\;", -1);
				long devId = -1;
				ContentValues cv = new ContentValues();
				cv.put("host", arr[1]);
				cv.put("port", arr[2]);
				cv.put("uid", arr[3]);
				cv.put("mname", arr[4]);
				// The syncena flag string differs by one flag depending on whether a calendar
				// adapter is found; hasSyncFlag later tests it digit by digit.
				if (CalendarSyncFactory.getCalendarAdapter(owner) == null) {
					cv.put("syncena", "12345");
				} else {
					cv.put("syncena", "123456");
				}
				devId = SyncDb.insertStation(owner, cv);

				// When this preference is set, the new row is enabled and every row with a
				// different _id is disabled; a failure is only logged.
				if (PreferenceManager.getDefaultSharedPreferences(owner).getBoolean("PREF_SYNC_QR_DISABLE_OTHERS", false)) {
					// go over the database and disable all other records
					try {
						cv.clear();
						cv.put("enabled", 1);
						SyncDb.updateStation(owner, cv, null, null, devId);
						cv.clear();
						cv.put("enabled", 0);
						SyncDb.updateStations(owner, cv, "_id<>?", new String[] { String.valueOf(devId) });
					} catch (Exception e) {
						Log.e("LocalSync", "could not disable stations", e);
					}
				}

				// show config
				Intent i = new Intent(owner, SyncConfigTabbed.class);
				i.putExtra("_id", devId);
				owner.startActivity(i);
			}
		}
	}

	@Override
	protected final void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Sharing the lock with setContext keeps owner from being swapped mid-update.
		synchronized (lock) {
			if (owner != null) {
				((AuthList) owner).progressDialog.setMessage(values[0]);
				lastMessage = values[0];
			}
		}
	}

	public QrSyncTask(Context owner) {
		this.owner = owner;
	}

	public final void setContext(Context context) {
		synchronized (lock) {
			this.owner = context;
		}
	}

	private boolean isAborted() {
		synchronized (lock) {
			// Aborted means either the owner was detached with setContext(null) or cancellation
			// was requested.
			return owner == null || isCancelled();
		}
	}

	/**
	 * With a cause, returns the cause's class and message, e.g. "SocketTimeoutException: ...";
	 * without one, returns the exception's own message, which may be null.
	 */
	private static String describeError(Exception e) {
		if (e.getCause() == null) {
			return e.getMessage();
		}

		return e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
	}

	private String performAuth(String... input) {
		Context context;
		synchronized (lock) {
			// owner is read once under lock; later steps use only the application context, so
			// swapping owner does not affect them.
			context = this.owner.getApplicationContext();
		}
		// The error text depends on whether USB mode is active.
		String noPartnerFound = context.getString(UsbService.isUsbRunning(context) ? R.string.no_connection_usb : R.string.no_connection_wifi);
		// input format "UID;HOST1:PORT1;HOST2:PORT2"
		if (input[0] != null && input[0].length() != 0) {
			String[] arr = input[0].split("\\;");
			if (arr.length < 2) {
				return context.getString(R.string.unexpected_error) + " len<2";
			}
			if (TextUtils.isEmpty(arr[0])) {
				return context.getString(R.string.missing_server_info);
			}

			Cursor c = null;
			// try to find a device we already know
			publishProgress(new String[] { context.getString(R.string.connecting) + " ..." });

			StationRecord existingRec = null;
			// Scans every stored station linearly and keeps the first one whose UID matches; a
			// query failure is returned as the result text.
			try {
				c = SyncDb.queryStations(context, StationRecord.COLUMNS, null, null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					StationRecord rec = new StationRecord();
					rec.readFrom(c);
					if (rec.uid.equals(arr[0])) {
						existingRec = rec;
						break;
					}
					c.moveToNext();
				}
			} catch (Exception e) {
				return describeError(e);
			} finally {
				if (c != null) {
					c.close();
				}
			}

			int port = 0;
			DeviceInfo di = null;
			String reply = "";
			LocalSyncClient cl = null;
			String partnerUid = null;
			String hostname = null;

			// Tries the addresses in order. An entry without a colon is skipped, and a failed info
			// call or a different UID moves on to the next entry. In USB mode every attempt uses
			// the fixed client port instead of the listed address.
			for (int i = 1; i < arr.length; i++) {
				String[] hostport = arr[i].split("\\:");
				if (hostport.length < 2) {
					continue;
				}
				try {
					if (UsbService.isUsbRunning(context)) {
						cl = new LocalSyncClient(context, "6999");
					} else {
						cl = new LocalSyncClient(context, hostport[0], hostport[1]);
					}
				} catch (Exception e) {
					return describeError(e);
				}

				try {
					DeviceInfo serverInfo = null;
					try {
						serverInfo = cl.getServerInfo();
					} catch (org.xmlrpc.client.XmlRpcException e) {
						// ignored, the next address is tried
					}
					if (serverInfo != null && !TextUtils.isEmpty(serverInfo.uid)) {
						if (arr[0].equals(serverInfo.uid)) {
							hostname = hostport[0];
							try {
								// A non-numeric port stops the search with partnerUid still null,
								// so the no-partner message is returned.
								port = Integer.parseInt(hostport[1]);
							} catch (Exception e) {
								Log.e("LocalSync", "port was not numerical value " + hostport[1]);
								port = 0;
								break;
							}

							partnerUid = serverInfo.uid;
							di = serverInfo;
							break;
						}
					}
				} finally {
					// Each probe client is disconnected whatever the outcome; a fresh client is
					// opened below for the real exchange.
					cl.disconnect();
				}
			}

			if (partnerUid == null) {
				return noPartnerFound;
			}

			try {
				try {
					if (UsbService.isUsbRunning(context)) {
						cl = new LocalSyncClient(context, "6999");
					} else {
						cl = new LocalSyncClient(context, hostname, String.valueOf(port));
						// The server info call checks that the new connection answers before any
						// sync call is made.
						cl.getServerInfo();
					}
				} catch (Exception e) {
					return describeError(e);
				}

				// Labeled block: every break dosync leaves with reply set and still reaches the
				// finally that disconnects the client.
				dosync: {
					if (existingRec != null) {
						// we seem to have a connection to the server, check for
						// config

						try {
							// A negative id from initiateSync is reported with the different_pc
							// text and nothing else is changed.
							if (cl.initiateSync(SyncDb.getUid(context), 10, 1).id < 0) {
								reply = context.getString(R.string.different_pc);
								break dosync;
							}
						} catch (org.xmlrpc.client.XmlRpcException e) {
							return describeError(e);
						}

						if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SYNC_QR_DISABLE_OTHERS", false)) {
							// go over the database and disable all other records
							try {
								ContentValues cv = new ContentValues();
								cv.put("enabled", 1);
								SyncDb.updateStation(context, cv, null, null, existingRec.rowId);
								cv.clear();
								cv.put("enabled", 0);
								SyncDb.updateStations(context, cv, "_id<>?", new String[] { String.valueOf(existingRec.rowId) });
							} catch (Exception e) {
								Log.e("LocalSync", "could not disable stations", e);
							}
						}

						if (!existingRec.host.equals(hostname) || existingRec.port != port) {
							ContentValues cv = new ContentValues();
							cv.put("host", hostname);
							cv.put("port", port);
							try {
								SyncDb.updateStation(context, cv, null, null, existingRec.rowId);
							} catch (Exception e) {
								reply = describeError(e);
								break dosync;
							}
						}

						// existing record, the partner has the configuration but
						// check the options
						boolean doSync = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_SYNC_QR_START_SYNC", false);
						if (doSync) {
							SyncUtils.requestSyncAll(context, true);
							String status = SyncUtils.getSyncProblem(context);
							if (status != null) {
								reply = status;
							} else {
								reply = context.getString(R.string.sync_started);
							}

						}
						break dosync;
					}

					// no config between us yet
					if (di.protocolVersion != 37L) {
						// the partner uses a different sync protocol
						reply = context.getString(R.string.proto_differs);
						break dosync;
					}

					// ask the partner to pair
					if (isAborted()) {
						reply = context.getString(R.string.operation_aborted);
						break dosync;
					}
					long reqId;
					try {
						// The returned request id is then polled, aborted or committed.
						reqId = cl.pairDevice();
					} catch (org.xmlrpc.client.XmlRpcException e) {
						return describeError(e);
					}

					if (isAborted()) {
						reply = context.getString(R.string.operation_aborted);
						break dosync;
					}

					this.publishProgress(new String[] { context.getString(R.string.waiting) + " ..." });
					int reqStatus = 0;
					// Polls once a second, at most 20 times. Status 1 ends the wait as accepted,
					// and a negative status ends it as aborted. A local abort or an interrupt also
					// cancels the request on the partner.
					for (int i = 0; i < 20; i++) {
						try {
							reqStatus = cl.getRequestStatus(reqId);
						} catch (org.xmlrpc.client.XmlRpcException e) {
							return describeError(e);
						}

						if (isAborted()) {
							try {
								cl.abortRequest(reqId, "");
							} catch (org.xmlrpc.client.XmlRpcException e) {
								// nothing to do here
							}
							reply = context.getString(R.string.operation_aborted);
							break dosync;
						}

						if (reqStatus < 0) {
							reply = context.getString(R.string.operation_aborted);
							break dosync;
						}

						if (reqStatus == 1) {
							break;
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							try {
								cl.abortRequest(reqId, "");
							} catch (org.xmlrpc.client.XmlRpcException ignored) {
								// nothing to do here
							}
							reply = context.getString(R.string.operation_aborted);
							break dosync;
						}
					}

					// Reaching 20 polls without status 1 aborts the request on the partner.
					if (reqStatus != 1) {
						// abort
						try {
							cl.abortRequest(reqId, "");
						} catch (org.xmlrpc.client.XmlRpcException e) {
							// nothing to do here
						}
						reply = context.getString(R.string.operation_aborted);
						break dosync;
					}

					// commit & process
					Note note;
					try {
						note = cl.commitRequest(reqId);
						// A negative id marks a failure note whose text is the error
						// message.
						if (note.id < 0) {
							reply = note.text;
						} else {
							// Semicolons in the partner name become dots so the success string
							// still splits into exactly five fields; a null name becomes empty.
							reply = "OK;" + hostname + ";" + port + ";" + di.uid + ";" + StringUtils.nullToEmpty(di.name).replaceAll("\\;", ".");
						}
					} catch (Exception e) {
						return describeError(e);
					}
				}
			} finally {
				if (cl != null) {
					cl.disconnect();
				}
			}
			return reply;
		} else {
			return context.getString(R.string.unexpected_error) + " input==null";
		}
	}

}
