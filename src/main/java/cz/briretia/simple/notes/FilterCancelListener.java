/*
 * Clears the list screen's open-dialog reference when the category filter prompt is cancelled.
 */
package cz.briretia.simple.notes;

import android.content.DialogInterface;

final class FilterCancelListener implements DialogInterface.OnClickListener {
	final NotesView owner;
	
	FilterCancelListener(NotesView owner) {
		this.owner = owner;
	}
	
	 public final void onClick(DialogInterface dialog, int whichButton) {
		 owner.dialog = null; 
     }
};
