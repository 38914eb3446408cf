/*
 * Handles a choice in the directory type dialog. The index of the picked item is stored as typ of
 * the directory selected in the list view, and then the list's cursor is requeried so the new type
 * shows.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.SimpleCursorAdapter;

  final class DirTypeClickListener implements DialogInterface.OnClickListener {
    final SyncDirListView activity;

    DirTypeClickListener(SyncDirListView activity) {
      this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
      ContentValues cv = new ContentValues();
      cv.put("typ", which);

        SyncDb.updateDir(activity, cv, activity.selectedDirId);
        // Any failure while refreshing, such as an adapter that is not a SimpleCursorAdapter, is
        // ignored because the update has already been written.
        try {
          SimpleCursorAdapter ca = (SimpleCursorAdapter) activity.getListAdapter();

          ca.getCursor().requery();
        } catch (Exception e) {
          // refreshing the list is optional
        }
    }
  }
