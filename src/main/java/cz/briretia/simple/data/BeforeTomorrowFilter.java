/*
 * Selects dated notes due before the start of tomorrow, as converted by
 * DateUtils.localFieldsToUtcDate into milliseconds, whose status is not 2.
 */
package cz.briretia.simple.data;

import cz.briretia.util.DateUtils;

public final class BeforeTomorrowFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection("duedate<" + //$NON-NLS-1$
				DateUtils.localFieldsToUtcDate(
						DateUtils.startOfTomorrow().getTime()).getTime() + 
				" AND status<>2 AND duedate IS NOT NULL", null); //$NON-NLS-1$
	}

}
