/*
 * Matches the text column LIKE searchText, bound as the only argument; any wildcards must already
 * be in searchText.
 */
package cz.briretia.simple.data;

public final class TextFilter extends NoteFilter {

	String searchText;
	
	public TextFilter(String searchText) {
		this.searchText = searchText;
	}
	
	@Override
	public final Selection createSelection() {
		return new Selection("(text LIKE ?)", new String[] { searchText } ); //$NON-NLS-1$
	}

}
