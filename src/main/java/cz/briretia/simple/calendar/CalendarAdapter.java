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

	public abstract void saveEvent(long l, String s, CalendarEvent calendarEvent);

	public abstract CalendarEvent getEvent(long l);

	public abstract ArrayList<Attendee> getAttendees(long l);

	public abstract void markEventSynced(long l);

	public abstract void deleteCalendar(long l);

	/**
	 * Loads the attendees of event l and serializes those with a non-empty email. If exactly one
	 * was loaded and it is not s, s is added as a second attendee, so both are written. If the
	 * single attendee is s, it is left out and the result is "". Example: name "A", email "e",
	 * status 2, role 1, rsvp 1 becomes "A|~e|~2|~1|~1".
	 */
	public final String buildAttendeeString(long l, String s)
	{
		ArrayList<Attendee> arraylist = getAttendees(l);
		if (arraylist.size() == 1 && !((Attendee)arraylist.get(0)).email.equalsIgnoreCase(s))
		{
			Attendee attendee = new Attendee();
			attendee.name = null;
			attendee.email = s;
			attendee.status = 2;
			attendee.role = 1;
			attendee.rsvp = 1;
			arraylist.add(attendee);
		}
		String s1 = "";
		for (Iterator<Attendee> attendeeLoop = arraylist.iterator(); attendeeLoop
				.hasNext();) {
			Attendee attendee = (Attendee) attendeeLoop.next();
			if (!TextUtils.isEmpty(attendee.email)
					&& (arraylist.size() != 1 || s == null || !attendee.email
							.equalsIgnoreCase(s))) {
				String s2 = (new StringBuilder())
						.append(orEmpty(attendee.name)).append("|~")
						.append(orEmpty(attendee.email)).append("|~")
						.append(attendee.status).append("|~")
						.append(attendee.role).append("|~")
						.append(attendee.rsvp).toString();
				// No separator before the first record, "|~~" before each later one.
				if (s1.length() == 0)
					s1 = (new StringBuilder()).append(s1).append(s2)
							.toString();
				else
					s1 = (new StringBuilder()).append(s1).append("|~~")
							.append(s2).toString();
			}
		}

		return s1;
	}

	public abstract long findCalendarId(String s);

	public abstract int getCalendarCount();

	public abstract void setCalendarColor(long l, int i);
	
	public abstract void setCalendarAccessLevel(long l, boolean flag);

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
	public static void putDate(ContentValues contentvalues, String s, Date date)
	{
		if (date == null)
			contentvalues.putNull(s);
		else
			contentvalues.put(s, Long.valueOf(date.getTime()));
	}

	/**
	 * Reverses buildAttendeeString. Empty input gives an empty list. Each record must split into
	 * exactly five fields with integers in the last three, or it is logged and skipped. A leading
	 * empty name survives the split, so "|~e|~2|~1|~1" yields five fields with name "" rather than
	 * null.
	 */
	public static ArrayList<Attendee> parseAttendees(String s)
	{
		ArrayList<Attendee> arraylist = new ArrayList<Attendee>();
		if (TextUtils.isEmpty(s))
			return arraylist;
		String as[] = s.split("\\|\\~\\~");
		int i = 0;
		while (i < as.length)
		{
			String s1 = as[i];
			String as1[] = s1.split("\\|\\~");
			if (as1.length != 5) {
				Log.e("LocalSync", (new StringBuilder()).append("CalendarAdapter: invalid attendee data: ").append(s1).toString());
			} else {
				try
				{
					Attendee attendee = new Attendee();
					attendee.name = as1[0];
					attendee.email = as1[1];
					attendee.status = Integer.parseInt(as1[2]);
					attendee.role = Integer.parseInt(as1[3]);
					attendee.rsvp = Integer.parseInt(as1[4]);
					arraylist.add(attendee);
				} catch (Exception e) {
					Log.e("LocalSync", (new StringBuilder()).append("CalendarAdapter: error parsing attendee: ").append(s1).toString());
				}
			}
			i++;
		}
		return arraylist;
	}

	public static String orEmpty(String s)
	{
		if (s == null)
			return "";
		else
			return s;
	}

	public abstract Cursor getDirtyEvents(long l);

	public abstract void purgeDeletedEvents();

	public abstract void deleteEvent(long l);

	public abstract void markEventClean(long l);
}
