/*
 * Lets the search action item expand and collapse, clearing the list's search query when it
 * collapses.
 */
package cz.briretia.simple.notes;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

// Search mode
final class SearchExpandListener implements MenuItemCompat.OnActionExpandListener 
{
	final NotesView owner;
	
	SearchExpandListener(NotesView owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}
	
	@Override
	public final boolean onMenuItemActionCollapse(MenuItem item) {
        // An empty query reloads the list with only the category filter applied.
        owner.setQuery("");
		return true;
	}
};
