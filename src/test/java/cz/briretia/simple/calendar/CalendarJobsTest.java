/*
 * Exercises the calendar adapter against the calendar provider that TestHost registers, then the
 * two screens that list and edit the app's calendars. Each test creates its calendars through the
 * adapter and looks them up by account name. row reads provider columns back as text, so a whole
 * state compares in one assert. The first test walks one event through save, read-back, a change
 * on the phone, marking it clean and synced, deletion and purge. The screen tests launch CalView
 * and CalEdit and check what they write to the provider and to the sync log.
 */
package cz.briretia.simple.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.categories.CategoryColors;
import cz.briretia.simple.sync.CalendarSyncFactory;
import cz.briretia.simple.sync.SyncDb;
import cz.briretia.util.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
	Context app;
	CalendarAdapter adapter;

	@Before
	public void setUp() {
		TestHost.preparePhone();
		app = RuntimeEnvironment.getApplication();
		adapter = CalendarSyncFactory.getCalendarAdapter(app);
	}

	/** One provider row as "column=value;..." for the given columns. */
	String row(Uri uri, String... columns) {
		Cursor c = app.getContentResolver().query(uri, columns, null, null, null);
		try {
			// An empty result gives null, which the purge and delete checks use to prove a row is
			// gone.
			if (!c.moveToFirst())
				return null;
			StringBuilder sb = new StringBuilder();
			// Values come back in the order the columns were given, each followed by ';'. For
			// example, rrule and duration read as "rrule=...;duration=PT1H30M;".
			for (int i = 0; i < columns.length; i++)
				sb.append(columns[i]).append('=').append(c.getString(i)).append(';');
			return sb.toString();
		} finally {
			c.close();
		}
	}

	@Test
	public void adapterKeepsAWeeklyEventAndItsSyncState() {
		// On the platform level the tests run at, the factory is expected to return the modern
		// adapter.
		assertTrue(adapter instanceof CalendarAdapterModern);
		adapter.createCalendar("Me@Example.com", "UTC", CategoryColors.colorFor(3));
		long calId = adapter.findCalendarId("me@example.com");
		CalendarEvent ev = new CalendarEvent();
		ev.title = "Standup";
		ev.location = "Room 1";
		ev.start = new Date(1735722000000L); // 2025-01-01 09:00 UTC, a Wednesday
		ev.duration = 90 * 60000L;
		ev.setRecurrenceRule("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10");
		ev.organizer = "me@example.com";
		ev.attendees = "Ann|~ann@example.com|~1|~1|~1";
		ev.hasAlarm = 1;
		ev.reminderMinutes = 15;
		ev.categories = "Work";
		// saveEvent fills in ev.eventId, which every read below uses.
		adapter.saveEvent(calId, "me@example.com", ev);

		CalendarEvent back = adapter.getEvent(ev.eventId);
		assertEquals("Standup", back.title);
		assertEquals("Room 1", back.location);
		assertEquals(ev.start, back.start);
		assertEquals(90 * 60000L, back.duration);
		assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10", back.recurrence.toRrule());
		assertEquals(15, back.reminderMinutes);
		assertEquals("Work", back.categories);
		// one stored attendee besides the organizer: the organizer is written as a second one
		assertEquals("Ann|~ann@example.com|~1|~1|~1|~~|~me@example.com|~2|~1|~1", back.attendees);
		Uri evUri = Uri.parse("content://com.android.calendar/events/" + ev.eventId);
		// The 90-minute duration is stored in the provider as the RFC 5545 string PT1H30M, next to
		// the unchanged rule.
		assertEquals("rrule=FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=10;duration=PT1H30M;",
				row(evUri, "rrule", "duration"));

		// a change on the phone marks it dirty; the sync marks it clean and synced
		ContentValues v = new ContentValues();
		v.put("title", "Daily");
		ContentResolver cr = app.getContentResolver();
		cr.update(evUri, v, null, null);
		// The update above went through the plain resolver, not as a sync adapter, and the second
		// column of the dirty cursor is expected to show the resulting flag as 1.
		Cursor dirty = adapter.getDirtyEvents(calId);
		assertTrue(dirty.moveToFirst());
		assertEquals(1, dirty.getInt(1));
		dirty.close();
		adapter.markEventClean(ev.eventId);
		adapter.markEventSynced(ev.eventId);
		// After both calls the event is clean and its _sync_id holds its own id; for example,
		// event 7 would read "dirty=0;_sync_id=7;".
		assertEquals("dirty=0;_sync_id=" + ev.eventId + ";", row(evUri, "dirty", "_sync_id"));

		// deleted on the phone: only flagged, until the sync purges it with its attendees
		cr.delete(evUri, null, null);
		// The row still reads back after the delete, only with deleted=1.
		assertEquals("deleted=1;", row(evUri, "deleted"));
		adapter.purgeDeletedEvents();
		assertNull(row(evUri, "_id"));
		// The attendees URI is queried without a filter, so null means no attendee row of any
		// event remains.
		assertNull(row(Uri.parse("content://com.android.calendar/attendees"), "_id"));
	}

	/** A weekly event from Newfoundland, three and a half hours west of UTC, keeps a zone of that offset. */
	@Test
	public void weeklyEventKeepsAZoneWestOfUtcWithMinutes() {
		adapter.createCalendar("me@example.com", "UTC", CategoryColors.colorFor(3));
		CalendarEvent ev = new CalendarEvent();
		ev.title = "Call";
		ev.start = new Date(1735722000000L);
		ev.duration = 60 * 60000L;
		ev.setRecurrenceRule("FREQ=WEEKLY;COUNT=2");
		ev.organizer = "me@example.com";
		// The zone id is turned into a zone named by its offset, which the assert below parses
		// back out of the provider.
		ev.timezone = DateUtils.formatTimeZoneOffset("America/St_Johns");
		adapter.saveEvent(adapter.findCalendarId("me@example.com"), "me@example.com", ev);
		String zone = row(Uri.parse("content://com.android.calendar/events/" + ev.eventId), "eventTimezone");
		// row gives "eventTimezone=<zone>;", so substring(14, length - 1) drops the 14 characters
		// of "eventTimezone=" and the final ';'. The expected -12600000 ms is minus three and a
		// half hours.
		assertEquals(-12600000, TimeZone.getTimeZone(zone.substring(14, zone.length() - 1)).getRawOffset());
	}

	@Test
	public void eventWithoutOrganizerSavesAndAMovedInstanceOfItReadsBack() {
		adapter.createCalendar("me@example.com", "UTC", CategoryColors.colorFor(3));
		long calId = adapter.findCalendarId("me@example.com");
		CalendarEvent series = new CalendarEvent();
		series.title = "Gym";
		series.start = new Date(1735722000000L);
		series.duration = 3600000L;
		series.setRecurrenceRule("FREQ=DAILY;COUNT=5");
		adapter.saveEvent(calId, "me@example.com", series);
		// A series saved without an organizer reads back with a null organizer, not with the
		// account name.
		assertNull(adapter.getEvent(series.eventId).organizer);

		CalendarEvent moved = new CalendarEvent();
		moved.title = "Gym later";
		moved.start = new Date(1735812000000L);
		// The moved instance gives an end instead of a duration: end minus start is 3600000 ms,
		// one hour.
		moved.end = new Date(1735815600000L);
		moved.organizer = "me@example.com";
		moved.originalEventId = series.eventId;
		// originalDate is series.start plus 86400000 ms, so it names the second daily occurrence;
		// the moved start lies one hour after it.
		moved.originalDate = new Date(1735808400000L);
		adapter.saveEvent(calId, "me@example.com", moved);
		// Unlike its series, the exception keeps the organizer it was given.
		assertEquals("me@example.com", adapter.getEvent(moved.eventId).organizer);
	}

	@Test
	public void calendarListShowsTheAppCalendarsWithTheirColours() {
		adapter.createCalendar("work@example.com", "UTC", CategoryColors.colorFor(3));
		adapter.createCalendar("Home@Example.com", "UTC", CategoryColors.colorFor(8));
		CalView view = TestHost.launch(CalView.class, null).get();
		// the app's calendar adapter exists on this Android: no blocking dialog
		assertNull(ShadowDialog.getLatestDialog());
		ListView list = view.getListView();
		// Only the two app calendars are listed, work before home, so the list is not sorted by
		// name.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("work@example.com", ((TextView) first.findViewById(R.id.cai_text1)).getText().toString());
		// The stored colour is mapped back to its palette index, so colorFor(3) shows as index 3.
		assertEquals(3, ((RectC) first.findViewById(R.id.cai_color)).getColorIndex());
		assertEquals("home@example.com", ((TextView) second.findViewById(R.id.cai_text1)).getText().toString());
		assertEquals(8, ((RectC) second.findViewById(R.id.cai_color)).getColorIndex());

		// The item click must start CalEdit with the clicked calendar's id in the "id" extra.
		list.performItemClick(second, 1, 1);
		Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(CalEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals(adapter.findCalendarId("home@example.com"), edit.getLongExtra("id", 0));
	}

	@Test
	public void calendarEditSetsColourAndReadOnlyThenDeletesWithLogRows() {
		adapter.createCalendar("me@example.com", "UTC", CategoryColors.colorFor(3));
		long id = adapter.findCalendarId("me@example.com");
		Uri calUri = Uri.parse("content://com.android.calendar/calendars/" + id);
		Intent intent = new Intent(app, CalEdit.class).putExtra("id", id);

		CalEdit edit = TestHost.launch(CalEdit.class, intent).get();
		assertEquals("me@example.com", ((TextView) edit.findViewById(R.id.cae_name)).getText().toString());
		CheckBox readOnly = (CheckBox) edit.findViewById(R.id.cae_ronly);
		assertFalse(readOnly.isChecked());
		((LinearLayout) edit.findViewById(R.id.cae_gal)).getChildAt(4).performClick();
		// Tapping the fifth swatch is expected to select colour index 5.
		assertEquals(5, ((RectC) edit.findViewById(R.id.cae_color)).getColorIndex());
		readOnly.setChecked(true);
		// Save writes to the provider and finishes the screen. The colour is stored as its
		// colorFor value rather than the index, and the read-only box as calendar_access_level
		// 100.
		assertTrue(shadowOf(edit).clickMenuItem(R.id.ce_save));
		assertTrue(edit.isFinishing());
		assertEquals("calendar_color=" + CategoryColors.colorFor(5) + ";calendar_access_level=100;",
				row(calUri, "calendar_color", "calendar_access_level"));

		// Two sync log rows of type 6 are added, one naming this calendar in fldr and one naming
		// another folder; deleting the calendar must remove only the first.
		ContentValues log = new ContentValues();
		log.put("type", 6);
		log.put("iid", 1);
		log.put("mdate", 1);
		log.put("act", 0);
		log.put("accid", 1);
		log.put("fldr", "me@example.com");
		SyncDb.insertLogEntry(app, log);
		log.put("fldr", "other@example.com");
		SyncDb.insertLogEntry(app, log);

		edit = TestHost.launch(CalEdit.class, intent).get();
		// The reopened editor reads the read-only state back from the provider.
		assertTrue(((CheckBox) edit.findViewById(R.id.cae_ronly)).isChecked());
		assertTrue(shadowOf(edit).clickMenuItem(R.id.ce_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs whatever the confirm click queued on the main looper before the provider and
		// the log are checked.
		TestHost.idle();
		assertNull(row(calUri, "_id"));
		Cursor logs = SyncDb.queryLogs(app, new String[] { "fldr" }, "type=6", null);
		assertEquals(1, logs.getCount());
		logs.moveToFirst();
		assertEquals("other@example.com", logs.getString(0));
		logs.close();
	}
}
