/*
 * The repeat pattern of an event in the fields the sync peer exchanges, read from and written to
 * an RFC 5545 RRULE. recurrenceType: 0 daily, 1 weekly, 2 monthly on dayOfMonth, 3 monthly on the
 * instance-th day of dayOfWeekMask, 5 yearly on dayOfMonth of monthOfYear, 6 yearly on the
 * instance-th day of dayOfWeekMask in monthOfYear. dayOfWeekMask: Sunday 0x01 up to Saturday
 * 0x40; instance 1 to 4, 5 for the last; monthOfYear 1 to 12. occurrences > 0 ends the rule after
 * that count, otherwise endDate (when set) is the last instant that may hold an occurrence; all-day
 * rules write it as a date.
 */
package cz.briretia.simple.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public final class RecurrenceRule
{
	private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

	public int recurrenceType;
	public int interval;
	public int dayOfWeekMask;
	public int dayOfMonth;
	public int instance;
	public int monthOfYear;
	public int occurrences;
	public GregorianCalendar endDate;
	private final boolean allDay;

	/**
	 * An empty rule for the event; the caller fills the fields.
	 */
	public RecurrenceRule(CalendarEvent event)
	{
		allDay = event.allDay == 1;
	}

	/**
	 * Parts the rule leaves out (the weekday of a weekly rule, the day and month of monthly and
	 * yearly ones) are taken from start. Throws IllegalArgumentException for an unknown FREQ.
	 */
	public RecurrenceRule(String rrule, GregorianCalendar start, boolean allDay)
	{
		this.allDay = allDay;
		interval = 1;
		String freq = null;
		String byDay = null;
		int setPos = 0;
		for (String part : rrule.trim().replaceFirst("^(?i)RRULE:", "").split(";")) {
			int eq = part.indexOf('=');
			if (eq < 0)
				continue;
			String key = part.substring(0, eq).trim().toUpperCase(Locale.US);
			String value = part.substring(eq + 1).trim().toUpperCase(Locale.US);
			if (key.equals("FREQ"))
				freq = value;
			else if (key.equals("INTERVAL"))
				interval = Integer.parseInt(value);
			else if (key.equals("COUNT"))
				occurrences = Integer.parseInt(value);
			else if (key.equals("UNTIL"))
				endDate = parseUntil(value, start.getTimeZone());
			else if (key.equals("BYDAY"))
				byDay = value;
			else if (key.equals("BYMONTHDAY"))
				dayOfMonth = Integer.parseInt(value.split(",")[0]);
			else if (key.equals("BYMONTH"))
				monthOfYear = Integer.parseInt(value.split(",")[0]);
			else if (key.equals("BYSETPOS"))
				setPos = Integer.parseInt(value.split(",")[0]);
		}
		if (byDay != null) {
			for (String day : byDay.split(",")) {
				String code = day.substring(day.length() - 2);
				for (int i = 0; i < DAYS.length; i++)
					if (DAYS[i].equals(code))
						dayOfWeekMask |= 1 << i;
				if (day.length() > 2)
					setPos = Integer.parseInt(day.substring(0, day.length() - 2).replace("+", ""));
			}
		}
		if (setPos != 0)
			instance = setPos < 0 ? 5 : setPos;

		if ("DAILY".equals(freq)) {
			recurrenceType = 0;
		} else if ("WEEKLY".equals(freq)) {
			recurrenceType = 1;
			if (dayOfWeekMask == 0)
				dayOfWeekMask = 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
		} else if ("MONTHLY".equals(freq) || "YEARLY".equals(freq)) {
			boolean yearly = "YEARLY".equals(freq);
			if (instance > 0 && dayOfWeekMask != 0) {
				recurrenceType = yearly ? 6 : 3;
			} else {
				recurrenceType = yearly ? 5 : 2;
				if (dayOfMonth == 0)
					dayOfMonth = start.get(Calendar.DAY_OF_MONTH);
			}
			if (yearly && monthOfYear == 0)
				monthOfYear = start.get(Calendar.MONTH) + 1;
		} else {
			throw new IllegalArgumentException("unsupported recurrence " + rrule);
		}
	}

	/**
	 * A date-only UNTIL ends at the last second of that day in UTC; a time without "Z" is read in
	 * the zone of the start.
	 */
	private static GregorianCalendar parseUntil(String value, TimeZone zone)
	{
		SimpleDateFormat format;
		if (value.length() == 8) {
			format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			zone = TimeZone.getTimeZone("UTC");
		} else {
			format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
			if (value.endsWith("Z"))
				zone = TimeZone.getTimeZone("UTC");
		}
		format.setTimeZone(zone);
		GregorianCalendar result = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		try {
			result.setTime(format.parse(value));
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid UNTIL " + value);
		}
		if (value.length() == 8)
			result.add(Calendar.SECOND, 86399);
		return result;
	}

	private String days()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < DAYS.length; i++) {
			if ((dayOfWeekMask & (1 << i)) != 0)
				sb.append(sb.length() == 0 ? "" : ",").append(DAYS[i]);
		}
		return sb.toString();
	}

	public final String toRrule()
	{
		StringBuilder sb = new StringBuilder("FREQ=");
		String[] freqs = { "DAILY", "WEEKLY", "MONTHLY", "MONTHLY", "YEARLY", "YEARLY", "YEARLY" };
		sb.append(freqs[Math.max(0, Math.min(6, recurrenceType))]);
		sb.append(";INTERVAL=").append(Math.max(1, interval));
		if (recurrenceType == 5 || recurrenceType == 6)
			sb.append(";BYMONTH=").append(monthOfYear);
		if (recurrenceType == 2 || recurrenceType == 5) {
			sb.append(";BYMONTHDAY=").append(dayOfMonth);
		} else if (dayOfWeekMask != 0) {
			sb.append(";BYDAY=").append(days());
			if (recurrenceType == 3 || recurrenceType == 6)
				sb.append(";BYSETPOS=").append(instance >= 5 ? -1 : instance);
		}
		if (occurrences > 0) {
			sb.append(";COUNT=").append(occurrences);
		} else if (endDate != null) {
			SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			sb.append(";UNTIL=").append(format.format(endDate.getTime()));
		}
		return sb.toString();
	}
}
