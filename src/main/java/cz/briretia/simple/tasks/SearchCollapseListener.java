/*
 * Clears the task view's search query whenever the search action view collapses; returning true
 * from both callbacks lets expanding and collapsing go ahead.
 */
package cz.briretia.simple.tasks;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

final class SearchCollapseListener implements
		MenuItemCompat.OnActionExpandListener {

	final TaskView view;

	SearchCollapseListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final boolean onMenuItemActionCollapse(MenuItem item) {
		view.applyQuery("");
		return true;
	}

	@Override
	public final boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

}
