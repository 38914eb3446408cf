/*
 * Runnable that stops the multicast discovery it was given, swallowing any exception so the
 * calling thread carries on.
 */
package cz.briretia.simple.sync;

import cz.briretia.android.discovery.MulticastDiscovery;

final class ActionRunner implements Runnable {
	final ConnectivityReceiver recv;
	final MulticastDiscovery discovery;
	
	ActionRunner(ConnectivityReceiver recv, MulticastDiscovery discovery) {
		this.recv = recv;
		this.discovery = discovery;
	}

	@Override
	public final void run() {
		try {
			discovery.stop();
		} catch (Exception e) {
			// ignored
		}
	}
}
