/*
 * Summary of one calendar: category holds a color value, not an index, and CalEdit compares
 * accessLevel with 700.
 */
package cz.briretia.simple.calendar;

public final class CalendarInfo
{
	public long eventId;
	public String title;
	public int category;
	public int accessLevel;
}
