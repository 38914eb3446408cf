/*
 * Carries one calendar event between the platform provider and a string-keyed map. The map
 * constructor and toValues use the same keys, with dates as ISO strings, absent text as empty
 * strings and a recurrence type of -1 for no recurrence, so a map from toValues can be read back
 * by the constructor. setRecurrenceRule builds the recurrence from a rule string and needs start
 * and allDay set first.
 */
package cz.briretia.simple.calendar;

import android.text.TextUtils;

import cz.briretia.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public final class CalendarEvent
{
	/**
	 * Null means the event does not repeat; toValues writes this as recurrencetype -1.
	 */
	RecurrenceRule recurrence;
	public String title;
	public String description;
	public long duration;
	public long originalEventId;
	public int reminderMinutes;
	public int allDay;
	public int meetingStatus;
	public int hasAlarm;
	public int deleted;
	public int visibility;
	public Date lastModified;
	public Date start;
	public Date end;
	public Date originalDate;
	public String attendees;
	public String organizer;
	public long eventId;
	public String location;
	public String timezone;
	public int availability;
	public String categories;
	
	/**
	 * A null date becomes an empty string, which parseDate turns back into null.
	 */
	private static String formatDate(Date date)
	{
		if (date == null)
			return "";
		else
			return DateUtils.formatIsoMinuteUtc(date);
	}

	private static Date parseDate(String s)
	{
		if (TextUtils.isEmpty(s))
			return null;
		else
			return DateUtils.parseIsoDateMillis(s);
	}

	
	public CalendarEvent()
	{
		recurrence = null;
	}

	/**
	 * Every numeric entry is cast and unboxed, so a missing key or null value for any of them
	 * throws NullPointerException; the map must be complete, as toValues makes it.
	 */
	public CalendarEvent(HashMap<String, Object> hashmap)
	{
		visibility = (Integer) hashmap.get("visibility");
		lastModified = parseDate((String) hashmap.get("lastDate"));
		hasAlarm = (Integer) hashmap.get("hasalarm");
		allDay = (Integer) hashmap.get("allday");
		start = parseDate((String) hashmap.get("dtstart"));
		end = parseDate((String) hashmap.get("dtend"));
		title = (String) hashmap.get("title");
		attendees = (String) hashmap.get("attendees");
		description = (String) hashmap.get("description");
		location = (String) hashmap.get("location");
		duration = (Long) hashmap.get("duration");
		// A zero duration becomes one second, so a loaded duration is never zero.
		if (duration == 0L)
			duration = 1000L;
		int recType = (Integer) hashmap.get("recurrencetype");
		// A negative type, as toValues writes when there is no recurrence, leaves the event
		// non-repeating and ignores the other recurrence keys.
		if (recType < 0)
		{
			recurrence = null;				
		} else {
			recurrence = new RecurrenceRule(this);
			recurrence.dayOfMonth = (Integer) hashmap.get("dayofmonth");
			recurrence.dayOfWeekMask = (Integer) hashmap.get("dayofweekmask");
			recurrence.instance = (Integer) hashmap.get("instance");
			recurrence.interval = (Integer) hashmap.get("interval");
			recurrence.monthOfYear = (Integer) hashmap.get("monthofyear");
			// The key is spelled "occurences" here and in toValues; both must change together.
			recurrence.occurrences = (Integer) hashmap.get("occurences");
			String endDate = (String) hashmap.get("enddate");
			if (!TextUtils.isEmpty(endDate)) {
				// A parsed end date T becomes T plus one day, and for all-day events one second
				// before that.
				GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				gregorianCalendar.setTime(parseDate(endDate));
				gregorianCalendar.add(Calendar.DAY_OF_MONTH, 1);
				if (allDay == 1)
					gregorianCalendar.add(Calendar.SECOND, -1);
				recurrence.endDate = gregorianCalendar;
			} else {
				recurrence.endDate = null;
			}
			recurrence.recurrenceType = (Integer) hashmap.get("recurrencetype");
		}
		reminderMinutes = (Integer) hashmap.get("remindermin");
		organizer = (String) hashmap.get("organizer");
		meetingStatus = (Integer) hashmap.get("meetingstatus");
		originalEventId = (Long) hashmap.get("originaleventid");
		originalDate = parseDate((String)hashmap.get("originaldate"));
		deleted = (Integer) hashmap.get("deleted");
		timezone = (String)hashmap.get("timezone");
		categories = (String) hashmap.get("categories");
		availability = (Integer) hashmap.get("availability");
	}

	/**
	 * An empty or null rule clears the recurrence. Otherwise start must be non-null, since setTime
	 * dereferences it. All-day events anchor the rule in UTC, others in the device's default zone.
	 */
	public final void setRecurrenceRule(String rrule)
	{
		if (TextUtils.isEmpty(rrule)) {
			recurrence = null;
		} else {
			GregorianCalendar gregorianCalendar;
			if (allDay == 1)
				gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			else
				gregorianCalendar = new GregorianCalendar();
			gregorianCalendar.setTime(start);
			recurrence = new RecurrenceRule(rrule, gregorianCalendar, allDay == 1);
		}
	}
	
	/**
	 * Text fields are written as empty strings instead of null, except timezone, which is passed
	 * through and may be null.
	 */
	public final HashMap<String, Object> toValues()
	{
		HashMap<String, Object> hashmap = new HashMap<String, Object>();
		hashmap.put("visibility", Integer.valueOf(visibility));
		hashmap.put("lastDate", formatDate(lastModified));
		hashmap.put("hasalarm", Integer.valueOf(hasAlarm));
		hashmap.put("dtstart", formatDate(start));
		hashmap.put("dtend", formatDate(end));
		hashmap.put("title", orEmpty(title));
		hashmap.put("attendees", orEmpty(attendees));
		hashmap.put("description", orEmpty(description));
		hashmap.put("location", orEmpty(location));
		hashmap.put("allday", Integer.valueOf(allDay));
		hashmap.put("duration", Long.valueOf(duration));
		// Without a recurrence every recurrence field is zero and the type -1, matching the
		// constructor's negative-type test.
		if (recurrence == null) {
			hashmap.put("dayofmonth", Integer.valueOf(0));
			hashmap.put("dayofweekmask", Integer.valueOf(0));
			hashmap.put("instance", Integer.valueOf(0));
			hashmap.put("interval", Integer.valueOf(0));
			hashmap.put("monthofyear", Integer.valueOf(0));
			hashmap.put("occurences", Integer.valueOf(0));
			hashmap.put("enddate", "");
			hashmap.put("recurrencetype", Integer.valueOf(-1));
		} else {
			hashmap.put("dayofmonth", Integer.valueOf(recurrence.dayOfMonth));
			hashmap.put("dayofweekmask", Integer.valueOf(recurrence.dayOfWeekMask));
			hashmap.put("instance", Integer.valueOf(recurrence.instance));
			hashmap.put("interval", Integer.valueOf(recurrence.interval));
			hashmap.put("monthofyear", Integer.valueOf(recurrence.monthOfYear));
			hashmap.put("occurences", Integer.valueOf(recurrence.occurrences));
			// endDate is written without the day and second adjustment that the map constructor
			// adds when it reads it back.
			if (recurrence.endDate == null)
				hashmap.put("enddate", "");
			else
				hashmap.put(
						"enddate",
						formatDate(new Date(recurrence.endDate.getTimeInMillis() - 86400000L + (allDay == 1 ? 1000L : 0L))));
			hashmap.put("recurrencetype", Integer.valueOf(recurrence.recurrenceType));
		}
		hashmap.put("remindermin", Integer.valueOf(reminderMinutes));
		hashmap.put("organizer", orEmpty(organizer));
		hashmap.put("meetingstatus", Integer.valueOf(meetingStatus));
		hashmap.put("originaleventid", Long.valueOf(originalEventId));
		hashmap.put("originaldate", formatDate(originalDate));
		hashmap.put("deleted", Integer.valueOf(deleted));
		hashmap.put("timezone", timezone);
		hashmap.put("categories", orEmpty(categories));
		hashmap.put("availability", Integer.valueOf(availability));
		return hashmap;
	}	
	
	/**
	 * Same behaviour as CalendarAdapter.orEmpty.
	 */
	private static String orEmpty(String s)
	{
		if (s == null)
			return "";
		else
			return s;
	}
}
