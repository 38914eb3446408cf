/*
 * Base for storage back ends that read and write calendars and events through the platform content
 * resolver. Subclasses supply the queries. The shared code turns attendee lists to and from one
 * string, with fields separated by "|~" and attendees by "|~~", and offers null and date helpers
 * for filling ContentValues.
 */
package cz.briretia.simple.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class CalendarAdapter
{
	protected Context context;
	
	public CalendarAdapter(Context context)
	{
		this.context = context;
	}

    public abstract Uri createCalendar(String name, String timeZone, int color);

	public abstract void saveEvent(long calendarId, String calendarOwner, CalendarEvent event);

	public abstract CalendarEvent getEvent(long id);

	public abstract ArrayList<Attendee> getAttendees(long eventId);

	public abstract void markEventSynced(long eventId);

	public abstract void deleteCalendar(long calendarId);

	/**
	 * Loads the attendees of event eventId and serializes those with a non-empty email. If exactly
	 * one was loaded and it is not the organizer, the organizer is added as a second attendee, so
	 * both are written. If the single attendee is the organizer, it is left out and the result is
	 * "". Example: name "A", email "e", status 2, role 1, rsvp 1 becomes "A|~e|~2|~1|~1".
	 */
	public final String buildAttendeeString(long eventId, String organizer)
	{
		ArrayList<Attendee> attendees = getAttendees(eventId);
		if (attendees.size() == 1 && !attendees.get(0).email.equalsIgnoreCase(organizer))
		{
			Attendee attendee = new Attendee();
			attendee.name = null;
			attendee.email = organizer;
			attendee.status = 2;
			attendee.role = 1;
			attendee.rsvp = 1;
			attendees.add(attendee);
		}
		String result = "";
		for (Iterator<Attendee> attendeeLoop = attendees.iterator(); attendeeLoop
				.hasNext();) {
			Attendee attendee = attendeeLoop.next();
			if (!TextUtils.isEmpty(attendee.email)
					&& (attendees.size() != 1 || organizer == null || !attendee.email
							.equalsIgnoreCase(organizer))) {
				String record = (new StringBuilder())
						.append(orEmpty(attendee.name)).append("|~")
						.append(orEmpty(attendee.email)).append("|~")
						.append(attendee.status).append("|~")
						.append(attendee.role).append("|~")
						.append(attendee.rsvp).toString();
				// No separator before the first record, "|~~" before each later one.
				if (result.length() == 0)
					result = (new StringBuilder()).append(result).append(record)
							.toString();
				else
					result = (new StringBuilder()).append(result).append("|~~")
							.append(record).toString();
			}
		}

		return result;
	}

	public abstract long findCalendarId(String name);

	public abstract int getCalendarCount();

	public abstract void setCalendarColor(long calendarId, int color);
	
	public abstract void setCalendarAccessLevel(long calendarId, boolean readOnly);

	public abstract ArrayList<CalendarInfo> getCalendars();
	
	protected final ContentResolver resolver() {
		return context.getContentResolver();
	}

	/**
	 * Maps null and the empty string to null, the reverse of orEmpty.
	 */
	public static String nonEmptyOrNull(String s)
	{
		if (TextUtils.isEmpty(s))
			return null;
		else
			return s;
	}

	/**
	 * A null date is stored as SQL NULL, otherwise as epoch milliseconds.
	 */
	public static void putDate(ContentValues values, String key, Date date)
	{
		if (date == null)
			values.putNull(key);
		else
			values.put(key, Long.valueOf(date.getTime()));
	}

	/**
	 * Reverses buildAttendeeString. Empty input gives an empty list. Each record must split into
	 * exactly five fields with integers in the last three, or it is logged and skipped. A leading
	 * empty name survives the split, so "|~e|~2|~1|~1" yields five fields with name "" rather than
	 * null.
	 */
	public static ArrayList<Attendee> parseAttendees(String s)
	{
		ArrayList<Attendee> attendees = new ArrayList<Attendee>();
		if (TextUtils.isEmpty(s))
			return attendees;
		String records[] = s.split("\\|\\~\\~");
		int i = 0;
		while (i < records.length)
		{
			String record = records[i];
			String fields[] = record.split("\\|\\~");
			if (fields.length != 5) {
				Log.e("LocalSync", (new StringBuilder()).append("CalendarAdapter: invalid attendee data: ").append(record).toString());
			} else {
				try
				{
					Attendee attendee = new Attendee();
					attendee.name = fields[0];
					attendee.email = fields[1];
					attendee.status = Integer.parseInt(fields[2]);
					attendee.role = Integer.parseInt(fields[3]);
					attendee.rsvp = Integer.parseInt(fields[4]);
					attendees.add(attendee);
				} catch (Exception e) {
					Log.e("LocalSync", (new StringBuilder()).append("CalendarAdapter: error parsing attendee: ").append(record).toString());
				}
			}
			i++;
		}
		return attendees;
	}

	public static String orEmpty(String s)
	{
		if (s == null)
			return "";
		else
			return s;
	}

	public abstract Cursor getDirtyEvents(long calendarId);

	public abstract void purgeDeletedEvents();

	public abstract void deleteEvent(long id);

	public abstract void markEventClean(long id);
}
