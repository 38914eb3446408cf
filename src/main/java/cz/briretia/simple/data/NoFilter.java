package cz.briretia.simple.data;

/**
 * Returns an empty selection, so isUnfiltered reports true and no rows are filtered out.
 */
public final class NoFilter extends NoteFilter {

	@Override
	public final Selection2 createSelection() {
		return new Selection2(null, null);
	}

}
