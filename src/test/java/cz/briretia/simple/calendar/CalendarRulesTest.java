/*
 * Checks the Duration and RecurrenceRule parsers and writers, the event's value-map round trip and
 * the attendee string parser, all without a provider. Durations convert between milliseconds and
 * RFC 5545 text. Rules are parsed against a start calendar that fills in their missing parts, then
 * written back out with every part explicit. utc builds each start at 09:00 UTC of the given day,
 * with months counted from 1.
 */
package cz.briretia.simple.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/** RFC 5545 durations and recurrence rules as the adapter stores them in the calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	/**
	 * A malformed string makes parse throw IllegalArgumentException, which the loop of bad inputs
	 * relies on.
	 */
	static long parse(String s) {
		Duration d = new Duration();
		d.parse(s);
		return d.getMillis();
	}

	@Test
	public void durationsParseAndFormat() {
		assertEquals(7 * 86400000L, parse("P1W"));
		assertEquals(86400000L + 2 * 3600000L, parse("P1DT2H"));
		assertEquals(-15 * 60000L, parse("-PT15M"));
		assertEquals(3600000L, parse("P3600S")); // the platform's own form, without "T"
		assertEquals(90 * 60000L + 5000L, parse("pt1h30m5s"));
		// Each of these is rejected: a missing "P", nothing after "P" or "T", an unknown unit, a
		// number without a unit, and a Y unit.
		for (String bad : new String[] { "1H", "P", "PT", "PX", "P1", "P1Y" }) {
			try {
				parse(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		assertEquals("PT1H30M", new Duration(90 * 60000L).toDurationString());
		assertEquals("P2D", new Duration(2 * 86400000L).toDurationString());
		// 86405000 ms is one day and five seconds; zero is still written as "PT0S".
		assertEquals("P1DT5S", new Duration(86405000L).toDurationString());
		assertEquals("-PT15M", new Duration(-15 * 60000L).toDurationString());
		assertEquals("PT0S", new Duration(0).toDurationString());
	}

	static GregorianCalendar utc(int y, int m, int d) {
		GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear drops the current time's seconds and milliseconds, so starts compare exactly.
		c.clear();
		c.set(y, m - 1, d, 9, 0);
		return c;
	}

	@Test
	public void rulesTakeMissingPartsFromTheStartAndWriteThemOut() {
		// 2025-01-01 is a Wednesday
		RecurrenceRule weekly = new RecurrenceRule("RRULE:FREQ=WEEKLY;UNTIL=20250131T090000Z", utc(2025, 1, 1), false);
		// BYDAY and INTERVAL are missing, so they come from the start: its weekday gives mask
		// 0x08, and the interval defaults to 1.
		assertEquals(1, weekly.recurrenceType);
		assertEquals(0x08, weekly.dayOfWeekMask);
		assertEquals(1, weekly.interval);
		assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=WE;UNTIL=20250131T090000Z", weekly.toRrule());

		RecurrenceRule monthly = new RecurrenceRule("FREQ=MONTHLY;COUNT=3", utc(2025, 1, 15), false);
		assertEquals(2, monthly.recurrenceType);
		// The day of month, 15, comes from the start because the rule has no BYMONTHDAY.
		assertEquals(15, monthly.dayOfMonth);
		assertEquals(3, monthly.occurrences);
		assertEquals("FREQ=MONTHLY;INTERVAL=1;BYMONTHDAY=15;COUNT=3", monthly.toRrule());

		RecurrenceRule lastFriday = new RecurrenceRule("FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR", utc(2025, 1, 31), false);
		assertEquals(3, lastFriday.recurrenceType);
		assertEquals(0x20, lastFriday.dayOfWeekMask);
		// BYDAY=-1FR is held as instance 5 and written back as BYDAY=FR with BYSETPOS=-1.
		assertEquals(5, lastFriday.instance);
		assertEquals("FREQ=MONTHLY;INTERVAL=2;BYDAY=FR;BYSETPOS=-1", lastFriday.toRrule());

		RecurrenceRule yearly = new RecurrenceRule("FREQ=YEARLY;UNTIL=20300101", utc(2025, 3, 8), true);
		assertEquals(5, yearly.recurrenceType);
		assertEquals(3, yearly.monthOfYear);
		assertEquals(8, yearly.dayOfMonth);
		// a date-only end reaches to the last second of that day
		assertEquals(utc(2030, 1, 1).getTimeInMillis() - 9 * 3600000L + 86399000L, yearly.endDate.getTimeInMillis());
		// The date-only UNTIL is written back as a date, the same way it came in.
		assertEquals("FREQ=YEARLY;INTERVAL=1;BYMONTH=3;BYMONTHDAY=8;UNTIL=20300101", yearly.toRrule());

		RecurrenceRule secondTuesday = new RecurrenceRule("FREQ=YEARLY;BYMONTH=11;BYDAY=TU;BYSETPOS=2", utc(2025, 11, 11), false);
		assertEquals(6, secondTuesday.recurrenceType);
		assertEquals(2, secondTuesday.instance);
		assertEquals(11, secondTuesday.monthOfYear);

		try {
			// An unsupported frequency is refused with IllegalArgumentException.
			new RecurrenceRule("FREQ=SECONDLY", utc(2025, 1, 1), false);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void eventMapKeepsTheRecurrenceEndOnTheWayBack() {
		CalendarEvent ev = new CalendarEvent();
		ev.start = utc(2025, 1, 1).getTime();
		ev.setRecurrenceRule("FREQ=DAILY;UNTIL=20250131T090000Z");
		// The event passes through toValues and the value constructor twice, covering both
		// directions.
		CalendarEvent back = new CalendarEvent(new CalendarEvent(ev.toValues()).toValues());
		assertEquals(ev.recurrence.endDate.getTime(), back.recurrence.endDate.getTime());
	}

	@Test
	public void attendeeStringsSkipBrokenRecords() {
		// Records are separated by "|~~" and fields by "|~"; of the four records, two are expected
		// to be dropped, the bare "bad" among them.
		java.util.ArrayList<Attendee> list = CalendarAdapter.parseAttendees("A|~a@x|~1|~1|~1|~~bad|~~|~b@x|~2|~x|~1|~~|~c@x|~0|~2|~1");
		assertEquals(2, list.size());
		assertEquals("a@x", list.get(0).email);
		assertEquals("", list.get(1).name);
		assertEquals(2, list.get(1).role);
		assertEquals(1, list.get(1).rsvp);
	}
}
