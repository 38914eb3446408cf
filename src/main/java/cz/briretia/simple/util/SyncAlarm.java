/*
 * Schedules a one-shot alarm that starts NotifScheduler as a service with the refresh action 10
 * seconds from now. FLAG_CANCEL_CURRENT with request code 0 replaces the pending intent from an
 * earlier call, so repeated calls leave a single alarm. RTC alarms do not wake the device.
 */
package cz.briretia.simple.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cz.briretia.notifs.NotifScheduler;

public final class SyncAlarm {
	public static void scheduleRefresh(final Context context) {
		final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final Intent intent = new Intent(context, NotifScheduler.class);
		intent.setAction("cz.briretia.intent.action.TRIGGERWREFRESH");
		final PendingIntent pending = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		manager.set(AlarmManager.RTC, System.currentTimeMillis() + (10 * 1000), pending);
	}
}
