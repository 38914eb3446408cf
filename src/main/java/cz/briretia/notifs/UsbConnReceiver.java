/*
 * Keeps UsbService in step with external power. It starts the service on power connect if it is
 * not running and stops it on disconnect if it is. Other actions do nothing.
 */
package cz.briretia.notifs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cz.briretia.simple.sync.UsbService;

public class UsbConnReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// Any exception here is logged and swallowed, so a failed service start or stop does not
		// escape onReceive.
		try {
			final boolean serviceRunning = UsbService.isUsbRunning(context);
			final Intent serviceIntent = new Intent(context, UsbService.class);
			
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				if (!serviceRunning) {
					context.startService(serviceIntent);
				}
			} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				if (serviceRunning) {
					context.stopService(serviceIntent);
				}
			}
		} catch(Exception ex) {
			Log.e("LocalSync", "could not change usb service status", ex);
		}
    }
}
