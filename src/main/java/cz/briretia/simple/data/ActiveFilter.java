/*
 * Builds a fixed selection of notes whose status, with NULL counted as 0, is 0, 1, 3 or 4.
 */
package cz.briretia.simple.data;

// IFNULL(status, 0) IN (0, 1, 3, 4)
public final class ActiveFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection("IFNULL(status, 0) IN (0, 1, 3, 4)", null); //$NON-NLS-1$; 
	}

}
