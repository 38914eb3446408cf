/*
 * Summary of one calendar: color holds a color value, colorIndex the index that gives it (0 when
 * none does), and CalEdit compares accessLevel with 700.
 */
package cz.briretia.simple.calendar;

public final class CalendarInfo
{
	public long id;
	public String name;
	public int color;
	public int colorIndex;
	public int accessLevel;
}
