/*
 * Counts days from a calendar moment to a date, negative when the date is earlier, rounded to the
 * nearest whole day.
 */
package cz.briretia.simple.tasks;

import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

	public static int daysBetween(Date date, Calendar current) {
		double daysBetween = (date.getTime() - current.getTimeInMillis())
				/ (double) (1000 * 60 * 60 * 24);
		return (int) Math.round(daysBetween);
	}

}
