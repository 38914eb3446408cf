/*
 * Sets a one-shot wake-up alarm that starts NotifScheduler with the INITIALIZE action ten seconds
 * after any broadcast reaching this receiver.
 */
package cz.briretia.notifs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BrReceiver extends BroadcastReceiver {

    public BrReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

		Log.i("LocalSync", "scheduling initialization in 10 seconds");
		Intent serviceIntent = new Intent(context, NotifScheduler.class);
		serviceIntent.setAction("cz.briretia.intent.action.INITIALIZE");
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent, so
		// several broadcasts within the delay leave just the latest initialization armed.
		PendingIntent pending = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (10 * 1000), pending);
    }
}
