package cz.briretia.notifs;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import cz.briretia.simple.R;
import cz.briretia.simple.tasks.Task;

/**
 * Reminder alarms and notifications. An alarm starts NotifScheduler with the action
 * "type,id,time" (type 1 is a task); when it fires, a notification opening RemView is posted.
 * The pending alarm time, a snooze time and the dismissed flag of each reminder are kept in the
 * "reminders" preferences under the key "type,id".
 */
public final class Notifications {
	static final String CHANNEL = "reminders";

	/** A task was saved with a reminder: a new reminder cycle starts. */
	public static void setNotification(Context context, long taskId) {
		state(context).edit().remove(1 + "," + taskId + ",d").remove(1 + "," + taskId + ",s").commit();
		scheduleTaskReminder(context, taskId);
	}

	/** Sets the alarm of an open task's reminder, at its snooze time if one is kept. */
	public static void scheduleTaskReminder(Context context, long taskId) {
		Task task = Task.loadTask(context, taskId);
		if (task == null || !task.reminderSet || task.reminderTime == null || task.isCompleted()) {
			return;
		}
		long time = state(context).getLong(1 + "," + taskId + ",s", task.reminderTime.getTime());
		setAlarm(context, 1, taskId, time);
	}

	/**
	 * The alarm of a task reminder fired: posts the notification and, with repeating reminders
	 * (PREFS_TASKS_REPEAT_REMINDER minutes) not dismissed, sets the next repeat.
	 */
	public static void scheduleReminder(Context context, long taskId, long triggerTime) {
		SharedPreferences st = state(context);
		String key = 1 + "," + taskId;
		st.edit().remove(key).commit();
		Task task = Task.loadTask(context, taskId);
		if (task == null || !task.reminderSet || task.isCompleted()) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		boolean insistent = prefs.getBoolean("PREFS_TASKS_INSISTENT_REMINDER", false);
		long repeat = Long.parseLong(prefs.getString("PREFS_TASKS_REPEAT_REMINDER", "0"));

		Intent intent = new Intent(context, RemView.class);
		intent.putExtra("notification_type", 1L);
		intent.putExtra("notification_id", taskId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent content = PendingIntent.getActivity(context, (int) taskId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_HIGH));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(context.getString(R.string.reminder_title))
				.setContentText(task.subject).setContentIntent(content).setAutoCancel(true)
				.setWhen(triggerTime).setDefaults(Notification.DEFAULT_ALL);
		Notification notification = builder.getNotification();
		if (insistent) {
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		nm.notify("1", (int) taskId, notification);

		if (repeat > 0 && !st.getBoolean(key + ",d", false)) {
			setAlarm(context, 1, taskId, System.currentTimeMillis() + repeat * 60L * 1000L);
		}
	}

	/** Marks a reminder dismissed (no more repeats; its notification and alarm go) or not. */
	public static void setReminderDismissed(Context context, long type, long id, boolean dismissed) {
		if (dismissed) {
			cancelAlarm(context, type, id);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(String.valueOf(type), (int) id);
		}
		state(context).edit().putBoolean(type + "," + id + ",d", dismissed).commit();
	}

	/** Moves the reminder's alarm to the given time; a later reschedule keeps that time. */
	public static void snoozeReminder(Context context, long type, long id, long time) {
		state(context).edit().putLong(type + "," + id + ",s", time).remove(type + "," + id + ",d").commit();
		setAlarm(context, type, id, time);
	}

	/** Cancels the reminder's alarm, its notification if removeShown, and its kept state. */
	public static void cancelNotification(Context context, long type, long id, boolean removeShown) {
		cancelAlarm(context, type, id);
		state(context).edit().remove(type + "," + id + ",d").remove(type + "," + id + ",s").commit();
		if (removeShown) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(String.valueOf(type), (int) id);
		}
	}

	private static SharedPreferences state(Context context) {
		return context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
	}

	private static PendingIntent alarmIntent(Context context, long type, long id, long time, int flags) {
		Intent intent = new Intent(context, NotifScheduler.class);
		intent.setAction(type + "," + id + "," + time);
		return PendingIntent.getService(context, 0, intent, flags);
	}

	private static void setAlarm(Context context, long type, long id, long time) {
		cancelAlarm(context, type, id);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context, type, id, time, PendingIntent.FLAG_CANCEL_CURRENT));
		state(context).edit().putLong(type + "," + id, time).commit();
	}

	private static void cancelAlarm(Context context, long type, long id) {
		SharedPreferences st = state(context);
		String key = type + "," + id;
		if (st.contains(key)) {
			PendingIntent p = alarmIntent(context, type, id, st.getLong(key, 0), PendingIntent.FLAG_NO_CREATE);
			if (p != null) {
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(p);
				p.cancel();
			}
			st.edit().remove(key).commit();
		}
	}
}
