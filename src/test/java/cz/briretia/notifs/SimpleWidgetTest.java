/*
 * Checks that the home-screen widget lists only open tasks that have already started, once the
 * task data changes. Tasks go in through the tasks content provider, and each write leaves a
 * refresh alarm scheduled. The test finds that alarm's intent, hands it to NotifScheduler by hand
 * and idles the main looper. It then reads the widget's views back from the app widget manager
 * shadow. Dates are whole days counted from the start of today, so the expectations hold on
 * whichever day the test runs.
 */
package cz.briretia.notifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import cz.briretia.simple.R;
import cz.briretia.simple.widgets.SimpleWidget;
import cz.briretia.simple.tasks.TaskView;
import cz.briretia.simple.tasks.TasksProvider;
import cz.briretia.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SimpleWidgetTest {
	/**
	 * Robolectric gives each test a fresh application, so the tasks provider starts empty and the
	 * widget starts on its empty-list text.
	 */
	final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Stores one task row. A null startInDays leaves datestart unset, and such tasks ("Overdue",
	 * "Today") are still expected on the widget.
	 */
	void insert(String subject, int status, int importance, int dueInDays, Integer startInDays) {
		ContentValues v = new ContentValues();
		v.put("subject", subject);
		v.put("status", status);
		v.put("importance", importance);
		v.put("duedate", day(dueInDays));
		if (startInDays != null) {
			v.put("datestart", day(startInDays));
		}
		context.getContentResolver().insert(TasksProvider.CONTENT_URI, v);
	}

	/**
	 * Turns a day offset into the provider's date value: today's local midnight is moved by offset
	 * days, and its local fields are then reread as a UTC instant. For example, -1 gives
	 * yesterday's midnight as UTC milliseconds.
	 */
	static long day(int offset) {
		Calendar c = DateUtils.startOfTodayCalendar();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return DateUtils.localFieldsToUtcDate(c.getTime()).getTime();
	}

	/** Runs the refresh that SyncAlarm scheduled after the last task write. */
	void runScheduledRefresh() {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent refresh = null;
		// If more than one refresh was scheduled, the last matching alarm is kept; the assert
		// below fails when no task write scheduled one.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if ("cz.briretia.intent.action.TRIGGERWREFRESH".equals(i.getAction())) {
				refresh = i;
			}
		}
		assertNotNull(refresh);
		// The service is built only to get an instance; onHandleIntent is called directly, so the
		// refresh runs synchronously on the test thread.
		Robolectric.buildService(NotifScheduler.class, refresh).create().get().onHandleIntent(refresh);
		// Widget updates posted to the main looper run here, before the caller reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	TextView row(View w, int id) {
		return (TextView) w.findViewById(id);
	}

	@Test
	public void widgetListsOpenStartedTasksAfterATaskChange() {
		ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(context));
		int id = wm.createWidget(SimpleWidget.class, R.layout.widget);
		// Before any task exists, the first row holds the empty-list text.
		assertEquals(context.getString(R.string.empty_list), row(wm.getViewFor(id), R.id.w_t1).getText().toString());

		insert("Overdue", 0, 2, -1, null);
		insert("Tomorrow", 0, 1, 1, -3);
		insert("Done", 2, 1, 0, null);
		insert("Not started", 0, 1, 3, 2);
		insert("Today", 0, 1, 0, null);
		// Expected result: "Done" (status 2) and "Not started" (start in two days) are left out.
		// The other three sort by due date rather than insertion order, so "Today", inserted last,
		// lands second.
		runScheduledRefresh();

		View w = wm.getViewFor(id);
		assertEquals("Overdue", row(w, R.id.w_t1).getText().toString());
		// The overdue task is drawn red, while a task due today is drawn white.
		assertEquals(Color.RED, row(w, R.id.w_t1).getCurrentTextColor());
		assertEquals("Today", row(w, R.id.w_t2).getText().toString());
		assertEquals(Color.WHITE, row(w, R.id.w_t2).getCurrentTextColor());
		assertEquals("Tomorrow", row(w, R.id.w_t3).getText().toString());
		// Only three tasks qualify, so the fourth row is hidden but keeps its space.
		assertEquals(View.INVISIBLE, row(w, R.id.w_t4).getVisibility());
		assertEquals(View.VISIBLE, w.findViewById(R.id.w_i1).getVisibility());
		assertEquals(View.GONE, w.findViewById(R.id.w_l2).getVisibility());

		// Tapping the widget body opens the task list activity.
		w.findViewById(R.id.w_wmain).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TaskView.class.getName(), started.getComponent().getClassName());
	}
}
