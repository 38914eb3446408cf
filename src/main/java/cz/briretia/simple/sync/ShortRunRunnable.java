/*
 * Sleeps 10000 ms on its own thread and then calls stopSelf on the service; returning on interrupt
 * leaves the service running.
 */
package cz.briretia.simple.sync;

// stops the service after a delay unless interrupted
final class ShortRunRunnable implements Runnable {
			final StationStatusService service;

			ShortRunRunnable(StationStatusService service) {
				this.service = service;
			}

			@Override
			public final void run() {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}
				service.stopSelf();
			}
		}
