/*
 * Stores the text from the category filter dialog as the notes filter preference, then reloads the
 * list and clears the dialog reference.
 */
package cz.briretia.simple.notes;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

final class FilterSaveListener implements DialogInterface.OnClickListener {
	final NotesView owner;
	
	FilterSaveListener(NotesView owner) {
		this.owner = owner;
	}
	
	public final void onClick(DialogInterface dialog, int whichButton) {
        
		// save
		PreferenceManager.getDefaultSharedPreferences(owner).edit()
				.putString("PREFS_CFILTER_NOTES_VALUE", owner.filterText.getText().toString()).commit();
		
		// commit has already written the value synchronously, so reloadList reads the new filter
		// back; passing true rebuilds the menu so the filter icon matches it.
		owner.reloadList(true);
		owner.dialog = null;
	}
};
