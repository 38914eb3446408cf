/*
 * Marks AuthList as USB-connected when UsbService's created action arrives, and for any action
 * asks the activity to rebuild its options menu.
 */
package cz.briretia.simple.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class UsbStateReceiver extends BroadcastReceiver
{
	final AuthList activity;
	
    UsbStateReceiver(AuthList a)
    {
    	activity = a;
    }
    
    public final void onReceive (Context context, Intent intent)
    {
    	if (intent.getAction().equals(UsbService.createdAction))
    		activity.usbConnected = true;
    	
    	activity.invalidateOptionsMenu();
    }
}
