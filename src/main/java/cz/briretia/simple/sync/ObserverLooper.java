/*
 * Runs a dedicated thread that prepares its own Looper and registers a stations observer on a
 * Handler bound to it. It then publishes the looper to the service and wakes a waiter on
 * monitorLock before looping. An interrupt before either step ends the thread early, and the
 * observer is unregistered whenever the thread ends.
 */
package cz.briretia.simple.sync;

import android.os.Handler;
import android.os.Looper;

final class ObserverLooper implements Runnable {
	final StationStatusService service;

	ObserverLooper(StationStatusService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Looper.prepare();
		try {
			service.listener = new SyncDbObserver(service, new Handler());
			service.getContentResolver().registerContentObserver(SyncDb.stationsUri, true, service.listener);
			// save looper
			if (Thread.interrupted()) {
				return;
			}
			service.looper = Looper.myLooper();
			synchronized (service.monitorLock) {
				service.monitorLock.notify();
			}

			// start looping
			if (Thread.interrupted()) {
				return;
			}
			Looper.loop();
		} finally {
			if (service.listener != null) {
				service.getContentResolver().unregisterContentObserver(service.listener);
				service.listener = null;
			}
		}
	}
}
