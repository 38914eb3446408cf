/*
 * Framework multi-choice modal listener used when enableActionMode asks for multiple choice. The
 * ListView itself opens the mode and tracks checks; this class inflates the menu and forwards a
 * clicked item with all checked ids to the activity's onActionItemClicked.
 */
package cz.briretia.android.app;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

final class MultiChoiceModeCallback implements AbsListView.MultiChoiceModeListener {
    final CompatListActivity listActivity;
    final int menuResId;

    MultiChoiceModeCallback(CompatListActivity activity, int menuResId) {
        this.listActivity = activity;
        this.menuResId = menuResId;
    }

    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(this.menuResId, menu);
        return true;
    }

    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Unlike ActionModeCallback, the mode is not finished here; the activity's return value
        // tells the framework whether the click was handled.
        return this.listActivity.onActionItemClicked(this.listActivity.getListView().getCheckedItemIds(), item.getItemId());
    }

    public final void onDestroyActionMode(ActionMode mode) {
    }

    public final void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    }
}
