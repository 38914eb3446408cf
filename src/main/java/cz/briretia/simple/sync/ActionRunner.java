package cz.briretia.simple.sync;

import cz.briretia.android.discovery.MulticastDiscovery;

final class ActionRunner implements Runnable {
	final StationStatusService$BroadRecv recv;
	final MulticastDiscovery action;
	
	ActionRunner(StationStatusService$BroadRecv s, MulticastDiscovery a) {
		recv = s;
		action = a;
	}

	@Override
	public final void run() {
		// Stop failures are ignored since discovery is being shut down anyway.
		try {
			action.stop();
		} catch (Exception e) {
			// ignored
		}
	}
}
