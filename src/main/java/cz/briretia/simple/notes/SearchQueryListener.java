/*
 * Drives the notes list from the search field: each edit while the field is open filters the list
 * again, and submitting collapses the field.
 */
package cz.briretia.simple.notes;

import android.support.v7.widget.SearchView;
import android.view.Menu;

import cz.briretia.simple.R;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

	final NotesView owner;
	final Menu menu;
	final SearchView searchView;
	
	SearchQueryListener(NotesView owner, Menu menu, SearchView searchView)
	{
		this.owner = owner;
		this.menu = menu;
		this.searchView = searchView;
	}
	
	@Override
	public final boolean onQueryTextSubmit(String query) {
		menu.findItem(R.id.nm_search).collapseActionView();
		// A search-mode screen closes on submit; the main list instead clears its query and sets
		// filterChanged, so its next resume reloads.
		if (owner.searchMode) {
			owner.finish();
		} else {
			owner.query = "";
			owner.filterChanged = true;
		}
		// Returning false lets SearchView run its default submit, which starts a search with the
		// searchable info set in onCreateOptionsMenu.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Text changes apply only while the field is expanded.
		if (!searchView.isIconified()) {
			owner.setQuery(newText);
		}
		return true;
	}
};
