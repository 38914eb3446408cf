/*
 * Content observer that reloads the service's station list on each change, delivered on the
 * handler's thread; self-notifications are included, so the service's own writes also cause a
 * reload.
 */
package cz.briretia.simple.sync;

import android.database.ContentObserver;
import android.os.Handler;

final class SyncDbObserver extends ContentObserver {
	final StationStatusService service;
	
	public SyncDbObserver(StationStatusService s, Handler handler) {
		super(handler);
		service = s;
	}

	@Override
	public final void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// load the stations from DB
		service.loadStations();
	}

	@Override
	public final boolean deliverSelfNotifications() {
		return true;
	}
}
