/*
 * Toggles the selected flag of the tapped category in TaskEdit's list, then tells the list's
 * adapter to redraw.
 */
package cz.briretia.simple.tasks;

import android.view.View;
import android.widget.AdapterView;

final class TaskEditItemClickListener implements AdapterView.OnItemClickListener {
    final TaskEdit edit;

    TaskEditItemClickListener(TaskEdit edit) {
        this.edit = edit;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        edit.categories.get(position).selected = !this.edit.categories.get(position).selected;

        // Any exception from the cast or refresh is swallowed, but the toggle above is kept.
        try {
            ((CategoryListAdapter) this.edit.categoryListView.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
            return;
        }
    }
}
