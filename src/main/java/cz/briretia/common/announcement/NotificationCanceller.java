/*
 * Cancels, via the system notification service, the notification posted under the fixed id below,
 * using the context given at construction.
 */
package cz.briretia.common.announcement;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationCanceller
{
    Context context;

	public NotificationCanceller(Context context)
    {
	    this.context = context;
    }
	
	@SuppressWarnings("javadoc")
	public final void cancelNotification()
	{
		NotificationManager mgr = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(-77777);
	}
}
