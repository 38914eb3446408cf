/*
 * An event length as the calendar provider keeps it in its "duration" column: an RFC 5545
 * duration such as "P1W", "P2D", "PT1H30M" or "-PT15M". Parsing also takes the form the platform
 * writes itself, with hours, minutes or seconds but no "T" (e.g. "P3600S"). Whole days are written
 * as days, everything else as days and a time part; milliseconds are dropped.
 */
package cz.briretia.simple.calendar;

public final class Duration
{
	private long millis;

	public Duration()
	{
		millis = 0;
	}

	public Duration(long millis)
	{
		this.millis = millis;
	}

	/**
	 * Throws IllegalArgumentException for text that is not a duration.
	 */
	public final void parse(String s)
	{
		String t = s == null ? "" : s.trim().toUpperCase();
		int i = 0;
		boolean minus = false;
		if (t.startsWith("+") || t.startsWith("-")) {
			minus = t.charAt(0) == '-';
			i = 1;
		}
		if (i >= t.length() || t.charAt(i) != 'P')
			throw new IllegalArgumentException("invalid duration: " + s);
		i++;
		long result = 0;
		boolean any = false;
		while (i < t.length()) {
			if (t.charAt(i) == 'T') {
				i++;
				continue;
			}
			int start = i;
			while (i < t.length() && Character.isDigit(t.charAt(i)))
				i++;
			if (start == i || i >= t.length())
				throw new IllegalArgumentException("invalid duration: " + s);
			long n = Long.parseLong(t.substring(start, i));
			switch (t.charAt(i)) {
				case 'W': result += n * 7 * 86400000L; break;
				case 'D': result += n * 86400000L; break;
				case 'H': result += n * 3600000L; break;
				case 'M': result += n * 60000L; break;
				case 'S': result += n * 1000L; break;
				default: throw new IllegalArgumentException("invalid duration: " + s);
			}
			any = true;
			i++;
		}
		if (!any)
			throw new IllegalArgumentException("invalid duration: " + s);
		millis = minus ? -result : result;
	}

	public final long getMillis()
	{
		return millis;
	}

	public final String toDurationString()
	{
		long seconds = Math.abs(millis) / 1000;
		StringBuilder sb = new StringBuilder(millis < 0 ? "-P" : "P");
		long days = seconds / 86400;
		seconds %= 86400;
		if (days > 0)
			sb.append(days).append('D');
		if (seconds > 0 || days == 0) {
			sb.append('T');
			if (seconds >= 3600)
				sb.append(seconds / 3600).append('H');
			if (seconds % 3600 >= 60)
				sb.append(seconds % 3600 / 60).append('M');
			if (seconds % 60 > 0 || seconds == 0)
				sb.append(seconds % 60).append('S');
		}
		return sb.toString();
	}
}
