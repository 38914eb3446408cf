/*
 * Routes list item clicks. Outside an action mode it unchecks any checked row and calls the
 * activity's onListItemClick hook. While a mode is open it only checks the tapped row, which in
 * single-choice mode moves the selection.
 */
package cz.briretia.android.app;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    final CompatListActivity listActivity;

    ItemClickForwarder(CompatListActivity activity) {
        this.listActivity = activity;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.listActivity.actionMode == null) {
            if (this.listActivity.getListView().getCheckedItemCount() > 0) {
                this.listActivity.getListView().setItemChecked(this.listActivity.getListView().getCheckedItemPosition(), false);
            }
            this.listActivity.onListItemClick(position, id);
        } else {
            this.listActivity.getListView().setItemChecked(position, true);
        }
    }
}
