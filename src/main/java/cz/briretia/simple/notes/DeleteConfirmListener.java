/*
 * Deletes a note through the notes content provider once the user answers yes to the delete
 * prompt.
 */
package cz.briretia.simple.notes;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final NotesView owner;
	final long[] ids;
	
	DeleteConfirmListener(NotesView owner, long[] ids) {
		this.owner = owner;
		this.ids = ids;
	}
	
	 public final void onClick(DialogInterface dialog, int whichButton) {
		 // proceed deleting	
		 Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, ids[0]);
		 owner.getContentResolver().delete(uri, null, null);
     }
};
