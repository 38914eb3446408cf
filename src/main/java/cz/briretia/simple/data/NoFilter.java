/*
 * Yields a selection with no clause and no arguments, so every note passes and isUnfiltered is
 * true.
 */
package cz.briretia.simple.data;

public final class NoFilter extends NoteFilter {

	@Override
	public final Selection createSelection() {
		return new Selection(null, null);
	}

}
