/*
 * Support-library action mode callback for single-choice lists. It inflates the given menu when
 * the mode starts and hands a clicked menu item, together with the list's checked ids, to the
 * owning CompatListActivity. On teardown it clears the activity's actionMode field and unchecks
 * the selected row.
 */
package cz.briretia.android.app;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

final class ActionModeCallback implements ActionMode.Callback {
    final CompatListActivity listActivity;
    final int menuResId;

    ActionModeCallback(CompatListActivity activity, int menuResId) {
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
        long[] checkedIds = this.listActivity.getListView().getCheckedItemIds();
        boolean consumedEvent = this.listActivity.onActionItemClicked(checkedIds, item.getItemId());
        // The mode is finished whether or not the activity consumed the item, so every item click
        // ends the mode and leads to onDestroyActionMode.
        this.listActivity.actionMode.finish();
        return consumedEvent;
    }

    public final void onDestroyActionMode(ActionMode mode) {
        this.listActivity.actionMode = null;
        if (this.listActivity.getListView().getCheckedItemCount() > 0) {
            this.listActivity.getListView().setItemChecked(this.listActivity.getListView().getCheckedItemPosition(), false);
        }
    }
}
