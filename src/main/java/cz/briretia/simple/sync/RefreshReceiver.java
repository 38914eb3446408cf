/*
 * Broadcast receiver that reloads the AuthList activity's list on any intent it receives, ignoring
 * the intent's action and extras.
 */
package cz.briretia.simple.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class RefreshReceiver extends BroadcastReceiver
{
	final AuthList activity;
	
    RefreshReceiver(AuthList activity)
    {
    	this.activity = activity;
    }
    
    public final void onReceive (Context context, Intent intent)
    {
    	activity.refreshList();
    }
}
