/*
 * The calendar adapter for Android levels after KITKAT (see CalendarSyncFactory): CalendarAdapter22
 * with its event reader replaced, reading start and end as UTC instants. The reader fills a
 * CalendarEvent from the current row of an event cursor, using fixed column positions that must
 * match the projection of the query that made the cursor. After the plain columns it derives the
 * recurrence, reminder, organizer, attendee string and categories. Each of these depends on fields
 * set earlier in the same call.
 */
package cz.briretia.simple.calendar;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.util.Log;

import cz.briretia.util.DateUtils;

public final class CalendarAdapterModern extends CalendarAdapter22
{
	public CalendarAdapterModern(Context context)
	{
		super(context);
	}

	@Override
	protected final boolean readEvent(CalendarEvent ev, Cursor cursor)
	{
		// The cursor is not moved here, so the caller must position it on a row; false is returned
		// only for an empty cursor or one past its end.
		if ((cursor.isAfterLast()) || (cursor.getCount() == 0))
			return false;
		String tz = cursor.getString(14); //eventTimezone
		if (tz == null)
			tz = "UTC"; //no timezone = UTC
		// ev.timezone gets the offset form, while the raw zone name tz is kept for originalDate
		// below.
		ev.timezone = DateUtils.formatTimeZoneOffset(tz);
		ev.eventId = cursor.getLong(0); //_id
		ev.visibility = cursor.getInt(18); //visibility
		ev.availability = cursor.getInt(1); //availability
		ev.lastModified = DateUtils.dateFromMillis(cursor
				.getLong(3)); //lastDate
		
		ev.hasAlarm = cursor.getInt(4); //hasAlarm
		ev.title = cursor.isNull(6) ? null : cursor.getString(6); //title
		ev.description = cursor.isNull(7) ? null : cursor.getString(7); //description
		ev.location = cursor.isNull(8) ? null : cursor.getString(8); //eventLocation
		ev.allDay = cursor.getInt(10); //allDay
		
		// A null or unparsable duration becomes -1.
		if (cursor.isNull(11)) { //duration
			ev.duration = -1L;	
		} else {
			try {
				Duration duration = new Duration();
				duration.parse(cursor.getString(11));
				ev.duration = duration.getMillis();
			} catch (Exception e) {
				ev.duration = -1L;
			}
		}
		
		ev.organizer = cursor.isNull(12) ? null : cursor.getString(12); //organizer name
		ev.meetingStatus = cursor.isNull(13) ? Events.STATUS_CONFIRMED : cursor.getInt(13); //meeting status
		
		String rrule = cursor.isNull(2) ? null : cursor.getString(2); //RRULE (recuring date)
		ev.start = DateUtils.dateInZone(cursor.getLong(5), "UTC"); //dtstart
		ev.end = DateUtils.dateInZone(cursor.getLong(9), "UTC"); //dtend
		
		// When the original id parses, a canceled meeting status marks this row deleted. A parse failure
		// sets -1 and leaves originalDate and deleted as they were.
		if (!cursor.isNull(15)) {
			try {
				ev.originalEventId = Long.parseLong(cursor.getString(15));
				ev.originalDate = DateUtils.dateInZone(cursor.getLong(16), tz);
				ev.deleted = ev.meetingStatus == Events.STATUS_CANCELED ? 1 : 0;
			} catch (Exception e) {
				Log.e("LocalSync", (new StringBuilder()).append("CalendarAdapter22 could not get original event id ").append(cursor.getString(15)).toString(), e);
				ev.originalEventId = -1L;
			}
		} else {
			ev.originalEventId = -1L;
		}
		
		// Called only after start and allDay are set, since setRecurrenceRule reads both.
		ev.setRecurrenceRule(rrule);
		// -1 minutes marks an event without an alarm.
		ev.reminderMinutes = ev.hasAlarm == 0 ? -1 : getReminderMinutes(ev.eventId);
		// When column 17 is set, the event with that id is loaded, and its organizer, when it has
		// one, replaces this one if they differ ignoring case.
		if (!cursor.isNull(17)) {
			CalendarEvent original = getEvent(cursor.getLong(17));
			if (original != null && original.organizer != null && !original.organizer.equalsIgnoreCase(ev.organizer))
				ev.organizer = original.organizer;
		}
		
		// Built after the organizer is final, because buildAttendeeString compares attendees
		// against it.
		ev.attendees = buildAttendeeString(ev.eventId, ev.organizer);
		Cursor categoryCursor = null;
		
		try {
			String args[] = new String[2];
			args[0] = Long.toString(ev.eventId);
			args[1] = "vnd.android.cursor.dir/vnd.example.categories";
			// Reads the extended-property row for this event with the given name. A missing row
			// leaves ev.categories unchanged, a failure is logged without failing the read, and
			// the cursor is closed in every case.
			categoryCursor = resolver().query(extendedPropertiesUri, propertyProjection, "event_id=? AND name=?", args, null);
			if (categoryCursor.moveToFirst())
				ev.categories = categoryCursor.getString(3);
		} catch (Exception e) {
			Log.e("LocalSync", "could not load categories ", e);
		} finally {
			if (categoryCursor != null)
				categoryCursor.close();
		}
		
		return true;
	}

}
