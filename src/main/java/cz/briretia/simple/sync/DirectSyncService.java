/*
 * Collects sync authorities from start intents into a shared list and runs one DirectSyncRunnable
 * thread to process them. onStartCommand appends each new authority and an optional delay under
 * lock. It then starts a thread only if none is alive, so repeated starts join the work already
 * running. Destroying the service interrupts that thread.
 */
package cz.briretia.simple.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Sluzba provadejici primou synchronizaci zadanych autorit ve vlastnim vlakne.
 */
public class DirectSyncService extends Service {
	Thread syncThread = null;
	/**
	 * Shared with the sync thread and changed under lock here; an authority already in the list is
	 * not added again.
	 */
	List<String> authorities = new ArrayList<String>();
	/**
	 * Holds the last DELAY extra received; later intents override it, and intents without the
	 * extra keep the previous value.
	 */
	long delay = 0;
	/** The id of the last start command, taken under lock; the sync thread stops the service with it. */
	int lastStartId = -1;
	Object lock = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		// vynulovat instanci threadu
		syncThread = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// preruseni metody run uvnitr DirectSyncRunnable
		if (syncThread != null && syncThread.isAlive())
			syncThread.interrupt();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// bez autority neni co synchronizovat
		if (!intent.getExtras().containsKey("AUTHORITY"))
			return Service.START_NOT_STICKY;
		synchronized (lock) {
			// pridat autoritu do listu
			if(!authorities.contains(intent.getExtras().getString("AUTHORITY")))
				authorities.add(intent.getExtras().getString("AUTHORITY"));
			// volitelne zpozdeni
			if(intent.getExtras().containsKey("DELAY")) {
				delay = intent.getExtras().getLong("DELAY");
			}
			lastStartId = startId;
		}
		// The alive check prevents a second thread; a thread that has already ended, or that has
		// decided to quit (and cleared the field), is replaced with a new one.
		if (syncThread == null || !syncThread.isAlive()) {
			// spustit vlakno, pokud nebezi
			syncThread = new Thread(new DirectSyncRunnable(this));
			syncThread.start();
		}
		// START_REDELIVER_INTENT makes the system resend the last intent if the process is killed,
		// so its authority is queued again.
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * Zjisti, zda tato sluzba prave bezi.
	 * 
	 * @param context
	 *            Kontext pro ziskani ActivityManageru.
	 * @return True pokud sluzba bezi.
	 */
	public static boolean isRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by full class name among all running services the ActivityManager reports.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("cz.briretia.simple.sync.DirectSyncService".equals(service.service.getClassName()))
				return true;
		}
		return false;
	}
}
