/*
 * Lists tasks matching a search string passed as the "query" extra, bound by TaskViewBinder2 and
 * sorted by due date. ensureListView builds the selection and the adapter; onCreate runs it first
 * and onNewIntent runs it again with a new query. Tapping a row opens TaskEdit with its id, and
 * the scroll position saved in onPause is restored in onResume.
 */
package cz.briretia.simple.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.data.KeywordFilter;
import cz.briretia.simple.data.NoteFilter;
import cz.briretia.simple.data.Selection;
import cz.briretia.simple.data.SubjectBodyFilter;
import cz.briretia.simple.util.ThemeHelper;

/**
 * Class for showing search results for search action.
 *
 */
public class TasksSearchView extends CompatListActivity {

    private static final String[] projection =
        new String[] {"_id", "subject", "status", "duedate", "importance", "isrecur", "remset", "categories", "datecompl", "ordr"};

    String query;
    int scrollPosition = 0;
    int scrollOffset = 0;
    TaskViewBinder2 viewBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasksearchlay);
        setupListView();

        query = getIntent().getStringExtra("query");
        viewBinder = new TaskViewBinder2(this);
        getListView().setFastScrollEnabled(true);

        ensureListView();
    }

    private void ensureListView() {
        Selection sel;
        // Example: "...milk" searches subject and body for "%milk%" alone, ignoring the view and
        // category filters; "milk" gets the same pattern plus both filters, and "..." by itself is
        // searched as literal text.
        if (query != null && query.startsWith("...") && query.length() > 3) {
            sel = new SubjectBodyFilter("%" + query.substring(3) + "%").createSelection();
        } else {
            // A null query becomes "%", which matches every subject and body.
            String likeQuery = query == null ? "%" : "%" + query + "%";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The stored view index, a string preference defaulting to "0", picks one of
            // NoteFilter.filters.
            sel = NoteFilter.filters[Integer.parseInt(prefs.getString("PREFS_TASKS_CURRENT_VIEW", "0"))].createSelection();

            sel.andWith(new KeywordFilter("categories",
                    PreferenceManager.getDefaultSharedPreferences(this).getString("PREFS_CFILTER_VALUE", "")).createSelection());
            sel.andWith(new SubjectBodyFilter(likeQuery).createSelection());
        }

        Cursor cur = managedQuery(TasksProvider.CONTENT_URI, projection, sel.selection, sel.selectionArgs, "duedate");
        startManagingCursor(cur);

        // Only these five columns are mapped to views; status, categories, datecompl and ordr are
        // in the cursor without a view of their own.
        SimpleCursorAdapter sca = new SimpleCursorAdapter(
                this, R.layout.taskitemsearch, cur, new String[] { "subject", "duedate", "importance", "isrecur", "remset" },
                new int[] { R.id.ti_subj, R.id.ti_duedate, R.id.ti_iexcla, R.id.ti_irec, R.id.ti_irem });

        sca.setViewBinder(viewBinder);
        setListAdapter(sca);
    }

    @Override
    protected final void onListItemClick(int position, long id) {
        Intent i = new Intent(this, TaskEdit.class);
        i.putExtra("_id", id);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getListView().setSelectionFromTop(scrollPosition, scrollOffset);
    }

    @Override
    protected void onPause() {
        super.onPause();

        scrollPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list stores offset 0.
        scrollOffset = (v == null) ? 0 : v.getTop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        query = intent.getStringExtra("query");
        ensureListView();
    }

}
