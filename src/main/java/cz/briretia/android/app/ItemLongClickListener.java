/*
 * Starts the single-choice support action mode on long press, checks the pressed row and lets the
 * activity adjust the new mode's menu through onPrepareActionMenu with the checked ids. While a
 * mode is already open it returns false, so the long press is not consumed.
 */
package cz.briretia.android.app;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final CompatListActivity listActivity;

    ItemLongClickListener(CompatListActivity activity) {
        this.listActivity = activity;
    }

    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listActivity.actionMode != null) {
            return false;
        }
        this.listActivity.actionMode = this.listActivity.startSupportActionMode(this.listActivity.actionModeCallback);
        this.listActivity.getListView().setItemChecked(position, true);
        this.listActivity.onPrepareActionMenu(this.listActivity.actionMode.getMenu(), this.listActivity.getListView().getCheckedItemIds());
        return true;
    }
}
