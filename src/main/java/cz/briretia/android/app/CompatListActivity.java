/*
 * Base activity that hosts a ListView with id android.R.id.list and builds the platform
 * list_content layout on first access if no content was set. It wires item clicks and optional
 * action modes to overridable hooks. Clicks go through ItemClickForwarder. enableActionMode
 * chooses either the framework multi-choice modal mode or a support action mode started by long
 * press, and both paths end in onActionItemClicked with the checked ids. The actionMode field is
 * shared state that the listener classes set, read and clear.
 */
package cz.briretia.android.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CompatListActivity extends RequestPermissionsActivity {
    private boolean setupDone = false;
    private Handler handler = new Handler();
    private Runnable focusTask = new FocusListRunnable(this);
    protected ListAdapter listAdapter;
    protected ListView listView;
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickForwarder(this);
    ActionMode actionMode;
    protected ActionMode.Callback actionModeCallback;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The list must exist before super restores view state, otherwise the saved list state has
        // no view to go into.
        ensureListView();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending focus post so FocusListRunnable does not run after the activity is
        // destroyed.
        handler.removeCallbacks(focusTask);
        super.onDestroy();
    }

    final public void setupListView() {
        View emptyTextView = findViewById(android.R.id.empty);
        listView = (ListView) findViewById(android.R.id.list);
        if (listView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                            "'android.R.id.list'");
        }
        if (emptyTextView != null) {
            listView.setEmptyView(emptyTextView);
        }
        listView.setOnItemClickListener(itemClickListener);
        // On a repeat call after new content is set, the previous adapter is attached to the newly
        // found ListView. listView is already assigned at this point, so the ensureListView inside
        // setListAdapter returns at once and does not recurse.
        if (setupDone) {
            setListAdapter(listAdapter);
        }
        handler.post(focusTask);
        setupDone = true;
    }

    final public void setListAdapter(ListAdapter adapter) {
        synchronized (this) {
            ensureListView();
            listAdapter = adapter;
            listView.setAdapter(adapter);
        }
    }

    final public ListView getListView() {
        ensureListView();
        return listView;
    }

    final public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /**
     * Lazily installs the platform list_content layout when no ListView is known yet. getListView
     * and setListAdapter both go through here.
     */
    private void ensureListView() {
        if (listView != null) {
            return;
        }
        setContentView(android.R.layout.list_content);
        setupListView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState);

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Must be called before the user long-presses, because ItemLongClickListener reads the
     * actionModeCallback set in the single-choice branch.
     */
    protected final void enableActionMode(boolean multipleChoice, int menuRes) {
        if (multipleChoice) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

            getListView().setMultiChoiceModeListener(new MultiChoiceModeCallback(this, menuRes));
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            actionModeCallback = new ActionModeCallback(this, menuRes);

            getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        }
    }

    protected void onListItemClick(int position, long id) {
        // NOOP
    }

    protected boolean onPrepareActionMenu(Menu menu, long[] checkedIds) {
        return false;
    }

    protected boolean onActionItemClicked(long[] checkedIds, int actionItemId) {
        return false;
    }

}
