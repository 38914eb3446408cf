/*
 * Runnable that starts the service connection and only then begins monitoring the stations.
 */
package cz.briretia.simple.sync;

final class StatusRefresher implements Runnable {
	final StationStatusService service;
	
	StatusRefresher(StationStatusService s) {
		service = s;
	}
	
	@Override
	public final void run() {
		service.startConnection();
		service.monitorStations();
	}
}
