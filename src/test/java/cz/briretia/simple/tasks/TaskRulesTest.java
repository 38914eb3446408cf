/*
 * Checks task rules that sit below the screens: the view filters in NoteFilter, next-occurrence
 * date math in Task.rescheduleDates and updateRecurrence, and what TasksProvider does on insert,
 * update and delete. The provider checks cover series parent and order, completion fields, the
 * next occurrence, modification time and reminder alarms. Rows go in through the content resolver
 * the way the editor saves them and are read back by subject or with Task.loadTask. The static
 * helpers are shared with TaskScreensTest. Dates are built in the default time zone, and tests
 * that change the zone restore it in finally.
 */
package cz.briretia.simple.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cz.briretia.simple.data.NoteFilter;
import cz.briretia.simple.data.Selection;
import cz.briretia.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

	static ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static Date day(int year, int month, int dayOfMonth) {
		// Calendar months are 0-based, so month is shifted: day(2024, 3, 6) is 6 March 2024 at
		// local midnight.
		return new GregorianCalendar(year, month - 1, dayOfMonth).getTime();
	}

	static Date fromToday(int days) {
		// Counts days from the local start of today; a negative value gives past days.
		return DateUtils.addDays(DateUtils.startOfTodayCalendar(), days).getTime();
	}

	static String ymd(Date date) {
		// A null date prints as "-" so that a missing date can be compared as text; the format
		// uses the default time zone.
		return date == null ? "-" : new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	static Task task(String subject, int status, Date due, String categories) {
		Task t = new Task();
		t.subject = subject;
		t.status = status;
		t.importance = 1;
		t.dueDate = due;
		t.categories = categories;
		return t;
	}

	/** A daily series of the given length (0 = forever) starting and due on start. */
	static Task daily(String subject, Date start, int occurrences) {
		Task t = task(subject, 0, start, null);
		t.recurring = true;
		t.recurType = 0;
		t.recurInterval = 1;
		t.recurStartDate = start;
		t.recurOccurrences = occurrences;
		return t;
	}

	/** Inserts as TaskEdit saves a new task: parent and order are left to the provider. */
	static long insert(Task t) {
		ContentValues v = t.toContentValues();
		// With parid and ordr removed, the provider assigns both;
		// completingSeriesHeadMakesNextUntilTheSeriesEnds expects the head to get its own id as
		// parent and order 0.
		v.remove("parid");
		v.remove("ordr");
		// parseId reads the new row id from the last path segment of the returned uri.
		return ContentUris.parseId(cr().insert(TasksProvider.CONTENT_URI, v));
	}

	static Uri uri(long id) {
		return ContentUris.withAppendedId(TasksProvider.CONTENT_URI, id);
	}

	static Task load(long id) {
		return Task.loadTask(RuntimeEnvironment.getApplication(), id);
	}

	/** Subjects of the rows matching selection, ordered by subject. */
	static List<String> subjects(String selection, String[] args) {
		// Subject sits at index 1 and also serves as the sort key, so results come out
		// alphabetically.
		Cursor c = cr().query(TasksProvider.CONTENT_URI, new String[] {"_id", "subject"}, selection, args, "subject");
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(1));
		c.close();
		return out;
	}

	static void setStatus(long id, int status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// Updates only the status on the single-row uri; the provider's reactions to status
		// changes are what the tests observe.
		cr().update(uri(id), v, null, null);
	}

	@Test
	public void eachViewFilterSelectsItsTasks() {
		TimeZone zone = TimeZone.getDefault();
		// west of UTC, where local midnight and the stored UTC fields differ
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// Subjects begin A to F, so sorting by subject lists matches in insertion order and
			// the expected strings read predictably.
			insert(task("A overdue", 0, fromToday(-1), null));
			insert(task("B done", 2, fromToday(-1), null));
			insert(task("C undated", 0, null, null));
			insert(task("D in progress", 1, fromToday(3), null));
			insert(task("E deferred today", 4, fromToday(0), null));
			insert(task("F later", 3, fromToday(8), null));
			String[] expected = {
				"[A overdue, B done, C undated, D in progress, E deferred today, F later]",
				"[A overdue, C undated, D in progress, F later]",
				"[A overdue, C undated, D in progress, E deferred today, F later]",
				"[D in progress, E deferred today]",
				"[A overdue]",
				"[B done]",
				"[A overdue, E deferred today]",
				"[A overdue, C undated, E deferred today]",
			};
			// Each filter needs an expected string, so adding a filter fails this count until it
			// is listed here.
			assertEquals(expected.length, NoteFilter.filters.length);
			for (int i = 0; i < expected.length; i++) {
				Selection s = NoteFilter.filters[i].createSelection();
				assertEquals("view " + i, expected[i], subjects(s.selection, s.selectionArgs).toString());
			}
			// a view filter without arguments merged into a search narrows it
			Selection search = new Selection("subject LIKE ?", new String[] { "%e%" });
			// All six subjects contain an "e" (LIKE in SQLite ignores ASCII case), so the search
			// alone keeps everything and the merged result equals filter 5 alone.
			search.andWith(NoteFilter.filters[5].createSelection());
			assertEquals("[B done]", subjects(search.selection, search.selectionArgs).toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void nextOccurrenceFollowsEachRecurrenceType() {
		// weekly on Monday and Thursday: start, due and reminder keep their distances
		Task t = task("w", 0, day(2024, 3, 6), null);
		t.recurring = true;
		t.recurType = 1;
		t.recurInterval = 1;
		// The mask bits are Monday and Thursday; from a start on Monday 4 March, the next masked
		// day is Thursday 7 March, three days later.
		t.recurWeekMask = 0x02 | 0x10;
		t.startDate = day(2024, 3, 4);
		t.recurStartDate = t.startDate;
		// This constructor takes the 0-based month directly, so 2 is March: the reminder is at
		// 09:30 on 5 March.
		t.reminderTime = new GregorianCalendar(2024, 2, 5, 9, 30).getTime();
		// The start moves 4 to 7 March, so the due date moves 6 to 9 and the reminder 5 to 8
		// March, keeping the same distances.
		t.rescheduleDates();
		assertEquals("2024-03-07 2024-03-09", ymd(t.startDate) + " " + ymd(t.dueDate));
		assertEquals(new GregorianCalendar(2024, 2, 8, 9, 30).getTime(), t.reminderTime);
		assertTrue(t.reminderSet);
		// every second week: past the week's last masked day, two weeks on
		t.recurInterval = 2;
		// With the start now on Thursday 7 March, the week's last masked day, an interval of 2
		// skips to Monday 18 March rather than 11 March.
		t.rescheduleDates();
		assertEquals("2024-03-18", ymd(t.startDate));

		// Worked cases: 30 Jan plus 3 days is 2 Feb; day 31 from 31 March is clamped to 30 April;
		// the second Tuesday (0x04) of April is the 9th; instance 5 of Friday (0x20) falls back to
		// April's last Friday, the 26th, since April 2024 has four; 29 February plus 12 months
		// becomes 28 February 2025; the first Monday of September 2025 is the 1st.
		Object[][] cases = {
			// type, interval, day of month, week mask, instance, month, from, expected
			{0, 3, 0, 0, 0, 0, day(2024, 1, 30), "2024-02-02"},
			{2, 1, 31, 0, 0, 0, day(2024, 3, 31), "2024-04-30"},
			{3, 1, 0, 0x04, 2, 0, day(2024, 3, 12), "2024-04-09"},
			{3, 1, 0, 0x20, 5, 0, day(2024, 3, 29), "2024-04-26"},
			{5, 12, 29, 0, 0, 2, day(2024, 2, 29), "2025-02-28"},
			{6, 12, 0, 0x02, 1, 9, day(2024, 9, 2), "2025-09-01"},
		};
		for (Object[] c : cases) {
			Task r = task("r", 0, (Date) c[6], null);
			r.recurring = true;
			r.recurType = (Integer) c[0];
			r.recurInterval = (Integer) c[1];
			r.recurDayOfMonth = (Integer) c[2];
			r.recurWeekMask = (Integer) c[3];
			r.recurInstance = (Integer) c[4];
			r.recurMonthOfYear = (Integer) c[5];
			r.recurStartDate = (Date) c[6];
			r.rescheduleDates();
			// The message names the type so that a failing case can be identified.
			assertEquals("type " + c[0], c[7], ymd(r.dueDate));
		}
	}

	@Test
	public void endDateEndsTheCountAndReminderFollowsStartWithoutDueDate() {
		// a count of 10 with an end date 4 days on: the end date ends the series
		Task t = daily("d", day(2024, 1, 1), 10);
		t.recurEndDate = day(2024, 1, 5);
		// A daily series from 1 January with an end date of 5 January covers days 1 to 5, so the
		// count drops from 10 to 5 and the end date stays.
		t.updateRecurrence(false);
		assertEquals(5, t.recurOccurrences);
		assertEquals("2024-01-05", ymd(t.recurEndDate));

		// start date and reminder, no due date: the reminder moves with the start
		Task s = daily("s", null, 0);
		s.startDate = day(2024, 3, 4);
		s.recurStartDate = s.startDate;
		s.reminderTime = new GregorianCalendar(2024, 2, 4, 9, 30).getTime();
		// The start moves from 4 to 5 March, the reminder follows to 5 March 09:30, and the due
		// date stays empty.
		s.rescheduleDates();
		assertEquals("2024-03-05 -", ymd(s.startDate) + " " + ymd(s.dueDate));
		assertEquals(new GregorianCalendar(2024, 2, 5, 9, 30).getTime(), s.reminderTime);
	}

	@Test
	public void completingSeriesHeadMakesNextUntilTheSeriesEnds() {
		long head = insert(daily("water", day(2024, 1, 10), 2));
		Task first = load(head);
		// A new series head is its own parent and has order 0.
		assertEquals(head, first.parentId);
		assertEquals(0, first.order);

		// Completing gives the row order -1, 100 percent and today's completion date, and adds
		// exactly one open row for the next occurrence.
		setStatus(head, 2);
		Task done = load(head);
		assertEquals(-1, done.order);
		assertEquals(100, done.percentComplete);
		assertEquals(ymd(DateUtils.startOfToday()), ymd(done.dateCompleted));
		List<String> open = subjects("status<>2", null);
		assertEquals(1, open.size());
		Cursor c = cr().query(TasksProvider.CONTENT_URI, Task.projection, "status<>2", null, null);
		Task next = new Task();
		next.loadFromCursor(c, true);
		c.close();
		// The next occurrence is due one day after 10 January, shares the head's parent id, and
		// opens at order 0 and status 0.
		assertEquals("2024-01-11", ymd(next.dueDate));
		assertEquals(head, next.parentId);
		assertEquals(0, next.order);
		assertEquals(0, next.status);

		// the second of two occurrences ends the series
		Cursor ids = cr().query(TasksProvider.CONTENT_URI, new String[] {"_id"}, "status<>2", null, null);
		ids.moveToFirst();
		// Completing the second occurrence of a two-occurrence series adds no new row, leaving two
		// rows in total, both completed.
		setStatus(ids.getLong(0), 2);
		ids.close();
		assertEquals(0, subjects("status<>2", null).size());
		assertEquals(2, subjects(null, null).size());

		// a series without end goes on; reopening clears the completion date
		long forever = insert(daily("forever", day(2024, 1, 10), 0));
		setStatus(forever, 2);
		assertEquals(1, subjects("status<>2", null).size());
		// Reopening to status 1 clears the completion date and sets 50 percent.
		setStatus(forever, 1);
		assertNull(load(forever).dateCompleted);
		assertEquals(50, load(forever).percentComplete);
	}

	/** Whether a reminder alarm ("type,id,time" for NotifScheduler) is set for the task. */
	static boolean reminderAlarm(long id) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			String action = shadowOf(a.operation).getSavedIntent().getAction();
			// The trailing comma in the prefix keeps id 1 from matching an alarm for id 12.
			if (action != null && action.startsWith("1," + id + ","))
				return true;
		}
		return false;
	}

	@Test
	public void providerKeepsModificationDateAndReminders() {
		Task t = task("call", 0, fromToday(2), null);
		t.reminderSet = true;
		// The reminder is one hour ahead, so its alarm lies in the future.
		t.reminderTime = new Date(System.currentTimeMillis() + 3600000L);
		// Taken before the insert, so the provider's modification time must be at or after it.
		long before = System.currentTimeMillis();
		long id = insert(t);
		assertEquals("vnd.android.cursor.item/vnd.example.task", cr().getType(uri(id)));
		assertTrue(load(id).modifiedTime >= before);
		assertTrue(reminderAlarm(id));

		// completing cancels the reminder, reopening sets it again, deleting removes the row
		setStatus(id, 2);
		assertFalse(reminderAlarm(id));
		setStatus(id, 0);
		assertTrue(reminderAlarm(id));
		// Delete reports one row removed, and the reminder alarm goes away with the row.
		assertEquals(1, cr().delete(uri(id), null, null));
		assertNull(load(id));
		assertFalse(reminderAlarm(id));
	}
}
