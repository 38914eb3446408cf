/*
 * Handles a tap on a snooze option: adds that option's delay to the current time, marks the
 * reminder dismissed, snoozes it until then, confirms with a toast and closes RemView.
 */
package cz.briretia.notifs;

import android.view.View;
import android.widget.AdapterView;

import cz.briretia.simple.R;

final class SnoozeListener implements AdapterView.OnItemClickListener {
	final RemView remView;
	
	SnoozeListener(RemView remView) {
		this.remView = remView;
	}
	
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: position 0 is the 5-minute option, so snoozeUntil is now plus 300,000 ms.
		long snoozeUntil = System.currentTimeMillis() + remView.delayOptions.get(position).delayMillis;
		Notifications.setReminderDismissed(remView, remView.notificationType, remView.notificationId, true);
		Notifications.snoozeReminder(remView, remView.notificationType, remView.notificationId, snoozeUntil);
		remView.showToast(remView.getString(R.string.reminder_snoozed) + " - " + remView.delayOptions.get(position).label);
		remView.finish();
	}
}
