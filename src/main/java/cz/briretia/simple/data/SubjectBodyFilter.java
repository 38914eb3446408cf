/*
 * Matches searchText against subject or body with LIKE, binding it once for each ?; any %
 * wildcards must already be in searchText.
 */
package cz.briretia.simple.data;

public final class SubjectBodyFilter extends NoteFilter {

	String searchText;
	
	public SubjectBodyFilter(String searchText) {
		this.searchText = searchText;
	}
	
	@Override
	public final Selection createSelection() {
		return new Selection("(subject LIKE ? OR body LIKE ?)", new String[] { searchText, searchText } ); //$NON-NLS-1$
	}

}
