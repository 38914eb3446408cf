/*
 * Date and calendar helpers, together with a few unrelated helpers for splitting, null-safe
 * equality, trimming and reading the app version. Methods that take a Calendar work on a clone and
 * return it, so callers' objects are never changed. A millisecond value of zero is treated as no
 * date and returns null. Several converters copy wall-clock fields between the UTC and default
 * zones instead of keeping the instant. formatTimeZoneOffset writes the text that guessTimeZoneId
 * reads back into a zone id known on this device.
 */
package cz.briretia.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public final class DateUtils {

    /**
     * The calendar uses the default zone and locale and holds the given instant.
     */
    public static Calendar toCalendar(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    /**
     * Adding to the clone rolls over months and years, so the 31st of a 31-day month plus 1 day
     * gives the 1st of the next month; the input calendar keeps its value.
     */
    public static Calendar addDays(Calendar calendar, int days) {
        Calendar newCal = (Calendar) calendar.clone();
        newCal.add(Calendar.DATE, days);
        return newCal;
    }

    /**
     * Midnight of the current day in the default zone, returned as an instant.
     */
    public static Date startOfToday() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Same midnight as startOfToday, but returned as a calendar that the caller can keep
     * adjusting.
     */
    public static GregorianCalendar startOfTodayCalendar() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Midnight is set before adding the day, and add carries over month and year ends.
     */
    public static GregorianCalendar startOfTomorrow() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    /**
     * The argument must be a GregorianCalendar, or the cast of its clone throws
     * ClassCastException; the argument itself is left unchanged.
     */
    public static GregorianCalendar nextDay(Calendar day) {
        GregorianCalendar next = (GregorianCalendar) day.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next;
    }

    /**
     * Copies the local year, month, day, hour and minute, so seconds and milliseconds become zero;
     * getYear counts from 1900, hence the +1900.
     */
    public static GregorianCalendar toMinuteCalendar(Date from) {
        return new GregorianCalendar(
                from.getYear() + 1900,
                from.getMonth(),
                from.getDate(),
                from.getHours(),
                from.getMinutes());
    }

    /**
     * Zero stands for no date; any other value becomes a Date at exactly that instant.
     */
    public static Date dateFromMillis(long millis) {
        if (millis == 0) {
            return null;
        }

        return new Date(millis);
    }

    public static Date utcToLocal(Date utcDate) {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.setTime(utcDate);
        TimeZone defTz = TimeZone.getDefault();
        cal.setTimeZone(defTz);
        return cal.getTime();
    }

    /**
     * Zero gives null; other values get the wall-clock reinterpretation of utcFieldsToLocalDate.
     */
    public static Date dateOrNullFromMillis(long millis) {
        if (millis == 0) {
            return null;
        }

        return utcFieldsToLocalDate(millis);
    }

    /**
     * Reads the clock fields the instant shows in UTC and sets them on a default-zone calendar, so
     * the clock time is kept and the instant moves. For example, 10:00:30 UTC on a device at UTC+2
     * becomes 10:00:30 local, which is 08:00:30 UTC. Milliseconds are dropped.
     */
    public static Date utcFieldsToLocalDate(long millis) {
        Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utcCal.setTimeInMillis(millis);

        Calendar localCal = new GregorianCalendar();
        localCal.set(Calendar.YEAR, utcCal.get(Calendar.YEAR));
        localCal.set(Calendar.MONTH, utcCal.get(Calendar.MONTH));
        localCal.set(Calendar.DATE, utcCal.get(Calendar.DATE));
        localCal.set(Calendar.HOUR_OF_DAY, utcCal.get(Calendar.HOUR_OF_DAY));
        localCal.set(Calendar.MINUTE, utcCal.get(Calendar.MINUTE));
        localCal.set(Calendar.SECOND, utcCal.get(Calendar.SECOND));
        localCal.set(Calendar.MILLISECOND, 0);
        return localCal.getTime();
    }

    /**
     * Inverse of utcFieldsToLocalDate: the clock fields shown in the default zone are written as
     * UTC fields. For example, 10:00 local at UTC+2 becomes 10:00 UTC, two hours later as an
     * instant. Milliseconds are zeroed.
     */
    public static Date localFieldsToUtcDate(Date date) {
        Calendar localCal = new GregorianCalendar();
        localCal.setTimeInMillis(date.getTime());

        Calendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utcCal.set(Calendar.YEAR, localCal.get(Calendar.YEAR));
        utcCal.set(Calendar.MONTH, localCal.get(Calendar.MONTH));
        utcCal.set(Calendar.DATE, localCal.get(Calendar.DATE));
        utcCal.set(Calendar.HOUR_OF_DAY, localCal.get(Calendar.HOUR_OF_DAY));
        utcCal.set(Calendar.MINUTE, localCal.get(Calendar.MINUTE));
        utcCal.set(Calendar.SECOND, localCal.get(Calendar.SECOND));
        utcCal.set(Calendar.MILLISECOND, 0);
        return utcCal.getTime();
    }

    /**
     * Zero gives null. A null timeZone throws at equals.
     */
    public static Date dateInZone(long millis, String timeZone) {
        if (millis == 0) {
            return null;
        }

        // For "UTC" the instant is returned as is, seconds included.
        if (timeZone.equals("UTC")) {
            return new Date(millis);
        }

        Calendar localCal = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        localCal.setTimeInMillis(millis);
        // For other zones only the second field is cleared, so 10:15:42.300 becomes 10:15:00.300
        // in that zone.
        localCal.set(Calendar.SECOND, 0);
        return localCal.getTime();
    }

    /**
     * Null or empty input gives an empty array. Pieces are trimmed and blank ones dropped, so " a,
     * ,b " split on "," gives ["a", "b"].
     */
    public static String[] splitNonEmpty(String value, String regex) {
        if (TextUtils.isEmpty(value)) {
            return new String[0];
        }

        String[] splitValues = value.split(regex);

        Vector<String> nonEmptyValues = new Vector<String>();

        for (String piece : splitValues) {
            piece = piece.trim();
            if (!TextUtils.isEmpty(piece)) {
                nonEmptyValues.add(piece);
            }
        }

        return nonEmptyValues.toArray(new String[0]);
    }

    /**
     * Null or blank text gives null; text that cannot be parsed is logged and also gives null.
     */
    public static Date parseIsoDate(String isoDate) {
        if (isoDate == null) {
            return null;
        }
        if (TextUtils.isEmpty(isoDate.trim())) {
            return null;
        }
        // The pattern has no zone field, so the time is read in the default zone. Parsing starts
        // at the beginning and may stop before the end, so a suffix such as ".678+0100" after the
        // seconds is accepted but not applied.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        try {
            return sdf.parse(isoDate);
        } catch (ParseException e) {
            Log.e("LocalSync", "invalid date string " + isoDate);
            return null;
        }
    }

    /**
     * Formats in the default zone with milliseconds and an RFC 822 offset, as in
     * "…T10:15:42.300+0100".
     */
    public static String formatIsoDate(Date from) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return sdf.format(from);
    }

    /**
     * Seconds and milliseconds are literal zeros in the pattern, and the UTC offset is appended by
     * hand. For example, 10:15:42 UTC gives "…T10:15:00.000+0000".
     */
    public static String formatIsoMinuteUtc(Date from) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(from) + "+0000";
    }

    /**
     * The input needs milliseconds and a numeric offset such as "+0100". Null or blank input gives
     * null, and a parse failure is logged and gives null.
     */
    public static Date parseIsoDateMillis(String isoDate) {
        if (isoDate == null) {
            return null;
        }
        if (TextUtils.isEmpty(isoDate.trim())) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        try {
            return sdf.parse(isoDate);
        } catch (ParseException e) {
            Log.e("LocalSync", "invalid date string " + isoDate);
            return null;
        }
    }

    /*
     * following methods encode a time zone as "GMT+hh:mm|id|dstSavings" and resolve such text back to a time zone
     * identifier available on this device
     */

    public static String formatTimeZoneOffset(String timeZoneId) {
        // Null or empty ids give an empty string.
        if (timeZoneId == null || timeZoneId.length() == 0) {
            return "";
        }

        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        // TimeZone.getTimeZone returns GMT for unknown ids, so unknown ids and GMT itself both
        // give an empty string.
        if (timeZone.getID().equals("GMT")) {
            return "";
        }

        // Uses the raw offset in seconds, which leaves DST out. For example, -12600000 ms becomes
        // 12600 s with a minus sign, which is 3 h 30 min, giving "GMT-03:30".
        int offset = timeZone.getRawOffset() / 1000;
        boolean isMinus = offset < 0;
        offset = Math.abs(offset);
        int hours = offset / 3600;
        int minutes = (offset - hours * 3600) / 60;

        String resultText = "GMT" + (isMinus ? "-" : "+") + String.format("%02d", hours) + ":" + String.format("%02d", minutes);
        // Appends the zone id and its DST savings in milliseconds.
        resultText += "|" + timeZone.getID() + "|" + timeZone.getDSTSavings();
        return resultText;
    }

    /**
     * Any parse or runtime failure is logged and returns null.
     */
    public static String guessTimeZoneId(String timeZoneOffset) {
        try {

            if (timeZoneOffset == null || timeZoneOffset.length() == 0) {
                return null;
            }

            String[] timeZoneItems = timeZoneOffset.split("\\|");
            // The text must have three or four pipe-separated items. Only four-item text is tried
            // by id first; three-item text, as formatTimeZoneOffset writes it, goes straight to
            // offset matching.
            if (timeZoneItems.length != 3 && timeZoneItems.length != 4) {
                return null;
            }

            String timeZoneName = timeZoneItems[0];
            String regionName = timeZoneItems[1].trim();
            // A non-numeric savings item throws, which ends in the catch and returns null.
            int saving = Integer.parseInt(timeZoneItems[2]);

            if (timeZoneItems.length == 4) {
                TimeZone zone = TimeZone.getTimeZone(regionName);
                if (!zone.getID().equals("GMT")) {
                    // name is available on this device, return it
                    return regionName;
                }
            }

            // otherwise guess by zone names, very costly

            if (!timeZoneName.startsWith("GMT")) {
                return null;
            }

            // Strips "GMT" and any sign, so "GMT+05:30" becomes "05:30" with minus set to false.
            timeZoneName = timeZoneName.substring(3);
            boolean minus = timeZoneName.startsWith("-");
            if (minus) {
                timeZoneName = timeZoneName.substring(1);
            }
            if (timeZoneName.startsWith("+")) {
                timeZoneName = timeZoneName.substring(1);
            }
            String[] parts = timeZoneName.split(":");
            int offset = 0;
            // If the offset is not hours:minutes, offset stays 0 and only zero-offset zones can
            // match. "05:30" gives 5*3600 + 30*60 = 19800, and "-03:30" gives -12600.
            if (parts.length == 2) {
                int hours = Integer.parseInt(parts[0]) * (minus ? -1 : 1);
                int minutes = Integer.parseInt(parts[1]) * (minus ? -1 : 1);
                offset = hours * 3600 + minutes * 60;
            }

            // Converted to milliseconds here so it can be compared with getRawOffset.
            offset *= 1000;
            TimeZone defTimeZone = TimeZone.getDefault();
            int rawOffset = defTimeZone.getRawOffset();

            // first test if local timezone identifier equals to this id
            if (defTimeZone.getDSTSavings() == saving && rawOffset == offset) {
                return defTimeZone.getID();
            }

            String bestTimeZoneId = null;
            // Scans every id. The first match is kept, but any later match without "/" replaces
            // it, so the last such id wins. If nothing matches, the result is null.
            for (String id : TimeZone.getAvailableIDs()) {
                TimeZone zone = TimeZone.getTimeZone(id);
                if (zone.getDSTSavings() == saving && zone.getRawOffset() == offset) {
                    if (bestTimeZoneId == null) {
                        bestTimeZoneId = id;
                    } else {
                        // prefer id without a region path
                        if (!id.contains("/")) {
                            bestTimeZoneId = id;
                        }
                    }
                }
            }

            return bestTimeZoneId;

        } catch (Exception e) {
            Log.e("LocalSync", "guessTimeZone", e);
            return null;
        }
    }

    /**
     * Reads the version name of the package that cls belongs to; an empty string means the package
     * was not found.
     */
    public static String getVersionName(Context context, Class<?> cls) {
        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Two nulls are equal, a single null is unequal, and anything else goes to String.equals.
     */
    public static boolean equalStrings(String str1, String str2) {
        if ((str1 == null && str2 != null) || (str1 != null && str2 == null))
            return false;

        if (str1 == null && str2 == null)
            return true;

        return str1.equals(str2);
    }

    /**
     * Same null rules as equalStrings; Date.equals compares milliseconds.
     */
    public static boolean equalDates(Date d1, Date d2) {
        if ((d1 == null && d2 != null) || (d1 != null && d2 == null))
            return false;

        if (d1 == null && d2 == null)
            return true;

        return d1.equals(d2);
    }

    /**
     * Null becomes an empty string; otherwise leading and trailing whitespace is removed.
     */
    public static String trimOrEmpty(String value) {
        if (value == null)
            return "";

        return value.trim();
    }

    /**
     * Midnight of the given instant's day, as seen in the default zone.
     */
    public static Date startOfDay(Date other) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(other);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Keeps the date of toBeChanged's clone and copies the time of day from other, read in the
     * default zone down to the millisecond.
     */
    public static Calendar withTimeOf(Calendar toBeChanged, Date other) {
        Calendar cal = (Calendar) toBeChanged.clone();
        GregorianCalendar otherCal = new GregorianCalendar();
        otherCal.setTime(other);
        cal.set(Calendar.HOUR_OF_DAY, otherCal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, otherCal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, otherCal.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, otherCal.get(Calendar.MILLISECOND));
        return cal;
    }
}
