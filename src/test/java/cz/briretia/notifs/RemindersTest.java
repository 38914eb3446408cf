/*
 * Checks task reminders through TasksProvider and the Robolectric alarm and notification shadows.
 * insertTask adds a task through the provider; a task with a reminder is expected to get an alarm
 * whose action starts with 1,<id>,. fire replays an alarm and runs the NotifScheduler service it
 * starts, and startRemView opens RemView with the same type and id extras the notification
 * carries. Updates through the provider, such as completing a task or clearing remset, are
 * expected to remove notifications and cancel alarms. Preferences for repeating, insistent
 * reminders and auto-expanding tasks are committed before the work they affect. The boot test
 * cancels an alarm and expects the INITIALIZE chain to restore it.
 */
package cz.briretia.notifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;


import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	final long hour = 60L * 60L * 1000L;

	/** Inserts an open task through the provider; remTime 0 means no reminder. */
	long insertTask(String subject, long remTime, long due) {
		ContentValues v = new ContentValues();
		v.put("subject", subject);
		v.put("status", 0);
		// status 0 keeps the task open, and remset follows remTime, so the two flags never
		// disagree.
		v.put("remset", remTime > 0 ? 1 : 0);
		v.put("remtime", remTime);
		v.put("duedate", due);
		// The new row id, parsed from the URI the insert returns.
		return ContentUris.parseId(context.getContentResolver().insert(TasksProvider.CONTENT_URI, v));
	}

	/** The pending alarm that starts NotifScheduler for the task's reminder, or null. */
	ShadowAlarmManager.ScheduledAlarm alarmFor(long taskId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			// The trailing comma in the prefix keeps task 1 from matching 1,12,. Canceled
			// PendingIntents can stay in the shadow's list, so they are skipped; the last match
			// wins.
			if (!shadowOf(a.operation).isCanceled() && i.getAction().startsWith("1," + taskId + ",")) {
				// Every matching alarm must target NotifScheduler.
				assertEquals(NotifScheduler.class.getName(), i.getComponent().getClassName());
				found = a;
			}
		}
		return found;
	}

	/** Fires the alarm as the phone does and runs the service start it sends. */
	void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Firing only records a started service, so the service is built from that intent and
		// onHandleIntent runs here, synchronously.
		shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(NotifScheduler.class, intent).create().get().onHandleIntent(intent);
	}

	NotificationManager nm() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	RemView startRemView(long taskId) {
		Intent intent = new Intent(context, RemView.class);
		intent.putExtra("notification_type", 1L);
		intent.putExtra("notification_id", taskId);
		// Type 1 as a long and the task id, the same extras the notification's content intent
		// carries.
		return TestHost.launch(RemView.class, intent).get();
	}

	@Test
	public void taskReminderIsScheduledFiredAndCancelled() {
		// Rounds now down to a whole minute and adds 60 minutes: at 10:17:42 this gives 11:17:00.
		long remTime = (System.currentTimeMillis() / 60000L + 60L) * 60000L;
		long a = insertTask("Call the bank", remTime, 0);
		long b = insertTask("No reminder", 0, 0);

		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(a);
		assertEquals(remTime, alarm.triggerAtTime);
		// A task without a reminder gets no alarm.
		assertNull(alarmFor(b));

		fire(alarm);
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		assertEquals(1, shadowOf(nm()).getAllNotifications().size());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RemView.class.getName(), open.getComponent().getClassName());
		// The notification opens RemView for this task with type 1.
		assertEquals(a, open.getLongExtra("notification_id", 0));
		assertEquals(1L, open.getLongExtra("notification_type", 0));

		// completing the task removes its notification
		ContentValues done = new ContentValues();
		// Status 2 marks the task done; the boot test below also counts open tasks with status<>2.
		done.put("status", 2);
		context.getContentResolver().update(ContentUris.withAppendedId(TasksProvider.CONTENT_URI, a), done, null, null);
		// The provider update alone clears the notification; the test never calls the notification
		// manager.
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());

		// clearing the reminder of a pending one cancels its alarm
		long c = insertTask("Later", remTime + hour, 0);
		assertNotNull(alarmFor(c));
		ContentValues off = new ContentValues();
		off.put("remset", 0);
		context.getContentResolver().update(ContentUris.withAppendedId(TasksProvider.CONTENT_URI, c), off, null, null);
		assertNull(alarmFor(c));
	}

	@Test
	public void remViewShowsTaskAndSnoozeMovesTheAlarm() {
		Calendar due = DateUtils.startOfTodayCalendar();
		due.add(Calendar.DAY_OF_MONTH, 2);
		long due2 = DateUtils.localFieldsToUtcDate(due.getTime()).getTime();
		// The reminder lies an hour in the past, and the task is due two days after the start of
		// today.
		long a = insertTask("Pay rent", System.currentTimeMillis() - hour, due2);

		RemView view = startRemView(a);
		assertEquals("Pay rent", ((TextView) view.findViewById(R.id.rem_text)).getText().toString());
		// The due-date text ends in (2), matching the two days added above.
		assertTrue(((TextView) view.findViewById(R.id.rem_duedate)).getText().toString().endsWith("(2)"));

		ListView delays = (ListView) view.findViewById(R.id.rem_ldelays);
		// Fifteen delay choices; item 4 is the one-hour entry.
		assertEquals(15, delays.getAdapter().getCount());
		long before = System.currentTimeMillis();
		shadowOf(delays).performItemClick(4); // one hour
		long at = alarmFor(a).triggerAtTime;
		// The click happens between before and the current time, so the new trigger must lie in
		// that window shifted by one hour.
		assertTrue(at >= before + hour && at <= System.currentTimeMillis() + hour);
		// Picking a delay also closes the view.
		assertTrue(view.isFinishing());

		// a reschedule keeps the snoozed time
		Notifications.scheduleTaskReminder(context, a);
		assertEquals(at, alarmFor(a).triggerAtTime);
	}

	@Test
	public void remViewCloseSwitchesReminderOffAndOpenViewsTask() {
		long a = insertTask("Water plants", System.currentTimeMillis() + hour, 0);

		RemView view = startRemView(a);
		// Close cancels the alarm, shows the reminder_disabled toast and writes remset 0 to the
		// row, as the checks below confirm.
		view.findViewById(R.id.rem_bclose).performClick();
		assertNull(alarmFor(a));
		assertEquals(context.getString(R.string.reminder_disabled), ShadowToast.getTextOfLatestToast());
		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, a);
		try (Cursor cur = context.getContentResolver().query(uri, new String[] {"remset"}, null, null, null)) {
			cur.moveToFirst();
			assertEquals(0, cur.getInt(0));
		}

		view = startRemView(a);
		// Open starts an ACTION_VIEW for this task's content URI.
		view.findViewById(R.id.rem_bopen).performClick();
		Intent started = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(uri, started.getData());
	}

	@Test
	public void repeatAndInsistentPreferencesTakeEffect() {
		// commit writes synchronously, so the service sees both values when the alarm fires.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("PREFS_TASKS_INSISTENT_REMINDER", true)
				.putString("PREFS_TASKS_REPEAT_REMINDER", "10").commit();
		long a = insertTask("Take pills", System.currentTimeMillis() + hour, 0);

		long before = System.currentTimeMillis();
		fire(alarmFor(a));
		Notification n = shadowOf(nm()).getAllNotifications().get(0);
		// The insistent preference shows up as FLAG_INSISTENT on the posted notification.
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		long next = alarmFor(a).triggerAtTime;
		// With the repeat preference at "10", the next alarm is set ten minutes after the firing,
		// within the time the call took.
		assertTrue(next >= before + 10 * 60000L && next <= System.currentTimeMillis() + 10 * 60000L);

		// a dismissed reminder does not repeat
		Notifications.setReminderDismissed(context, 1, a, true);
		assertNull(alarmFor(a));
		// Dismissing also removes the notification.
		assertEquals(0, shadowOf(nm()).getAllNotifications().size());
	}

	@Test
	public void bootInitializeSetsDailyRecalculationReschedulesAndExpands() {
		long remTime = System.currentTimeMillis() + hour;
		long a = insertTask("Dentist", remTime, 0);
		ContentValues v = new ContentValues();
		v.put("subject", "Daily walk");
		v.put("isrecur", 1);
		v.put("rtype", 0);
		v.put("rinterv", 1);
		// A recurring task with rtype 0 and interval 1 whose pattern started five days ago and
		// whose due date passed three days ago.
		v.put("rpatstad", DateUtils.localFieldsToUtcDate(new java.util.Date(System.currentTimeMillis() - 5 * 24 * hour)).getTime());
		v.put("duedate", DateUtils.localFieldsToUtcDate(new java.util.Date(System.currentTimeMillis() - 3 * 24 * hour)).getTime());
		long r = ContentUris.parseId(context.getContentResolver().insert(TasksProvider.CONTENT_URI, v));
		// Auto-expand must be on before the boot chain runs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("PREFS_AUTO_EXPAND_TASKS", true).commit();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling a's alarm leaves the boot chain as the only thing that can bring it back.
		am.cancel(alarmFor(a).operation);
		assertNull(alarmFor(a));

		// The boot receiver schedules an INITIALIZE alarm, which is found and fired like any
		// reminder.
		new BrReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm boot = null;
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) {
			if ("cz.briretia.intent.action.INITIALIZE".equals(shadowOf(al.operation).getSavedIntent().getAction())) {
				boot = al;
			}
		}
		fire(boot);

		// The reminder returns at its original time.
		assertEquals(remTime, alarmFor(a).triggerAtTime);
		Calendar tomorrow = DateUtils.startOfTodayCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The RECALCULATE alarm is expected at the start of tomorrow plus 50 seconds.
		tomorrow.set(Calendar.SECOND, 50);
		boolean recalc = false;
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) {
			// |= sets recalc if any scheduled alarm matches both the action and the time.
			recalc |= "cz.briretia.intent.action.RECALCULATE".equals(shadowOf(al.operation).getSavedIntent().getAction())
					&& al.triggerAtTime == tomorrow.getTimeInMillis();
		}
		assertTrue(recalc);
		try (Cursor cur = context.getContentResolver().query(TasksProvider.CONTENT_URI, new String[] {"_id"},
				"parid=? AND status<>2", new String[] {String.valueOf(r)}, null)) {
			// Expanding the recurring task leaves two open child tasks whose parid is r.
			assertEquals(2, cur.getCount());
		}
	}
}
