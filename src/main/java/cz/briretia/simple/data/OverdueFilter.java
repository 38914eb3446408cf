/*
 * Selects dated notes due before the start of today, converted through
 * DateUtils.localFieldsToUtcDate, whose status is not 2; in SQL a NULL status fails that test too.
 */
package cz.briretia.simple.data;

import cz.briretia.util.DateUtils;

import java.util.GregorianCalendar;

public final class OverdueFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		GregorianCalendar today = DateUtils.startOfTodayCalendar();
		return new Selection("duedate<" + //$NON-NLS-1$
				DateUtils.localFieldsToUtcDate(today.getTime()).getTime() +
				" AND status<>2 AND duedate IS NOT NULL", null); //$NON-NLS-1$
	}

}
