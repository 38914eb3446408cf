package cz.briretia.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats dates for the file transfer exchange, in the pattern of DateUtils.formatIsoDate
 * ("yyyy-MM-dd'T'HH:mm:ss.SSSZ", default zone).
 */
public final class DateFormatter {
	public static String format(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
	}
}
