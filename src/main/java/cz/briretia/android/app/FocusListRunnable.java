/*
 * Posted by CompatListActivity.setupListView, it offers the ListView as a focus candidate once the
 * posted task runs.
 */
package cz.briretia.android.app;

final class FocusListRunnable implements Runnable {
    final CompatListActivity listActivity;

    FocusListRunnable(CompatListActivity activity) {
        this.listActivity = activity;
    }

    public final void run() {
        this.listActivity.listView.focusableViewAvailable(this.listActivity.listView);
    }
}
