/*
 * Static helpers that start AnnouncementService in three ways: on demand with a 10-second
 * throttle, when the last recorded run is older than 32 hours, and through one-shot RTC alarms
 * after 4 hours or 40 minutes. The service records its run time through recordFireTime and picks
 * which alarm to set, so each run arms the next one.
 */
package cz.briretia.common.announcement;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

public final class AnnouncementScheduler {

    private static Object lock = new Object();
    private static long lastStartTime = 0;

    public static void refreshIfOverdue(Context context) {
        long lastFireTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("PREF_ANNOUNCEMENT_FIRE_TIME", 0);
        // 32 hours is 115,200,000 ms. A missing preference reads as 0 and therefore always counts
        // as overdue. A stored time in the future, as after the clock moves back, also forces a
        // run.
        if (System.currentTimeMillis() - lastFireTime > 1000 * 60 * 60 * 32 || lastFireTime > System.currentTimeMillis()) {
            Log.d("AnnouncementService", "running due to time out");
            refreshNow(context, true);
        }
    }

    public static void refresh(final Context context) {
        refreshNow(context, false);
    }
    private static void refreshNow(final Context context, boolean due) {
        // lock and lastStartTime are static, so the throttle applies to every caller in the
        // process. lastStartTime only changes when a start actually happens.
        synchronized (lock) {
            if (System.currentTimeMillis() - lastStartTime < 10000) {
                Log.i("AnnouncementService", "throttling refresh");
                return;
            }
            // An overdue run starts even without a usable network; the service checks the network
            // again itself.
            if (AnnouncementService.isNetworkAvailable(context) || due) {
                Log.i("AnnouncementService", "running refresh manually");
                Intent fi = new Intent(context, AnnouncementService.class);
                fi.setAction("cz.briretia.common.announcement.intent.action.START");
                context.startService(fi);
                lastStartTime = System.currentTimeMillis();
            }
        }
    }



    public static void recordFireTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("PREF_ANNOUNCEMENT_FIRE_TIME", System.currentTimeMillis()).apply();
    }

    public static void scheduleNormalAlarm(Context context) {
        Log.i("AnnouncementService", "scheduling normal alarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AnnouncementService.class);
        i.setAction("cz.briretia.common.announcement.intent.action.START");
        // Both alarm methods build the same intent with request code 0, so they share one
        // PendingIntent and a new alarm replaces any pending one. RTC alarms do not wake a
        // sleeping device.
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 4, pi);
    }

    public static void scheduleShortAlarm(Context context) {
        Log.i("AnnouncementService", "scheduling short alarm");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AnnouncementService.class);
        i.setAction("cz.briretia.common.announcement.intent.action.START");
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * 60 * 40, pi);
    }
}
