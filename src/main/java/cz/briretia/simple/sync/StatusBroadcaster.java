/*
 * Discovery listener that turns each change notification into a BROADCASTSTATIONACTION broadcast
 * sent from the station status service.
 */
package cz.briretia.simple.sync;

import android.content.Intent;

import cz.briretia.android.discovery.Listener;

final class StatusBroadcaster implements Listener {
	final StationStatusService service;
	
	StatusBroadcaster(StationStatusService s) {
		service = s;
	}

	@Override
	public final void onChanged() {
		service.sendBroadcast(new Intent("BROADCASTSTATIONACTION"));
	}
}
