/*
 * Waits three seconds, then, holding the service-wide lock, restarts the service's connection if
 * one exists; an interrupt during the wait skips the restart.
 */
package cz.briretia.simple.sync;

final class DelayedNotifier implements Runnable {
	final ConnectivityReceiver recv;

	DelayedNotifier(ConnectivityReceiver recv) {
		this.recv = recv;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(3000);
			synchronized (StationStatusService.lock) {
				if (recv.service.connection != null) {
					recv.service.connection.start(recv.service);
				}
			}
		} catch (InterruptedException e) {
			// ignored
		}
	}
}
