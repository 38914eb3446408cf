/*
 * Selects only notes whose status equals 2, with no bound arguments.
 */
package cz.briretia.simple.data;

public final class DoneFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection("status=2", null); //$NON-NLS-1$
	}

}
