/*
 * Shows the task list and lets the user search, filter by category, sort, open, create and delete
 * tasks. reloadCursor reads view, sort and filter settings from the default shared preferences,
 * builds a selection and sort string, queries TasksProvider and binds the rows through
 * TaskCursorAdapter and TaskViewBinder. Preference changes and returns from other screens only set
 * the flags prefsChanged and needsReload, and onResume then reloads. onPause and
 * onSaveInstanceState store the first visible row and its pixel offset, and onResume restores
 * them. Dialogs are kept in the dialog field so a configuration change can hand them to the new
 * instance, which dismisses them.
 */
package cz.briretia.simple.tasks;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.dialogs.AboutAct;
import cz.briretia.don.DonationPrompt;
import cz.briretia.notifs.NotifScheduler;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.categories.CategoryCursorAdapter;
import cz.briretia.simple.data.KeywordFilter;
import cz.briretia.simple.data.NoteFilter;
import cz.briretia.simple.data.Selection;
import cz.briretia.simple.data.SubjectBodyFilter;
import cz.briretia.simple.util.Eula;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;

import java.util.Date;

public class TaskView extends CompatListActivity 
	implements OnSharedPreferenceChangeListener 
{


	/**
	 * Columns loaded for each list row; the adapter's from-columns in reloadCursor must be a
	 * subset of these.
	 */
	private static final String[] TASK_PROJECTION = new String[] 
	{
		"_id", "subject", "status", "duedate", "importance",
		"isrecur", "remset", "categories",
		"datecompl", "ordr"
	};

	static final String[] CATEGORY_PROJECTION = new String[] { 
		"_id", "ctext", "colid"
	};

	FloatingActionButton fab;

	/**
	 * Display labels from resources, indexed directly by the stored view index and sort key in
	 * onPrepareOptionsMenu, so each array must cover every stored value.
	 */
	String[] viewNames, sortNames;
	
	/**
	 * Index into NoteFilter.filters and viewNames, re-read from preferences on every reload and
	 * menu preparation.
	 */
	int currentView;
	/**
	 * Set by onSharedPreferenceChanged and consumed by onResume, which reloads once and clears it.
	 */
	boolean prefsChanged;
	/**
	 * The most recently shown dialog; it is returned from onRetainCustomNonConfigurationInstance
	 * so it can be dismissed after a rotation.
	 */
	AlertDialog dialog;
	MultiAutoCompleteTextView filterText;

	SimpleCursorAdapter adapter;
	
	/**
	 * Current search text; null means no search, and a leading "..." switches reloadCursor to a
	 * subject/body-only search.
	 */
	String query;
	
	private TaskViewBinder binder;
 	/**
 	 * First visible list position and the top pixel offset of its view, captured in onPause or
 	 * restored from the saved state, and applied in onResume.
 	 */
 	int scrollPosition = 0, scrollOffset = 0;
	
	/**
	 * True when the activity was started with a search query; this selects the search menu and
	 * keeps the search view expanded.
	 */
	boolean searchMode = false;
	
	/**
	 * returningFromDetail lets onResume skip one options-menu invalidation after opening a task
	 * detail.
	 */
	boolean needsReload = false, returningFromDetail = false;
	
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		ThemeHelper.applyTheme(this);
		
		super.onCreate(icicle);

		// A search intent carries the query extra; its presence alone puts this instance into
		// search mode, with UI options reset to 0.
		query = getIntent().getStringExtra(SearchManager.QUERY);
		if (query != null) {
			searchMode = true;
			getWindow().setUiOptions(0);
		}
		
		// A non-search instance that is not the root of its task closes immediately, so only
		// search-mode instances run above another activity.
		if (!isTaskRoot() && !searchMode) {
			finish();
			return;
		}
		
		Eula.showEulaIfNeeded(this);
		
		setContentView(R.layout.tasks);
		setupListView();

		DonationPrompt.show(this);
		
		// Timestamp in milliseconds of the last scheduler run, defaulting to 0 when never stored.
		long lastSchedulerRun = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("KEY_SCHEDULER_ACTIVITY", 0);
		
		// The scheduler is initialised when it has not run yet today; with the default 0 this is
		// always true on first launch.
		if (DateUtils.startOfDay(new Date(lastSchedulerRun)).before(DateUtils.startOfToday())) {
			Log.d("LocalSync", "initializing scheduler");
			Intent intent = new Intent(TaskView.this, NotifScheduler.class);
			intent.setAction("cz.briretia.intent.action.INITIALIZE");
			startService(intent);
		}

    	// Created before reloadCursor, which attaches this binder to the new adapter.
    	binder = new TaskViewBinder(this);
    	
		// Registered on the application-context preferences so sort and view changes made in the
		// settings screens set prefsChanged.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

		// Loaded before the menu is first prepared, since onPrepareOptionsMenu indexes these
		// arrays.
		viewNames = getResources().getStringArray(R.array.taskscventries);
    	sortNames = getResources().getStringArray(R.array.taskssortentries);
    	
    	reloadCursor(true);
    	
    	getListView().setFastScrollEnabled(true);
		
    	enableActionMode(false, R.menu.taskcontextmenu);
		
		fab = (FloatingActionButton) findViewById(R.id.fab);
	    fab.setOnClickListener(new TaskViewClickListener(TaskView.this));
		
		// dismiss a dialog that was retained across a configuration change
		if (getLastCustomNonConfigurationInstance() != null)
            ((AlertDialog) getLastCustomNonConfigurationInstance()).dismiss();
	}




	/**
	 * Starts TaskEdit with no extras; the menu item tm_menu2 calls this.
	 */
	final void startNewTask() {
    	Intent i = new Intent(this, TaskEdit.class);
    	startActivity(i);
	}

	
	@Override
    protected final void onListItemClick(int position, long id)
    {
		// Tells onResume not to invalidate the options menu when coming back from the detail
		// screen.
		returningFromDetail = true;
		
		Intent i = new Intent(this, TaskDetail.class);
		// The detail screen receives the row id under BaseColumns._ID.
		i.putExtra(BaseColumns._ID, id);
		startActivity(i);
    }


	
	@Override
	protected final boolean onActionItemClicked(long[] ids, int itemId) {
 
		// Only the delete action is handled, and only with at least one selected id; anything else
		// returns false so other handling can proceed.
		if (itemId != R.id.tem_delete || ids.length <= 0)
			return false;
		
		// The task is looked up by the first selected id only, and that row decides which
		// confirmation dialog is shown.
		final Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, ids[0]);

    	boolean loaded;
    	
	    Cursor cursor = null;
	    Task task = new Task();
	    
		try {
    		cursor = getContentResolver().query(uri, Task.projection, null, null, null);
    		// loadFromCursor reports whether exactly one matching row was loaded; the cursor is
    		// closed in finally even if loading throws.
    		loaded = task.loadFromCursor(cursor, true);  
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    	
    	// A loaded recurring task that has a parent, order 0 and a status other than 2 gets a
    	// confirmation whose yes-handler receives all selected ids.
    	if (loaded && task.recurring && task.parentId != 0 && task.order == 0 && task.status != 2) {
    		dialog = new AlertDialog.Builder(this)
    	     	.setIconAttribute(android.R.attr.alertDialogIcon)
    	    	.setTitle(R.string.delete_task_question)
    	    	.setPositiveButton(R.string.yes, new DeleteChoiceListener(this, ids))
    	    	.setNegativeButton(R.string.no, new CancelDialogListener(this))
    	    	.create();
    	    dialog.show();
    	} else {
    		// Otherwise the yes-handler deletes through the single uri built from the first id.
    		dialog = new AlertDialog.Builder(this)
    			.setIconAttribute(android.R.attr.alertDialogIcon)
    			.setTitle(R.string.delete_task_question)
    			.setPositiveButton(R.string.yes, new DeleteUriListener(this, uri))
    			.setNegativeButton(R.string.no, new CloseDialogListener(this))
    			.create();
    		dialog.show();			
    	}
    	
    	return true;
	}


	
    /**
     * invalidateOptions is false for search-text changes so typing does not rebuild the menu and
     * its search view.
     */
    final void reloadCursor(boolean invalidateOptions) {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	
 		// Preference values are stored as strings and parsed here; a non-numeric value would throw
 		// NumberFormatException.
 		currentView = Integer.parseInt(prefs.getString("PREFS_TASKS_CURRENT_VIEW", "0"));
 		int sortKey = Integer.parseInt(prefs.getString("PREF_TASKS_SORT", "0"));
 		boolean sortOrder = prefs.getBoolean("PREF_TASKS_SORT_ORDER", false);
 		int sortKey2 = Integer.parseInt(prefs.getString("PREF_TASKS_SORT_2", "0"));
 		boolean sortOrder2= prefs.getBoolean("PREF_TASKS_SORT_ORDER_2", false);
		
		String sort = sortColumn(sortKey);
		String sort2 = sortColumn(sortKey2);
		// When both sort keys are equal the second is dropped, so the ORDER BY never repeats a
		// column.
		if (sortKey == sortKey2)
			sort2 = null;
		
		if (invalidateOptions)
	    	invalidateOptionsMenu();
    	
    	// The stored flags mean descending, so true becomes a " DESC" suffix.
    	boolean ascending1 = !sortOrder;
    	boolean ascending2 = !sortOrder2;

    	Selection selection;
    	
    	// a query starting with "..." searches subject and body only, ignoring view and category filter
    	if (query != null && query.startsWith("...") && query.length() > 3) {
	    	// For example "...milk" becomes the single pattern "%milk%", with no view or category
	    	// constraint; a query of exactly "..." takes the other branch.
	    	selection = new SubjectBodyFilter("%" + query.substring(3) + "%").createSelection();
    	} else {
	    	// The view filter and the saved category keyword filter are ANDed, then the search
	    	// text, when present, is ANDed as a %text% pattern.
	    	selection = NoteFilter.filters[currentView].createSelection();
	    	selection.andWith(new KeywordFilter("categories", PreferenceManager.getDefaultSharedPreferences(TaskView.this).getString("PREFS_CFILTER_VALUE","")).createSelection());
	    	if (!TextUtils.isEmpty(query))
	    		selection.andWith(new SubjectBodyFilter("%" + query + "%").createSelection());
    	}
    	    	
    	// Example: sort key 3 descending and key 0 ascending give "duedate DESC,subject"; equal
    	// keys with ascending give just "subject".
    	String sortOrdering = null;
    	if (sort2 == null)
    		sortOrdering = sort + (ascending1 ? "" : " DESC");
    	else 
    		sortOrdering = sort + (ascending1 ? "" : " DESC") + "," + sort2 + (ascending2 ? "" : " DESC");
    	
    	Cursor cursor = managedQuery(TasksProvider.CONTENT_URI, 
    		TASK_PROJECTION, 
    		selection.selection,
    		selection.selectionArgs,
    		sortOrdering);
    	
    	startManagingCursor(cursor);
    	
    	int layout;
    	
    	// The horizontal-category preference chooses between the two row layouts; each must
    	// contain all seven view ids bound below.
    	if (PreferenceManager.getDefaultSharedPreferences(TaskView.this).getBoolean("PREFS_DISPLAY_HORIZCAT", false))
    		layout = R.layout.taskitem;
    	else 
    		layout = R.layout.taskitemback;    	
    	
    	// Each from-column is paired by position with a view id, so both arrays must keep the same
    	// order and length.
    	adapter = new TaskCursorAdapter(this, 
    		layout, cursor,
    		new String[]
    		{
    			"status", "subject", "duedate", "importance", "isrecur", "remset", "categories"
    		},
    		new int[]
    		{ 
    			R.id.ti_check, R.id.ti_subj, R.id.ti_duedate, R.id.ti_iexcla, R.id.ti_irec, R.id.ti_irem, R.id.ti_color
    		});
    
    	// The shared binder formats status, dates and icons and holds the categories that onResume
    	// reloads.
    	adapter.setViewBinder(binder);
    	
		setListAdapter(adapter);		
		
		
    }
        
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Categories are reloaded on every resume so colours reflect edits made on other screens,
		// then visible rows are refreshed.
		binder.loadCategories();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		// A reload is done once for either flag and clears needsReload here; prefsChanged is
		// cleared below after the scroll restore.
		if (prefsChanged || needsReload) {
			needsReload = false;
			reloadCursor(true);
		}
			 
		if (!returningFromDetail)
			invalidateOptionsMenu();
		else
			returningFromDetail = false;
		
		// Restores the position captured in onPause or onRestoreInstanceState; after a reload this
		// re-applies it to the new adapter.
		getListView().setSelectionFromTop(scrollPosition, scrollOffset);
		prefsChanged = false;
		
		DonationPrompt.show(this);
	}
	
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		scrollPosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With an empty list there is no child, so the offset falls back to 0.
		scrollOffset = (firstChild != null) ? firstChild.getTop() : 0;
	}
	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// The filter-button setting only affects menu visibility, so it rebuilds the menu without
		// marking a reload.
		if (key.equals("PREFS_DISPLAY_CFILTER_BUTTON")) {
			invalidateOptionsMenu();
			return;
		}
		
		// Only view and sort keys mark the data stale; the actual requery waits for onResume.
		if (key.equals("PREFS_TASKS_CURRENT_VIEW") ||
			key.equals("PREF_TASKS_SORT") ||
			key.equals("PREF_TASKS_SORT_ORDER") ||
			key.equals("PREF_TASKS_SORT_2") ||
			key.equals("PREF_TASKS_SORT_ORDER_2"))
			prefsChanged = true;
	}
	
	
	
	/**
	 * Replaces the search text and requeries without invalidating the menu; null clears the
	 * search.
	 */
	protected final void applyQuery(String newQuery) { 
		query = newQuery;

		reloadCursor(false);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		if (searchMode) {
			inflater.inflate(R.menu.taskmenusearch, menu);
		} else {        
	        inflater.inflate(R.menu.taskmenu, menu);
		}

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.tm_search).getActionView();
        // Ties the search view to this activity's searchable configuration so submitted queries
        // start a search intent.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // In search mode the search view stays expanded, always shown, and prefilled with the
        // current query without submitting it.
        if (searchMode) {
        	searchView.setIconifiedByDefault(false);
        	menu.findItem(R.id.tm_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	searchView.setQuery(query, false);
        } else { 
        	searchView.setIconifiedByDefault(true);
        }
        
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.tm_search), new SearchCollapseListener(TaskView.this));

        searchView.setOnQueryTextListener(new SearchQueryListener(TaskView.this, menu, searchView));

        return true;
    }



    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case R.id.tm_menu1:
    		// Both settings screens are started for a result with request code 1.
    		startActivityForResult(new Intent(this, TaskMainPrefs.class), 1);
    		return true;
    	case R.id.tm_menu2:
    		startNewTask();
    		return true;
    	case R.id.tm_menu4: 
    		startActivityForResult(new Intent(this, TasksViewPrefs.class), 1);
    		return true;
    	case R.id.tm_menu3:
    		startActivity(new Intent(this, AboutAct.class));
    		return true;
    		
    	case R.id.tm_filter:    	
    		// A new text field is built every time the category filter dialog opens, and its comma
    		// tokenizer allows several categories.
    		filterText = new MultiAutoCompleteTextView(this);
			filterText.setTokenizer(new CommaTokenizer());

			// Suggestions come from all categories ordered by text.
			Cursor catCursor = getContentResolver().query(CategoriesProvider.CONTENT_URI, new String[]{"_id","ctext"}, null, null, "ctext");
			CategoryCursorAdapter catAdapter = new CategoryCursorAdapter(this, catCursor);

			filterText.setAdapter(catAdapter);
	
        	// Adds the no-suggestions flag and clears the multi-line flag so the filter stays on
        	// one line.
        	filterText.setInputType((filterText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        	filterText.setText(PreferenceManager.getDefaultSharedPreferences(TaskView.this).getString("PREFS_CFILTER_VALUE",""));
        	// Category suggestions appear after a single typed character.
        	filterText.setThreshold(1);
        	filterText.setOnFocusChangeListener(new SearchFocusListener(TaskView.this));
        	
	        dialog = new AlertDialog.Builder(this)
	        	.setIconAttribute(android.R.attr.alertDialogIcon)
	        	.setTitle(R.string.catfilter)
	        	.setView(filterText)
	        	.setPositiveButton(R.string.ok, new SaveFilterListener(TaskView.this))
	        	.setNegativeButton(R.string.cancel, new ResetDialogListener(TaskView.this))
	        	.create();
	        dialog.show();
	        return true;
		}
	
		return false;
	}
	
	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        
        // Saved under POSITEM and POSTOP and read back in onRestoreInstanceState into the fields
        // that onResume applies.
        outState.putInt("POSITEM", getListView().getFirstVisiblePosition());
		View firstChild = getListView().getChildAt(0);
		outState.putInt("POSTOP", (firstChild != null) ? firstChild.getTop() : 0);
    }

    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// Each key is checked separately so a missing one keeps the current field value.
    	if (savedInstanceState.containsKey("POSITEM"))
    		scrollPosition = savedInstanceState.getInt("POSITEM");
    	if (savedInstanceState.containsKey("POSTOP"))
    		scrollOffset = savedInstanceState.getInt("POSTOP");
    }
	
	
	
	@Override
    public Object onRetainCustomNonConfigurationInstance() 
	{
	   // Handed to the next instance through getLastCustomNonConfigurationInstance, where onCreate
	   // dismisses it.
	   return dialog;
    }





	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		   
		//Now get the prefs for the current view type
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    			
		currentView = Integer.parseInt(prefs.getString("PREFS_TASKS_CURRENT_VIEW", "0"));
		int sortKey = Integer.parseInt(prefs.getString("PREF_TASKS_SORT", "0"));
		boolean sortOrder = prefs.getBoolean("PREF_TASKS_SORT_ORDER", false);
		int sortKey2 = Integer.parseInt(prefs.getString("PREF_TASKS_SORT_2", "0"));
		boolean sortOrder2= prefs.getBoolean("PREF_TASKS_SORT_ORDER_2", false);

		// Mirrors the sort logic of reloadCursor, so the menu title matches the query actually
		// run.
		String sort2 = sortColumn(sortKey2);
		if (sortKey == sortKey2)
			sort2 = null;

		String sortString; 
		// Builds a title like view label, first sort label and direction, adding the second sort
		// label and direction when it differs.
		if (sort2 == null)
			sortString = viewNames[currentView] + ", " + sortNames[sortKey] + ", " +
	    		(sortOrder ? getString(R.string.descending) : getString(R.string.ascending));
		else 
			sortString = viewNames[currentView] + ", " + sortNames[sortKey] + ", " +
					(sortOrder ? getString(R.string.descending) : getString(R.string.ascending)) +
					", " + sortNames[sortKey2] + ", " +
		    		(sortOrder2 ? getString(R.string.descending) : getString(R.string.ascending));

		menu.findItem(R.id.tm_menu4).setTitle(getString(R.string.current_view) + " - " + sortString);
	
		// The filter button is shown by default and hidden only when the preference is explicitly
		// false.
		if (!PreferenceManager.getDefaultSharedPreferences(TaskView.this).getBoolean("PREFS_DISPLAY_CFILTER_BUTTON", true))
			menu.findItem(R.id.tm_filter).setVisible(false);
	
		KeywordFilter filter = new KeywordFilter("categories", PreferenceManager.getDefaultSharedPreferences(TaskView.this).getString("PREFS_CFILTER_VALUE",""));

		TypedValue typedValue = new TypedValue();
		// The filter icon comes from a theme attribute, and a different attribute is used while a
		// category filter is active.
		if (filter.isUnfiltered()) {
			getTheme().resolveAttribute(R.attr.menuFilterIcon, typedValue, true);
			menu.findItem(R.id.tm_filter).setIcon(typedValue.resourceId); 
		}
		else {
			getTheme().resolveAttribute(R.attr.menuFilterOnIcon, typedValue, true);
			menu.findItem(R.id.tm_filter).setIcon(typedValue.resourceId);
		}
		
		return true;
	}


	/**
	 * Maps a stored sort key to a task column; any unknown key falls back to subject, e.g. 9 gives
	 * "subject".
	 */
	private static String sortColumn(int sort) {
		String ret;
		
		switch (sort) {
		case 0: ret = "subject";		break;
		case 1:	ret = "status";        	break;
		case 2: ret = "datestart";		break;
		case 3: ret = "duedate";		break;
		case 4: ret = "datecompl";		break;
		case 5: ret = "prccompl";		break;
		case 6: ret = "importance";		break;
		case 7: ret = "remtime";		break;
		default: ret = "subject";
		}
		
		return ret;		
	}
	
}
