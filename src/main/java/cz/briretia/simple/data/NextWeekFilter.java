/*
 * Selects notes due from the start of today up to, but not including, the start of the day seven
 * days later, with both bounds converted through DateUtils.localFieldsToUtcDate.
 */
package cz.briretia.simple.data;

import cz.briretia.util.DateUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class NextWeekFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		GregorianCalendar c = DateUtils.startOfTodayCalendar();
		// A second calendar is needed because add changes its calendar in place, and c must keep
		// today's start.
		GregorianCalendar next = DateUtils.startOfTodayCalendar();
		next.add(Calendar.DAY_OF_MONTH, 7);
		return new Selection("duedate>=" + DateUtils.localFieldsToUtcDate(c.getTime()).getTime() + //$NON-NLS-1$
				" AND duedate<" + DateUtils.localFieldsToUtcDate(next.getTime()).getTime() //$NON-NLS-1$
				+ " AND duedate IS NOT NULL", null); //$NON-NLS-1$
	}

}
