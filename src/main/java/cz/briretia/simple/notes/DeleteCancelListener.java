/*
 * Clears the list screen's open-dialog reference when the user answers no to the delete prompt.
 */
package cz.briretia.simple.notes;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {
	final NotesView owner;
	
	DeleteCancelListener(NotesView owner) {
		this.owner = owner;
	}
	
	 public final void onClick(DialogInterface dialog, int whichButton) {
		 owner.dialog = null; 
     }
};
