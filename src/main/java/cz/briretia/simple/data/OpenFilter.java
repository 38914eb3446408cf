/*
 * Selects notes whose status, with NULL taken as 0, is 0, 1 or 3; ActiveFilter also admits 4.
 */
package cz.briretia.simple.data;

// IFNULL(status, 0) IN (0, 1, 3)
public final class OpenFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection("IFNULL(status, 0) IN (0, 1, 3)", null); //$NON-NLS-1$; 
	}

}
