/*
 * Base for the sync services: every subclass binds to one static LocalSyncAdapter, built on the
 * application context by the first onCreate under instanceLock.
 */
package cz.briretia.simple.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class SyncService extends Service {

	private static final Object instanceLock = new Object();
	private static LocalSyncAdapter syncAdapter;

	@Override
	public void onCreate() {
		synchronized(instanceLock){
			if(syncAdapter == null)
				syncAdapter = new LocalSyncAdapter(this.getApplicationContext(), true);									
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
