/*
 * Pairs a local id with a calendar event; insertCalEvents sends the id and the event's toValues()
 * map.
 */
package cz.briretia.simple.localsync;

import cz.briretia.simple.calendar.CalendarEvent;

public final class CalEventItem {
	public long id;
	public CalendarEvent calEvent;
	
	public CalEventItem(long id, CalendarEvent calEvent) {
		this.id = id;
		this.calEvent = calEvent;
	}
}
