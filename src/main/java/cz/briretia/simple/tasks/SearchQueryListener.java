/*
 * Connects the search box to the task view: each edit applies the text as a query. Submitting
 * collapses the search item and then either finishes a search-only screen or clears the query and
 * marks the list for reloading.
 */
package cz.briretia.simple.tasks;

import android.support.v7.widget.SearchView;
import android.view.Menu;

import cz.briretia.simple.R;

final class SearchQueryListener implements SearchView.OnQueryTextListener {

	final TaskView taskView;

	final Menu menu;

	final SearchView searchView;

	SearchQueryListener(TaskView taskView, Menu menu, SearchView searchView) {
		this.taskView = taskView;
		this.menu = menu;
		this.searchView = searchView;
	}

	@Override
	public final boolean onQueryTextSubmit(String query) {
		menu.findItem(R.id.tm_search).collapseActionView();
		if (taskView.searchMode)
			taskView.finish();
		else {
			taskView.query = "";
			taskView.needsReload = true;
		}
		// Returning false leaves the search view's default submit handling in place.
		return false;
	}

	@Override
	public final boolean onQueryTextChange(String newText) {
		// Changes made while the box is iconified are ignored.
		if (!searchView.isIconified())
			taskView.applyQuery(newText);
		return true;
	}

}
