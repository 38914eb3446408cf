/*
 * Saves the type picked in the dialog for the fragment's selected directory, using the list
 * position as the typ value. It then requeries the list cursor so the button shows the new label;
 * any error during that refresh is ignored.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.SimpleCursorAdapter;

final class SyncTypeClickListener implements DialogInterface.OnClickListener {
	final SyncDirFragment fragment;
	
	SyncTypeClickListener(SyncDirFragment fragment) {
		this.fragment = fragment;
	}
	
	/* OnClickListener */
	public final void onClick(DialogInterface dialog, int which) {
		ContentValues values = new ContentValues();
		values.put("typ", Integer.valueOf(which));
		SyncDb.updateDir(fragment.getActivity(), values, fragment.selectedDirId);
		
		/* refresh cursor */
		try {
			SimpleCursorAdapter adapter = (SimpleCursorAdapter)
					fragment.getListAdapter();
			adapter.getCursor().requery();
		} catch (Exception exc) {
		}
	}
}
