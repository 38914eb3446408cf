/*
 * Wraps the Android calendar content provider for one local sync account. It creates and looks up
 * calendars, converts event rows to CalendarEvent objects and back, and sets the dirty and sync-id
 * markers a sync pass needs. saveEvent writes the event row first and then uses its row id to
 * reconcile the reminder, the attendee rows (through getAttendees and updateAttendees) and a
 * categories extended property. readEvent reverses this: it fills in reminder minutes, the
 * organizer of the original recurring event, the attendee string and the categories. Most writes
 * go through URIs flagged as sync-adapter calls with the account name and type appended, while
 * most reads use the plain table URIs.
 */
package cz.briretia.simple.calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.simple.categories.CategoryColors;
import cz.briretia.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Calendar provider adapter that reads and writes calendars and events under the account type
 * "cz.briretia.simple.sync"; queries that return no rows give -1, null or an empty list instead of
 * throwing.
 */
public class CalendarAdapter22 extends CalendarAdapter {
	/**
	 * Base content URIs of the calendar provider tables; where a write should count as a
	 * sync-adapter call, the methods below append the caller-is-sync-adapter flag and account
	 * parameters to them.
	 */
	public static final Uri calendarsUri = Uri.parse("content://com.android.calendar/calendars");
	public static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");
	public static final Uri attendeesUri = Uri.parse("content://com.android.calendar/attendees");
	public static final Uri instancesUri = Uri.parse("content://com.android.calendar/instances");
	public static final Uri remindersUri = Uri.parse("content://com.android.calendar/reminders");
	public static final Uri calendarAlertsUri = Uri.parse("content://com.android.calendar/calendar_alerts");
	public static final Uri extendedPropertiesUri = Uri.parse("content://com.android.calendar/extendedproperties");
	
	/**
	 * Projection used where only the row id is needed; callers read it at column 0.
	 */
	public static String[] idProjection = new String[] { "_id" };
	
	/**
	 * readEvent reads these columns by the index noted on each entry, so inserting or reordering
	 * an entry shifts every index after it and breaks those reads.
	 */
	public static String[] eventProjection = new String[] {
		"_id", //0
		"availability", //1
		"rrule",//2
		"lastDate",//3
		"hasAlarm",//4 
		"dtstart", //5
		"title",//6
		"description",//7
		"eventLocation",//8
		"dtend",//9
		"allDay",//10
		"duration",//11
		"organizer", //12
		"eventStatus", //13
		"eventTimezone", //14
		"original_id", //15
		"originalInstanceTime", //16
		"original_id", //17
		"accessLevel",//18
	};
	
	/**
	 * getReminderMinutes and saveEvent read the id at column 0 and the minutes at column 1.
	 */
	public static String[] reminderProjection = new String[] {
		"_id",
		"minutes"
	};
	
	/**
	 * getAttendees reads these columns by position, 0 through 6, in this order.
	 */
	public static String[] attendeeProjection = new String[] {
		"_id", //0
		"event_id", //1
		"attendeeName", //2
		"attendeeEmail", //3
		"attendeeRelationship", //4
		"attendeeType", //5
		"attendeeStatus", //6
	};
	
	/**
	 * getCalendars reads id 0, color 2, access level 3 and name 4; account_name at 1 is fetched
	 * but not read there.
	 */
	public static String[] calendarProjection = new String[] {
		"_id",
		"account_name",
		"calendar_color",
		"calendar_access_level",
		"name",
	};
	
	/**
	 * Categories are kept as one extended-property row per event: the id at 0 is used to update or
	 * delete it, and the value at 3 holds the categories string.
	 */
	public static String[] propertyProjection = new String[] {
		"_id",
		"event_id",
		"name",
		"value",
	};
	
	public CalendarAdapter22(Context context) {
		super(context);
	}

	@Override
	public final Uri createCalendar(String calendarName, String timeZone, int color) {
		// Lookup comes first, so repeated calls with the same name in any letter case return the
		// existing calendar's URI instead of inserting a duplicate.
		long existingId = findCalendarId(calendarName);
		
		if (existingId != -1) {
			return ContentUris.withAppendedId(calendarsUri, existingId);
		}
		
		// Lower-cased after the lookup, which lower-cases on its own, so stored names always match
		// later findCalendarId calls; for example "Work" is stored as "work".
		calendarName = calendarName.toLowerCase();
		
		ContentValues values = new ContentValues();
		values.put("account_name", "Local Sync");
		values.put("account_type", "cz.briretia.simple.sync");
		values.put("name", calendarName);
		values.put("calendar_displayName", calendarName);
		values.put("calendar_access_level", 700);
		values.put("sync_events", 1);
		values.put("calendar_timezone", timeZone);
		values.put("ownerAccount", calendarName);
		values.put("calendar_color", color);
		
		// Calendar inserts go through the sync-adapter URI with account name and type; the
		// provider requires this for new calendars, and the returned URI carries the new row id.
		Uri uri = resolver().insert(calendarsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
			.build(), values);
		
		return uri;
	}
	
	@Override
	public final long findCalendarId(String name) {
		// Stays -1 when no calendar matches or the query fails; any exception, including one from
		// a null cursor, is swallowed, so callers only ever see -1.
		long result = -1;
		Cursor cursor = null;
		
		name = name.toLowerCase();
		
		try {
			cursor = resolver().query(calendarsUri,
					idProjection,
					"account_type=? AND name=?",
					new String[] {
						"cz.briretia.simple.sync",
						name,
					}, null);
			
			// When several calendars share the name, only the first row's id is returned.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				result = cursor.getLong(0);
			}
		} catch (Exception e) {
			//ignored intentionally
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	@Override
	public final int getCalendarCount() {
		// Stays -1 when the query throws, so callers can tell a failure from a real count of 0.
		int calendarCount = -1;
		Cursor cursor = null;
		
		try {
			cursor = resolver().query(calendarsUri,
					idProjection,
					"account_type=?",
					new String[] {
						"cz.briretia.simple.sync",
					}, null);
			
			// Counts every calendar of the account type, whatever its account name.
			calendarCount = cursor.getCount();
			
		} catch (Exception e) {
			Log.e("LocalSync", "error while retrieving number of calendars", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return calendarCount;
	}
	
	@Override
	public final void purgeDeletedEvents() {
		// With the sync-adapter flag the provider removes rows outright rather than marking them;
		// the selection limits this to rows already marked deleted=1.
		Uri uri = eventsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		resolver().delete(uri, "account_type=? AND deleted=1",
				new String[] {
			"cz.briretia.simple.sync"
		});
	}
	
	@Override
	public final Cursor getDirtyEvents(long calendarId) {
		// The open cursor is returned and the caller must close it; it holds every event of the
		// calendar with its dirty flag, not only dirty ones, so the caller checks column 1.
		Uri uri = eventsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		String[] projection = { "_id", "dirty" };
		return resolver().query(uri, projection, "calendar_id=?", new String[] { Long.toString(calendarId) }, null);
	}
	
	/**
	 * Returns the minutes of the first reminder row for the event, or -1 when there is none or the
	 * query fails; any further reminders of the same event are ignored.
	 */
	public final int getReminderMinutes(long id) {
		Cursor cursor = null;
		int minutes;
			
		try {
			cursor = resolver().query(remindersUri, reminderProjection,
					"event_id=?", new String[] { String.valueOf(id) }, null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				minutes = cursor.getInt(1);
			} else {
				minutes = -1;
			}
			
		} catch (Exception e) {
			Log.e("LocalSync", "could not retrieve reminder", e);
			minutes = -1;
		} finally {
			if (cursor != null) {				
				cursor.close();
			}
		}
		
		return minutes;
	}
	
	@Override
	public final ArrayList<Attendee> getAttendees(long id) {
		// Unlike most readers here, exceptions are not caught: the finally only closes the cursor
		// and the error reaches the caller.
		ArrayList<Attendee> attendees = new ArrayList<Attendee>();
		Cursor cursor = null;
		
		try {
			cursor = resolver().query(attendeesUri, attendeeProjection,
					"event_id=?", new String[] { String.valueOf(id) }, null);
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Attendee attendee = new Attendee();
					
					attendee.id = cursor.getLong(0);
					attendee.eventId = cursor.getLong(1);
					attendee.name = cursor.getString(2);
					// Passed through orEmpty, the same helper used when a new attendee's email is
					// inserted, so reads and writes treat emails alike.
					attendee.email = orEmpty(cursor.getString(3));
					attendee.role = cursor.getInt(4);
					attendee.rsvp = cursor.getInt(5);
					attendee.status = cursor.getInt(6);
					attendees.add(attendee);
					
					cursor.moveToNext();
				}
			}
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return attendees;
	}
	
	/**
	 * Reconciles the provider attendee rows of event.eventId with the wanted list: unwanted rows
	 * are deleted, new entries inserted and changed ones updated. Matching between the two lists
	 * uses Attendee's equals through indexOf.
	 */
	private void updateAttendees(String calendarOwner, CalendarEvent event) {
		ArrayList<Attendee> existingAttendees = getAttendees(event.eventId);
		ArrayList<Attendee> wantedAttendees;
		
		//handle attendance not stored
		if (TextUtils.isEmpty(event.attendees)) {
			// Without a stored attendee string, the wanted list holds at most the organizer, so
			// existing rows not equal to that entry are deleted below.
			wantedAttendees = new ArrayList<Attendee>();
			
			// add organizer as an attendee if it's not a calendar owner
			if (!TextUtils.isEmpty(event.organizer) && !event.organizer.equalsIgnoreCase(calendarOwner)) {
				Attendee attendee = new Attendee();
				attendee.email = event.organizer;
				attendee.rsvp = 0;
				attendee.eventId = event.eventId;
				attendee.role = 2;
				// A canceled event gives the organizer status 0, any other status gives 1.
				attendee.status = event.meetingStatus == android.provider.CalendarContract.Events.STATUS_CANCELED ? 0 : 1;
				wantedAttendees.add(attendee);
			}
			
		} else {
			wantedAttendees = parseAttendees(event.attendees);
		}

		// First pass: mark existing rows that have no equal entry in the wanted list for deletion.
		for (Attendee attendee : existingAttendees) {
			int idx = wantedAttendees.indexOf(attendee);
			
			if (idx == -1) {
				attendee.deleted = true;
			} 
		}
		
		// Second pass: unmatched wanted entries are appended with modified set, while matched ones
		// copy name, role, rsvp and status only when at least one of them differs.
		for (Attendee attendee : wantedAttendees) {
			int idx = existingAttendees.indexOf(attendee);
			
			if (idx == -1) {
				attendee.eventId = event.eventId;
				attendee.modified = true;
				existingAttendees.add(attendee);
			} else {
				Attendee existing = existingAttendees.get(idx);
				// Names are compared with null read as empty, so a null and an empty name do not
				// count as a change.
				boolean modified = !(
						Attendee.emptyIfNull(existing.name).equals(Attendee.emptyIfNull(attendee.name)) &&
						existing.role == attendee.role &&
						existing.rsvp == attendee.rsvp &&
						existing.status == attendee.status
				);
				
				if (modified) {
					existing.modified = true;
					existing.name = attendee.name;
					existing.role = attendee.role;
					existing.rsvp = attendee.rsvp;
					existing.status = attendee.status;
				}
			}
		}
		
		// Write pass over the merged list; rows neither deleted nor modified cost no provider
		// call.
		for (Attendee attendee : existingAttendees) {
			if (attendee.deleted == true) {
				// delete
				Uri uri = ContentUris.withAppendedId(attendeesUri, attendee.id);
				resolver().delete(uri, null, null);
			} else if (attendee.modified == true) {
				// update
				ContentValues values = new ContentValues();
				values.put("attendeeRelationship", attendee.role);
				values.put("attendeeType", attendee.rsvp);
				values.put("attendeeStatus", attendee.status);
				values.put("attendeeName", nonEmptyOrNull(attendee.name));
				
				// Rows read from the provider carry their _id, so an id of 0 marks an entry
				// appended from the wanted list, which is inserted with its email and event id.
				if (attendee.id == 0) { // new
					values.put("attendeeEmail", orEmpty(attendee.email));
					values.put("event_id", attendee.eventId);
					resolver().insert(attendeesUri, values);
				} else { // existing
					// Updates go through a sync-adapter URI, while the delete and insert above use
					// the plain attendees URI.
					values.put("event_id", attendee.eventId);
					Uri uri = ContentUris.withAppendedId(attendeesUri, attendee.id).buildUpon()
							.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
							.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
							.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
							.build();
					resolver().update(uri, values, null, null);
				}
			}
		}
	}
	
	/**
	 * Fills event from the cursor's current row, which must be positioned and built with
	 * eventProjection; an empty or exhausted cursor returns false and leaves event untouched. It
	 * also runs further queries for the reminder, the original recurring event, attendees and
	 * categories.
	 */
	@SuppressWarnings("deprecation")
	protected boolean readEvent(CalendarEvent event, Cursor cursor) {
		String timeZone;
		String rrule;
		
		if (cursor.isAfterLast() || cursor.getCount() == 0) return false;
		
		// A null zone falls back to "UTC", and that same zone string converts the start, end and
		// original instance times below.
		timeZone = cursor.getString(14);
		
		if (timeZone == null) timeZone = "UTC";
		event.timezone = DateUtils.formatTimeZoneOffset(timeZone);
		
		event.eventId = cursor.getLong(0);
		event.visibility = cursor.getInt(18);
		event.availability = cursor.getInt(1);
		// The lastDate column (index 3) is what fills lastModified.
		event.lastModified = DateUtils.dateFromMillis(cursor.getLong(3));
		event.hasAlarm = cursor.getInt(4);
		// Nullable text columns are checked with isNull, so absent values stay null.
		event.title = cursor.isNull(6) ? null : cursor.getString(6);	
		event.description = cursor.isNull(7) ? null : cursor.getString(7);
		event.location = cursor.isNull(8) ? null : cursor.getString(8);
		event.allDay = cursor.getInt(10);
		
		// A null or unparsable duration gives -1, which saveEvent writes back as a null duration.
		if (cursor.isNull(11)) {
			event.duration = -1;
		} else {
			try {
				Duration d = new Duration();
				d.parse(cursor.getString(11));
				event.duration = d.getMillis();
			} catch (Exception e) { // ignored, invalid duration
				event.duration = -1;
			}
		}
		
		event.organizer = cursor.isNull(12) ? null : cursor.getString(12);
		// A null status column is read as confirmed.
		event.meetingStatus = cursor.isNull(13) ? android.provider.CalendarContract.Events.STATUS_CONFIRMED : cursor.getInt(13);
		
		rrule = cursor.isNull(2) ? null : cursor.getString(2);
		
		event.start = DateUtils.dateInZone(cursor.getLong(5), timeZone);
		event.end = DateUtils.dateInZone(cursor.getLong(9), timeZone);
		
		// original_id is read as a string and parsed; a canceled exception instance is flagged
		// deleted=1, which saveEvent turns back into a canceled status. On a parse failure the
		// event is treated as standalone with originalEventId -1.
		if (!cursor.isNull(15)) {
			try {
				event.originalEventId = Long.parseLong(cursor.getString(15));
				event.originalDate = DateUtils.dateInZone(cursor.getLong(16), timeZone);
				event.deleted = event.meetingStatus == android.provider.CalendarContract.Events.STATUS_CANCELED ? 1 : 0;
			} catch (Exception e) {
				Log.e("LocalSync", "CalendarAdapter22 could not get original event id " +
						cursor.getString(15), e);
				event.originalEventId = -1;
			}
		} else {
			event.originalEventId = -1;
		}
		
		event.setRecurrenceRule(rrule);
		
		// The reminder query only runs when hasAlarm is nonzero; -1 means no reminder, the value
		// saveEvent uses to delete an old reminder row.
		if (event.hasAlarm == 0) {
			event.reminderMinutes = -1;
		} else {
			event.reminderMinutes = this.getReminderMinutes(event.eventId);
		}
		
		// fix attendee organizer
		if (!cursor.isNull(17)) { // instance of recurring event
			// For an exception of a recurring event, the organizer is replaced by the original's
			// whenever the original has one and they differ ignoring case. getEvent here runs
			// readEvent again on the original row.
			long originalId = cursor.getLong(17);
			
			CalendarEvent original = this.getEvent(originalId);
			
			if (original != null && original.organizer != null) {
				if (!original.organizer.equalsIgnoreCase(event.organizer)) { // fix attendance
					event.organizer = original.organizer;
				}
			}
		}
		
		// Built after the organizer fix, so it receives the corrected organizer.
		event.attendees = this.buildAttendeeString(event.eventId, event.organizer);

		// read categories
		Cursor categoryCursor = null;
		try {
			// The first matching property row's value becomes the categories; a failure only logs
			// and leaves categories as they were.
			categoryCursor = resolver().query(extendedPropertiesUri, propertyProjection,
						"event_id=? AND name=?",
						new String[] {
							Long.toString(event.eventId),
							"vnd.android.cursor.dir/vnd.example.categories",
						},
						null);

			if (categoryCursor.moveToFirst()) {
				event.categories = categoryCursor.getString(3);
			}
		} catch (Exception e) {
			Log.e("LocalSync", "could not load categories ", e);
		} finally {
			if (categoryCursor != null) {
				categoryCursor.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Returns null when no row has this id; exceptions from the query or readEvent are not caught
	 * here.
	 */
	@Override
	public final CalendarEvent getEvent(long id) {
		Cursor cursor = null;
		CalendarEvent event = new CalendarEvent();
		Uri uri = ContentUris.withAppendedId(eventsUri, id);
		boolean success = false;
		
		try {	
			cursor = context.getContentResolver().query(uri, eventProjection, null, null, null);
			
			// Moves to the first row only when rows exist, so an empty cursor makes readEvent
			// return false.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
			}
			
			success = this.readEvent(event, cursor);
			
		} finally {	
			if (cursor != null) {
				cursor.close();
			}
		}
		
		if (!success) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}

		return event;
	}
	
	/**
	 * Inserts the event into calendarId when eventId is 0 or its row is gone, otherwise updates
	 * it, then reconciles the reminder, attendees and categories property in that order, all keyed
	 * by the final eventId. calendarOwner must be non-null when inserting, since equalsIgnoreCase
	 * is called on it.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void saveEvent(long calendarId, String calendarOwner, CalendarEvent event) {
		ContentValues values = new ContentValues();
		long reminderId;
		
		// A stale id whose row no longer exists is reset to 0, so the event is inserted anew
		// instead of an update touching no row.
		if (event.eventId > 0) {
			CalendarEvent existing = getEvent(event.eventId);
			
			if (existing == null) { // maybe it was deleted
				event.eventId = 0;
			}
		}
		
		values.put("calendar_id", calendarId);
		// lastDate is written as null on every save.
		values.putNull("lastDate");

		// Non-recurring events store dtstart and dtend after utcToLocal, paired with the device's
		// default zone id; a duration is stored only when positive.
		if (event.recurrence == null) {
			values.putNull("rrule");
			putDate(values, "dtstart", DateUtils.utcToLocal(event.start));
			putDate(values, "dtend", DateUtils.utcToLocal(event.end));
			values.put("eventTimezone", TimeZone.getDefault().getID());
			values.put("duration", event.duration <= 0 ? null : new Duration(event.duration).toDurationString());
			
		} else {
			// Recurring events store the rule and a duration but no dtend; here a duration of 0 is
			// kept, unlike the non-recurring branch, and -1 becomes null.
			values.put("rrule", event.recurrence.toRrule());
			
			if (event.duration >= 0) {
				values.put("duration", new Duration(event.duration).toDurationString());
			} else {
				values.putNull("duration");
			}
			
			// Timed recurring events use the zone guessed from event.timezone when there is one,
			// otherwise the same local conversion as single events; all-day ones store start
			// unchanged under UTC.
			if (event.allDay == 0) {
				String tzFromEvent = DateUtils.guessTimeZoneId(event.timezone);
				
				if (tzFromEvent == null || tzFromEvent.length() == 0) {
					putDate(values, "dtstart", DateUtils.utcToLocal(event.start));
					values.put("eventTimezone", TimeZone.getDefault().getID());
				} else {
					Date localStart = event.start; // it is saved as UTC time
					// Start is written together with the event's own zone id, the zone the
					// provider uses for the recurrence.
					Calendar conversionCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
					conversionCalendar.setTime(localStart);
					conversionCalendar.setTimeZone(TimeZone.getTimeZone(tzFromEvent));
					putDate(values, "dtstart", conversionCalendar.getTime());
					values.put("eventTimezone", tzFromEvent);
				}
			} else {
				putDate(values, "dtstart", event.start);
				values.put("eventTimezone", "UTC");
			}
		}
		
		values.put("hasAlarm", event.hasAlarm);	
		values.put("title", nonEmptyOrNull(event.title));
		values.put("description", nonEmptyOrNull(event.description));
		values.put("eventLocation", nonEmptyOrNull(event.location));
		values.put("allDay", event.allDay);
		
		// Availability is written only for 0 or 1; any other value leaves the column out, so an
		// update keeps the stored value.
		if (event.availability >= 0 && event.availability <= 1) {
			values.put("availability", event.availability);
		}
		
		values.put("accessLevel", event.visibility);
		
		values.put("organizer", nonEmptyOrNull(event.organizer));
		values.put("eventStatus", event.meetingStatus);
		values.put("hasAttendeeData", 1);
		
		// Standalone events only clear originalAllDay; exceptions write the parent id, instance
		// time and the parent's allDay, falling back to this event's allDay if the parent cannot
		// be loaded.
		if (event.originalEventId <= 0) {
			values.putNull("originalAllDay");
		} else {
			values.put("original_id", event.originalEventId);
			
			// A deleted exception instance is stored as canceled, overriding the status put above,
			// which matches how readEvent sets deleted.
			if (event.deleted == 1) { // canceled instance
				values.remove("eventStatus");
				values.put("eventStatus", android.provider.CalendarContract.Events.STATUS_CANCELED);
			}
			
			putDate(values, "originalInstanceTime", event.originalDate);
			
			CalendarEvent originalEvent = null;
			
			try {
				originalEvent = getEvent(event.originalEventId);
			} catch (Exception e) {
				// original event could not be loaded
			}			

			if (originalEvent != null) {
				values.put("originalAllDay", originalEvent.allDay);
			} else {
				values.put("originalAllDay", event.allDay);
			}
		}
		
		if (event.eventId <= 0) { // new event
			// Set only on insert: 0 when the owner organizes an event with no attendee string, or
			// when the event is canceled, otherwise 1.
			values.put("selfAttendeeStatus", (
				(TextUtils.isEmpty(event.attendees) && calendarOwner.equalsIgnoreCase(event.organizer)) || event.meetingStatus == android.provider.CalendarContract.Events.STATUS_CANCELED ? 0 : 1));

			// The new row id parsed from the returned URI replaces eventId, so the reminder,
			// attendee and category steps below key on the real row.
			event.eventId = ContentUris.parseId(context.getContentResolver().insert(
					eventsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
					.build(), values));
			
			Uri uri = ContentUris.withAppendedId(eventsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
					.build(), event.eventId).buildUpon()
					.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
			// _sync_id equals the row id, which only exists after insert, so it needs a second
			// update; clearing values keeps the other columns from being written twice.
			values.clear();
			values.put("_sync_id", event.eventId);
			resolver().update(uri, values, null, null);
		} else {	
			// Existing events write _sync_id together with the other columns in a single update.
			values.put("_sync_id", event.eventId);
			Uri uri = ContentUris.withAppendedId(eventsUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
					.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
					.build(), event.eventId).buildUpon()
					.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true").build();
			resolver().update(uri, values, null, null);
			
		}
		
		// handle reminders

		long id = event.eventId;
		int minutes = event.reminderMinutes;
		Cursor cursor = null;
		
		try {
			cursor = resolver().query(remindersUri, reminderProjection,
					"event_id=?", new String[] { String.valueOf(id) }, null);

			// Only the first reminder row's id is used.
			reminderId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} catch (Exception e) {
			Log.e("LocalSync", "could not retrieve reminder", e);
			reminderId = -1;
		} finally {
			if (cursor != null) {				
				cursor.close();
			}
		}

		// -1 with an existing row deletes it; any value of 0 or more inserts or updates; -1 with
		// no row, or any other negative value, does nothing. Example: 15 minutes and no row
		// inserts a 15-minute alert reminder.
		if (minutes == -1 && reminderId != -1) {
			// This is an event who used to have a reminder
			// but now it does not have a reminder anymore.
			// In this case, let's delete it.
			
			Uri uri = ContentUris.withAppendedId(remindersUri, reminderId);
			resolver().delete(uri, null, null);
		} else if (minutes >= 0) {
			values = new ContentValues();
			values.put("minutes", minutes);
			
			// Insert a new reminder or update the existing one.
			
			if (reminderId == -1) {
				// The alert method is set only on insert; updates change the minutes alone.
				values.put("method", android.provider.CalendarContract.Reminders.METHOD_ALERT);
				values.put("event_id", id);
				resolver().insert(remindersUri, values);
			} else {
				Uri uri = ContentUris.withAppendedId(remindersUri, reminderId);
				resolver().update(uri, values, null, null);
			}
		}
		
		// Attendees are updated only after insert or update, so event.eventId already holds the
		// provider row id.
		updateAttendees(calendarOwner, event);

		// handle categories
		Cursor cursor2 = null;
		// Stays -1 when no property row exists or the query fails, which sends the code below to
		// the insert branch.
		long categoryPropertyId = -1;
		try {
			cursor2 = resolver().query(extendedPropertiesUri, propertyProjection,
						"event_id=? AND name=?",
						new String[] {
							Long.toString(event.eventId),
							"vnd.android.cursor.dir/vnd.example.categories",
						}, null);
			
			if (cursor2.moveToFirst()) {
				categoryPropertyId = cursor2.getLong(0);
			} else {
				categoryPropertyId = -1;
			}
		} catch (Exception e) {
			categoryPropertyId = -1;
		} finally {
			if (cursor2 != null) {
				cursor2.close();
			}
		}

		// Clearing drops whatever earlier steps left in values, so only the category columns are
		// written.
		values.clear();
		values.put("value", nonEmptyOrNull(event.categories));

		try {
			// An existing row is deleted when categories are empty, else updated; with no row,
			// only non-empty categories are inserted. The early returns skip nothing, as this is
			// the method's last step.
			if (categoryPropertyId > -1) {
				Uri uri = ContentUris.withAppendedId(extendedPropertiesUri, categoryPropertyId).buildUpon()
						.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
						.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
						.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
						.build();

				if (TextUtils.isEmpty(event.categories)) {
					resolver().delete(uri, null, null);
					return;
				}

				resolver().update(uri, values, null, null);
			} else {
				if (TextUtils.isEmpty(event.categories)) return;

				values.put("event_id", Long.toString(event.eventId));
				values.put("name", "vnd.android.cursor.dir/vnd.example.categories");
				resolver().insert(extendedPropertiesUri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
						.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
						.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
						.build(), values);
			}
		} catch (Exception e) {
			// A failure here only logs; the event, reminder and attendee writes above stay in
			// place.
			Log.e("LocalSync", "could not modify calendar categories", e);
		}
	}
	
	/**
	 * The sync-adapter flag makes the provider remove the row outright instead of only marking it
	 * deleted.
	 */
	@Override
	public final void deleteEvent(long id) {
		Uri uri = ContentUris.withAppendedId(eventsUri, id).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
			.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
			.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
			.build();
		resolver().delete(uri, null, null);
	}
	
	/**
	 * Clears the flag getDirtyEvents reports; as a sync-adapter update it does not set dirty
	 * again.
	 */
	@Override
	public final void markEventClean(long id) {
		Uri uri = ContentUris.withAppendedId(eventsUri, id).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Events.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		ContentValues values = new ContentValues();
		values.put("dirty", 0);
		resolver().update(uri, values, null, null);
	}
	
	/**
	 * Lists calendars of the account type, skipping rows with a null name; a failure partway logs
	 * and returns the calendars collected so far.
	 */
	@Override
	public final ArrayList<CalendarInfo> getCalendars() {
        ArrayList<CalendarInfo> result = new ArrayList<CalendarInfo>();
        Cursor cursor = null;
        
        try {
        	cursor = resolver().query(calendarsUri, calendarProjection, "account_type=?",
        			new String[] { "cz.briretia.simple.sync" }, null);

        	if (cursor.moveToFirst()) {
        		do {
        			CalendarInfo info = new CalendarInfo();
        			info.id = cursor.getLong(0);
        			info.name = cursor.getString(4);
        			info.color = cursor.getInt(2);
        			info.accessLevel = cursor.getInt(3);
        			// colorIndex becomes the first index from 1 to 25 whose category color equals
        			// the calendar's; the loop stops once it is set, for example after c = 3 if
        			// colorFor(3) matches, and otherwise it keeps its initial value.
        			for (int c = 1; c < 26 && info.colorIndex == 0; c++)
        				if (CategoryColors.colorFor(c) == info.color) info.colorIndex = c;

        			if (info.name == null) {
        				Log.w("LocalSync", "ignoring calendar " + info.name);
        				// continue inside do-while still runs the moveToNext condition, so the
        				// loop advances to the next row.
        				continue;
        			}

        			result.add(info);
        		} while (cursor.moveToNext());
        	}
        } catch (Exception e) {
        	Log.e("LocalSync", "CalendarAdapter22 could not get calendar list", e);
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }

        return result;
	}

	/**
	 * Color changes are written as sync-adapter updates with account name and type.
	 */
	@Override
	public final void setCalendarColor(long calendarId, int color) {
		Uri uri = ContentUris.withAppendedId(calendarsUri, calendarId).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		ContentValues values = new ContentValues();
		values.put("calendar_color", color);
		resolver().update(uri, values, null, null);
	}
	
	@Override
	public final void setCalendarAccessLevel(long calendarId, boolean readOnly) {
		Uri uri = ContentUris.withAppendedId(calendarsUri, calendarId).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		ContentValues values = new ContentValues();
		// Access level 100 is set for a read-only calendar and 700 for a writable one; createCalendar
		// uses 700, so new calendars start with write access.
		values.put("calendar_access_level", readOnly ? 100 : 700);
		resolver().update(uri, values, null, null);
	}
	
	@Override
	public final void deleteCalendar(long calendarId) {
		Uri uri = ContentUris.withAppendedId(calendarsUri, calendarId);
		resolver().delete(uri, null, null);
	}
	
	/**
	 * Writes _sync_id as the event's own row id, the value saveEvent also stores, through a
	 * sync-adapter URI so the update does not mark the row dirty.
	 */
	@Override
	public final void markEventSynced(long eventId) {
		ContentValues values;
		Uri uri;

		values = new ContentValues();
		uri = ContentUris.withAppendedId(eventsUri, eventId).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local Sync")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "cz.briretia.simple.sync")
				.build();
		
		values.put("_sync_id", eventId);
		resolver().update(uri, values, null, null);
	}
}
