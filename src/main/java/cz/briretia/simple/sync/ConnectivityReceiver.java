/*
 * Reacts to connectivity broadcasts for StationStatusService while holding its shared static lock.
 * When the network is available, it makes sure a discovery connection object exists and replaces
 * any running notifier thread with a new DelayedNotifier thread. When it is not, it interrupts the
 * notifier and stops the current connection on a background thread.
 */
package cz.briretia.simple.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.briretia.android.discovery.MulticastDiscovery;

public class ConnectivityReceiver extends BroadcastReceiver {

    final StationStatusService service;

    protected ConnectivityReceiver(StationStatusService service) {
      super();
      this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      synchronized (StationStatusService.lock) {
        if (SyncUtils.isNetworkAvailable(service)) {
          if (service.connection == null) {
            service.connection = service.createConnection();
          }
    	  if (service.notifierThread != null) {
  	        service.notifierThread.interrupt();
  	      }
    	  service.notifierThread = new Thread(new DelayedNotifier(this));
    	  service.notifierThread.start();
        } else {
          	if (service.notifierThread != null) {
        	  service.notifierThread.interrupt();
        	}
            if (service.connection != null) {
        	  // The connection is copied into a final local so the anonymous thread can use it,
        	  // and stop runs off the broadcast thread; the service field stays set.
        	  final MulticastDiscovery c = service.connection;
              new Thread(new Runnable() {
                @Override
                public void run() {
                  c.stop();
                }
              }).start();
            }
          } 
      }
    }
  }
