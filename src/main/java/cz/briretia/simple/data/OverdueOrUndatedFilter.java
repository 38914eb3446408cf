/*
 * Selects notes whose status is not 2 and that either have no due date or are due before the start
 * of tomorrow; the outer parentheses make the status test apply to both branches of the OR.
 */
package cz.briretia.simple.data;

import cz.briretia.util.DateUtils;

public final class OverdueOrUndatedFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection("((duedate<" + //$NON-NLS-1$
				DateUtils.localFieldsToUtcDate(
						DateUtils.startOfTomorrow().getTime()).getTime() + 
				" AND duedate IS NOT NULL" + //$NON-NLS-1$
				") OR " + //$NON-NLS-1$
				"(duedate IS NULL)" + //$NON-NLS-1$
				") AND status<>2", null); //$NON-NLS-1$
	}

}
