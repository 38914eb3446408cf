/*
 * On a broadcast it triggers a refresh when a usable network exists. If refreshIfOverdue started
 * the service, the following refresh call falls inside the scheduler's 10-second throttle and does
 * nothing.
 */
package cz.briretia.common.announcement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnnouncementConnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AnnouncementService.isNetworkAvailable(context)) {
            AnnouncementScheduler.refreshIfOverdue(context);
            AnnouncementScheduler.refresh(context);
        }
    }
}
