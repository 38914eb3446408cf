/*
 * Holds one meeting attendee as parsed from or written to the attendee string in CalendarAdapter;
 * equality depends only on the email.
 */
package cz.briretia.simple.calendar;

public final class Attendee
{
	long id;
	String email;
	boolean deleted;
	long eventId;
	boolean modified;
	int rsvp;
	int role;
	int status;
	String name;
	
	public Attendee()
	{
		id = 0L;
		eventId = 0L;
		modified = false;
		deleted = false;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if ((obj instanceof Attendee)) {
			Attendee attendee = (Attendee)obj;
			// Case-insensitive, with null treated as empty, so two attendees with no email are
			// equal.
			return emptyIfNull(email).equalsIgnoreCase(emptyIfNull(attendee.email));
		} else {
			return false;
		}
	}
	
	public static String emptyIfNull(String s)
	{
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}
}
