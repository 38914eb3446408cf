/*
 * Runs one sync pass for a provider authority. onPerformSync maps the authority to a folder type,
 * collects the enabled stations flagged for that type and calls syncStation for each one.
 * syncStation opens a client session, checks the station's identity and drives every ItemSync of
 * the type's factory through one or more request rounds. While the pass runs, an ongoing
 * notification can open AbortSyncActivity; a failure is left as a separate notification.
 * Operations reported through addPendingOperations are awaited before the pass ends.
 */
package cz.briretia.simple.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.Command;
import cz.briretia.simple.localsync.DeviceInfo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.util.InterruptionException;
import cz.briretia.simple.util.SyncAbortedException;
import cz.briretia.simple.util.SyncInterruptedException;

import java.util.ArrayList;

/**
 * The sync engine: for the folder type of the authority it runs that type's ItemSync against each
 * enabled station whose folder digits include the type.
 */
public class LocalSyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Notification channel id, registered on Android O and later each time a notification is
	 * built.
	 */
	static final String CHANNEL = "localsync";
	/**
	 * The ongoing progress uses this id and a failure message uses the next one, so cancelling the
	 * progress leaves the failure shown.
	 */
	static final int NOTIFICATION_ID = 0x5c;
	/** Folder digit of each authority of SyncUtils.syncProviders. */
	static final String[] AUTHORITIES = new String[] { "cz.briretia.simple.providers.notesprovider",
			"cz.briretia.simple.providers.categoriesprovider", "cz.briretia.simple.providers.tasksprovider",
			"com.android.contacts", "cz.briretia.simple.providers.deadprovider2",
			"cz.briretia.simple.providers.deadprovider3" };

	/**
	 * Replaced by the system's result at the start of each onPerformSync, so the counters
	 * incremented in syncStation land there.
	 */
	public SyncResult syncResult = new SyncResult();
	final Context context;
	/**
	 * Guarded by this object's monitor; waitForPendingOperations waits on it until the total
	 * reaches 0 or less.
	 */
	int pendingOperations;

	public LocalSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
	}

	/** The folder digit (1 notes … 6 calendar) of an authority, 0 when unknown. */
	static int typeOf(String authority) {
		// Returns position plus one, so the tasks provider at index 2 gives type 3; the order of
		// AUTHORITIES must match the cases of factoryFor and the sync_type_names array.
		for (int i = 0; i < AUTHORITIES.length; i++)
			if (AUTHORITIES[i].equals(authority))
				return i + 1;
		return 0;
	}

	static DirEntrySource factoryFor(Context context, int type, long stationId) {
		switch (type) {
			case 1: return new StationSyncTasks(context, stationId);
			case 2: return new LocalSyncSet(context, stationId);
			case 3: return new TasksSyncSet(context, stationId);
			case 4: return new ContactsSyncFactory(context, stationId);
			case 5: return new MediaSyncFactory(context, stationId);
			case 6: return new CalendarSyncFactory(context, stationId);
		}
		// Reached only for types outside 1 to 6, which onPerformSync filters out beforehand.
		return null;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		this.syncResult = syncResult;
		int type = typeOf(authority);
		if (type == 0)
			return;
		try {
			// An optional DELAY extra, in milliseconds, postpones the pass; an interrupt during
			// that sleep aborts it.
			long delay = extras == null ? 0 : extras.getLong("DELAY", 0);
			if (delay > 0)
				Thread.sleep(delay);
		} catch (InterruptedException e) {
			throw new SyncAbortedException();
		}
		TransferProgress.reset();
		TransferProgress.getInstance().setTextListener(new ProgressForwarder(this));
		TransferProgress.getInstance().setPercentListener(new StatusForwarder(this));
		// type is at least 1 here, so type - 1 indexes the array from 0.
		String typeName = context.getResources().getStringArray(R.array.sync_type_names)[type - 1];
		ArrayList<StationRecord> stations = new ArrayList<StationRecord>();
		Cursor c = SyncDb.queryStations(context, StationRecord.COLUMNS, "enabled = 1", null);
		try {
			while (c.moveToNext()) {
				StationRecord r = new StationRecord();
				r.readFrom(c);
				if (r.hasSyncFlag(type))
					stations.add(r);
			}
		} finally {
			c.close();
		}
		String error = null;
		try {
			for (StationRecord r : stations) {
				String name = r.stationName != null ? r.stationName : r.host;
				showOngoingNotification(context.getString(R.string.app_name),
						context.getString(R.string.sync_running, typeName, name));
				// A failed station does not stop the loop, and error keeps only the last failure,
				// which is the one notified at the end.
				String failure = syncStation(r, type);
				if (failure != null) {
					error = context.getString(R.string.sync_failed, name, failure);
					Log.e("LocalSync", error);
				}
			}
			// The wait sits inside the try, so the progress notification is cancelled even when
			// the wait aborts.
			waitForPendingOperations();
		} finally {
			TransferProgress.reset();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NOTIFICATION_ID);
			if (error != null)
				nm.notify(NOTIFICATION_ID + 1, buildNotification(context.getString(R.string.app_name), error, false));
		}
	}

	/**
	 * One session with one station; returns null on success or the reason it failed. Local data is
	 * only changed by what the station answered, so a failed session loses nothing.
	 */
	String syncStation(StationRecord r, int type) {
		LocalSyncClient client = null;
		long rid = -1;
		try {
			client = r.openConnection(context, 60000);
			DeviceInfo info = client.getServerInfo();
			// A nonzero status means the request failed, and in that case DeviceInfo's uid holds
			// the error text.
			if (info.status != 0) {
				syncResult.stats.numIoExceptions++;
				return info.uid;
			}
			// A station with no stored uid accepts whatever uid answers, while a stored uid must
			// match.
			if (r.uid != null && !r.uid.equals(info.uid)) {
				syncResult.stats.numIoExceptions++;
				return context.getString(R.string.sync_wrong_station);
			}
			boolean resync = true;
			// Runs at most three rounds, each under a fresh request id; another round follows only
			// when some ItemSync set resyncNeeded.
			for (int round = 0; resync && round < 3; round++) {
				resync = false;
				Command cmd = client.initiateSync(SyncDb.getUid(context), type, r.conflictWin);
				if (cmd.id < 0) {
					syncResult.stats.numAuthExceptions++;
					return cmd.command != null && cmd.command.length() > 0 ? cmd.command
							: context.getString(R.string.sync_refused);
				}
				rid = cmd.id;
				for (ItemSync sync : factoryFor(context, type, r.rowId).getEntries()) {
					sync.endSync(client, rid);
					sync.reconcile();
					// doChanges runs only after uploadChanges succeeds; if either fails, the
					// request is aborted on the station and this station's session ends.
					if (!sync.uploadChanges(client, rid) || !sync.doChanges(client, rid)) {
						syncResult.stats.numIoExceptions++;
						client.abortRequest(rid, SyncDb.getUid(context));
						return context.getString(R.string.operation_error);
					}
					resync |= sync.resyncNeeded;
				}
				client.commitRequest(rid);
				rid = -1;
			}
			ContentValues cv = new ContentValues();
			cv.put("lsync", System.currentTimeMillis());
			SyncDb.updateStation(context, cv, null, null, r.rowId);
			syncResult.stats.numUpdates++;
			return null;
		} catch (InterruptionException e) {
			// Interruptions become a SyncAbortedException without a message, which escapes this
			// method and ends the whole pass rather than only this station's session.
			throw new SyncAbortedException();
		} catch (SyncInterruptedException e) {
			throw new SyncAbortedException();
		} catch (SyncAbortedException e) {
			// Without a message the abort is passed on; with a message it counts as this station's
			// failure, and the message becomes the reason.
			if (e.getMessage() == null)
				throw e;
			syncResult.stats.numIoExceptions++;
			return e.getMessage();
		} catch (Exception e) {
			Log.e("LocalSync", "sync with " + r.host + " failed", e);
			syncResult.stats.numIoExceptions++;
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (client != null)
				client.disconnect();
		}
	}

	/** Waits, at most a minute, until the operations reported through addPendingOperations end. */
	synchronized void waitForPendingOperations() {
		// wait(500) releases the monitor so addPendingOperations can change the count, and the
		// loop then rechecks both the count and the one-minute deadline.
		long end = System.currentTimeMillis() + 60000;
		try {
			while (pendingOperations > 0 && System.currentTimeMillis() < end)
				wait(500);
		} catch (InterruptedException e) {
			throw new SyncAbortedException();
		}
	}

	public synchronized void addPendingOperations(int count) {
		pendingOperations += count;
		// Wakes waitForPendingOperations early so it rechecks the new total.
		notifyAll();
	}

	public void showOngoingNotification(String title, String text) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, buildNotification(title, text, true));
	}

	Notification buildNotification(String title, String text, boolean ongoing) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Registering an existing channel again leaves it unchanged, so each build can do it.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.sync_channel),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text).setOngoing(ongoing);
		if (ongoing) {
			Intent i = new Intent(context, AbortSyncActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_IMMUTABLE exists from Android M, so older versions pass only
			// FLAG_UPDATE_CURRENT.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
		}
		return builder.build();
	}
}
