/*
 * Runs on an IntentService worker thread and dispatches on the intent action. INITIALIZE arms the
 * daily recalculation alarm, reschedules open task reminders and expands recurring tasks.
 * RECALCULATE expands tasks and then broadcasts a package-scoped WREFRESH. TRIGGERWREFRESH only
 * broadcasts. Any other action is read as a comma-separated reminder request. The
 * KEY_SCHEDULER_ACTIVITY preference timestamp is shared state that limits expansion to one pass
 * per calendar day, and each pass re-arms the next day's alarm.
 */
package cz.briretia.notifs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import cz.briretia.simple.tasks.Task;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class NotifScheduler extends IntentService {
	public NotifScheduler() {
		super("Scheduler");
	}
	
	/**
	 * Inserts a fresh occurrence for each overdue recurring child task, still within its series,
	 * when auto-expansion is enabled, skipping the work if it already ran since the start of
	 * today.
	 */
	private synchronized void expandRecurringTasks() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		// last run
		long lastRun = prefs.getLong("KEY_SCHEDULER_ACTIVITY", 0);
		// A missing preference defaults to 0, which is far before today, so the first ever call
		// always proceeds.
		Calendar lastRunCal = DateUtils.toMinuteCalendar(new Date(lastRun));
		if (lastRunCal.after(DateUtils.startOfTodayCalendar())) {
			return;
		}
		
		// store current time as last run
		{
			// The timestamp is committed before any insert, so an exception later in this pass
			// still blocks a retry until tomorrow.
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong("KEY_SCHEDULER_ACTIVITY", System.currentTimeMillis());
			ed.commit();
		}
		
		// set next alarm
		scheduleRecalculation();
		
		GregorianCalendar startOfToday = DateUtils.startOfTodayCalendar();
		
		boolean expandTasks = prefs.getBoolean("PREFS_AUTO_EXPAND_TASKS", false);
		if (!expandTasks) {
			return;
		}
		
		// create tasks
		Cursor cursor = null;
		try {
			
			// The selection picks recurring, not-status-2 tasks that have a positive parent and
			// order 0; the check below repeats part of this per row.
			cursor = this.getContentResolver().query(TasksProvider.CONTENT_URI, Task.projection, "isrecur=1 AND status<>2 AND parid IS NOT NULL AND ordr=0 AND parid>0", null, null);
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Task task = new Task();
				task.loadFromCursor(cursor, false);
				
				// A task with no start or due date falls back to the epoch, so it always counts as
				// earlier than today.
				Date time = task.startDate != null ? task.startDate : task.dueDate;
				if (time == null) {
					time = new Date(0);
				}
				
				// Tasks flagged recurRegenerate are never expanded here.
				if (task.parentId > 0 && task.order == 0L && time.before(startOfToday.getTime()) && !task.recurRegenerate) {
					Task newTask = task.copy();
					newTask.rescheduleDates();
					newTask.status = 0;
					newTask.percentComplete = 0;

					Task nextOccurence = newTask.copy();
					// The next occurrence is computed on a separate copy only to test it against
					// the series end date; newTask itself keeps the rescheduled dates.
					boolean skipFirst = nextOccurence.recurEndDate != null;
					nextOccurence.updateRecurrence(skipFirst);

					Date ref = nextOccurence.startDate != null ? nextOccurence.startDate : nextOccurence.dueDate;
					// With no dates on the next occurrence, the current time is used as its
					// reference.
					if(ref == null) {
					    ref = new Date();
                    }

					// Example: the next occurrence starts the day after recurEndDate, so ref.after
					// is true and nothing is inserted unless the task repeats forever.
					if (newTask.isRepeatingForever() || !ref.after(nextOccurence.recurEndDate)) {
						getContentResolver().insert(TasksProvider.CONTENT_URI, newTask.toContentValues());
					}
				}
			}			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Passes the id in the first projection column of every not-status-2 task with a reminder flag
	 * and time to Notifications.scheduleTaskReminder.
	 */
	private synchronized void rescheduleReminders() {
		Cursor cursor = null;
		try {
			cursor = this.getContentResolver().query(TasksProvider.CONTENT_URI, Task.projection, "remset=1 AND status<>2 AND remtime IS NOT NULL", null, null);
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				Task task = new Task();
				task.loadFromCursor(cursor, false);
				
				Notifications.scheduleTaskReminder(this, cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Arms RECALCULATE for the next day: start of today plus one day with seconds set to 50, e.g.
	 * start 00:00:00 gives 00:00:50 tomorrow.
	 */
	private synchronized void scheduleRecalculation() {
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		
		Intent recalculateIntent = new Intent(this, NotifScheduler.class);
		recalculateIntent.setAction("cz.briretia.intent.action.RECALCULATE");
		
		// Same request code and FLAG_CANCEL_CURRENT, so repeated calls replace the pending alarm
		// rather than adding more.
		PendingIntent p = PendingIntent.getService(this, 0, recalculateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Calendar start = DateUtils.startOfTodayCalendar();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.SECOND, 50);
		alarm.set(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), p);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		 String action = intent.getAction();

		 Log.d("LocalSync", "notification scheluder action: " + action);
		 
		 if (action.equals("cz.briretia.intent.action.INITIALIZE")) {
			 scheduleRecalculation();
			 rescheduleReminders();
			 expandRecurringTasks();
		 } else if (action.equals("cz.briretia.intent.action.RECALCULATE")) {
			 expandRecurringTasks();
			 sendBroadcast(new Intent("cz.briretia.intent.action.WREFRESH").setPackage(getPackageName()));
		 } else if (action.equals("cz.briretia.intent.action.TRIGGERWREFRESH")) {
			 sendBroadcast(new Intent("cz.briretia.intent.action.WREFRESH").setPackage(getPackageName()));
		 } else {
			// Example: "1,42,5000" gives type 1, task 42 and trigger 5000; fewer than three parts
			// or a non-numeric field is ignored, and extra parts are unused.
			String[] parts = action.split(",");
			if (parts.length < 3) {
				return;
			}
			long type, taskId;
			long triggerTime;
			
			try {
				type = Long.parseLong(parts[0]);
				taskId = Long.parseLong(parts[1]);
				triggerTime = Long.parseLong(parts[2]);
			} catch(Exception ex) {
				return;
			}
			
			// Only type 1 leads to a reminder; other types are silently dropped.
			if (type == 1) {
				Notifications.scheduleReminder(this, taskId, triggerTime);
			}
		}
	}

}
