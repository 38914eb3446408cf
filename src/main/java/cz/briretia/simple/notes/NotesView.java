/*
 * Shows the notes from the notes provider, sorted and filtered by shared preferences, and routes
 * taps, search, filter and delete actions to the editor, dialogs and listener classes. A "query"
 * intent extra puts the screen in search mode: it uses the search menu and hides the add button.
 * reloadList builds the selection and sort order from preferences and the current query, then
 * rebinds the adapter. The listener classes share state through package-private fields: dialog
 * holds the open prompt, filterText the filter field, and query, needsReload and filterChanged
 * decide when onResume reloads. Scroll position is captured on pause and on save, and restored on
 * resume.
 */
package cz.briretia.simple.notes;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.dialogs.AboutAct;
import cz.briretia.don.DonationPrompt;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.categories.CategoryCursorAdapter;
import cz.briretia.simple.data.KeywordFilter;
import cz.briretia.simple.data.Selection;
import cz.briretia.simple.data.TextFilter;
import cz.briretia.simple.tasks.TaskMainPrefs;
import cz.briretia.util.StringUtils;

public class NotesView extends CompatListActivity implements
		android.content.SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Index 0 gives the adapter its row ids; indexes 1 to 3 match the column indexes
	 * NotesViewBinder checks.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
			"title", "mdate", "cats" };

	/**
	 * First visible row and its pixel offset, restored in onResume.
	 */
	int scrollPosition = 0, scrollTop = 0;
	/**
	 * Set when a sort preference changes; onResume reloads and clears it.
	 */
	boolean needsReload = false;
	boolean searchMode = false;
	/**
	 * Set by SearchQueryListener on submit outside search mode; onResume reloads while it is set.
	 */
	boolean filterChanged = false;
	/**
	 * Current search text; a leading "..." switches reloadList to a text-only search of the rest.
	 */
	String query;
	NotesViewBinder binder;
	SimpleCursorAdapter adapter;

	/**
	 * Open prompt, if any; the cancel and filter-save listeners clear it, and it is handed across
	 * configuration changes.
	 */
	AlertDialog dialog;
	MultiAutoCompleteTextView filterText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the window is built with the chosen theme.
		cz.briretia.simple.util.ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);


		// A query extra means the screen was opened for search; it decides the menu, the add
		// button and the search view state.
		query = getIntent().getStringExtra("query");
		if (query != null) {
			searchMode = true;
			getWindow().setUiOptions(0);
		}
		
		cz.briretia.simple.util.Eula.showEulaIfNeeded(this);

		setContentView(R.layout.main);
		setupListView();
		// The binder must exist before reloadList, which sets it on the adapter.
		binder = new NotesViewBinder(this);
		getListView().setFastScrollEnabled(true);

		enableActionMode(false, R.menu.notecontextmenu);

		// Unregistered in onDestroy; the callback defers sort reloads to onResume.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.registerOnSharedPreferenceChangeListener(this);

		// Initial load; true also refreshes the menu's sort title and filter icon.
		reloadList(true);

		findViewById(R.id.fab).setOnClickListener(new NewNoteClickListener(this));
		findViewById(R.id.fab).setVisibility(
				searchMode ? View.GONE : View.VISIBLE);

		// A dialog kept from before a configuration change is dismissed; its listeners still hold
		// the previous activity instance.
		if (getLastCustomNonConfigurationInstance() != null)
			((AlertDialog) getLastCustomNonConfigurationInstance()).dismiss();
	}

	/**
	 * Reloads without rebuilding the menu; the search listeners call this on each text change and
	 * with "" on collapse.
	 */
	protected final void setQuery(String newQuery) {
		query = newQuery;
		reloadList(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Both menu resources must contain nm_search, which is looked up below.
		if (searchMode) {
			inflater.inflate(R.menu.notesmenusearch, menu);
		} else {
			inflater.inflate(R.menu.notesmenu, menu);
		}

        // search view
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.nm_search).getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        // expand
        if (searchMode) {
        	searchView.setIconifiedByDefault(false);
        	menu.findItem(R.id.nm_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	searchView.setQuery(query, false);
        }
        else
        	searchView.setIconifiedByDefault(true);
        
        // Collapsing clears the query and reloads the unsearched list.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.nm_search),
        		new SearchExpandListener(this)
        );

        
        searchView.setOnQueryTextListener(new SearchQueryListener(this, menu, searchView));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.nm_newnote:
			openNote(0);
			return true;
		// Sort changes set needsReload through onSharedPreferenceChanged, so the list reloads when
		// this screen resumes.
		case R.id.nm_sort:
			startActivityForResult(new Intent(this, NotesSortPrefs.class), 1);
			break;
		case R.id.nm_filter:
			// A new field is built on each open and kept in filterText so FilterSaveListener can
			// read it.
			filterText = new MultiAutoCompleteTextView(this);
			filterText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

			// Category names sorted by ctext supply the suggestions.
			Cursor c = getContentResolver().query(CategoriesProvider.CONTENT_URI,
					new String[] { "_id", "ctext" }, null, null, "ctext");

			CategoryCursorAdapter adapter = new CategoryCursorAdapter(this, c);

			filterText.setAdapter(adapter);

			// Adds no-suggestions and removes multi-line, keeping the comma-separated filter on
			// one line.
			filterText.setInputType((filterText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) & (~InputType.TYPE_TEXT_FLAG_MULTI_LINE));

			// Prefills the saved filter; "" when none has been saved.
			filterText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("PREFS_CFILTER_NOTES_VALUE", ""));

			// Suggestions appear after one typed character.
			filterText.setThreshold(1);

			filterText.setOnFocusChangeListener(new DialogFocusListener(this));
			// Kept in the field so the listeners can clear it and it can be retained across
			// rotation.
			dialog = new AlertDialog.Builder(this).setIconAttribute(
					android.R.attr.alertDialogIcon).setTitle(R.string.catfilter)
					.setView(filterText)
					.setPositiveButton(R.string.ok, new FilterSaveListener(this))
					.setNegativeButton(R.string.cancel,
							new FilterCancelListener(this)).create();

			dialog.show();
			return true;
		case R.id.nm_item3:
			startActivityForResult(new Intent(this, TaskMainPrefs.class), 1);
			return true;
		case R.id.tm_menu3:
			startActivity(new Intent(this, AboutAct.class));
			
			return true;
		}
		// Unhandled items, and the sort case after it breaks, return false.
		return false;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.nm_sort);

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean order = pref.getBoolean("PREF_NOTES_SORT_ORDER", false);
		// "0" means text order, any other value date; e.g. "1" with order true picks the date and
		// descending strings for the title.
		String sort = pref.getString("PREF_NOTES_SORT", "0").equals("0") ? getString(R.string.text) : getString(R.string.date);

		mi.setTitle(getString(R.string.sort) + " - " + sort + ", "
				+ getString(order ? R.string.descending : R.string.ascending));
		
		
		// Display filter
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFS_DISPLAY_CFILTER_BUTTON", true))
			menu.findItem(R.id.nm_filter).setVisible(false);

		// set filter button icon:
		
		KeywordFilter filter = new KeywordFilter("cats", PreferenceManager.getDefaultSharedPreferences(this).getString("PREFS_CFILTER_NOTES_VALUE", ""));		
		
		
		TypedValue typedV = new TypedValue();
		// Shows a plain icon when no category filter applies and a marked icon otherwise.
		if (filter.isUnfiltered()) {
			getTheme().resolveAttribute(R.attr.menuFilterIcon, typedV, true);
			menu.findItem(R.id.nm_filter).setIcon(typedV.resourceId);
		}
		else
		{
			// set alternative icon (marked filter icon)
			getTheme().resolveAttribute(R.attr.menuFilterOnIcon, typedV, true);
			menu.findItem(R.id.nm_filter).setIcon(typedV.resourceId);
		}
		
		return true;
	}

	@Override
	protected final boolean onActionItemClicked(long[] id, int itemId) {
		// Both actions need at least one selected id, and use only the first.
		if (id.length > 0) {
			if (itemId == R.id.ncm_delete) {
				dialog = new AlertDialog.Builder(this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.delete_note_question)
						.setPositiveButton(R.string.yes,
								new DeleteConfirmListener(this, id))
						.setNegativeButton(R.string.no,
								new DeleteCancelListener(this)).create();
				dialog.show();
				return true;
			} else if (itemId == R.id.ncm_send_byemail) {
				// Reads the full text and title, which the list projection leaves out.
				NoteData data = new NoteData(this, id[0]);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_TEXT, StringUtils.nullToEmpty(data.text));
				intent.putExtra(Intent.EXTRA_SUBJECT, StringUtils.nullToEmpty(data.title));
				// A chooser lets the user pick the app to send with each time.
				startActivity(Intent.createChooser(intent, ""));
				return true;
			}
		}
		return false;
	}

	/**
	 * Id 0 means a new note, which also opens the editor in edit mode.
	 */
	final void openNote(long id) {
		Intent intent = new Intent(this, NoteEdit.class);
		intent.putExtra("cz.briretia.simple.notes.keynoteid", id);
		if (id == 0)
			intent.putExtra("EDIT_MODE", true);
		startActivity(intent);
	}

	@Override
	protected final void onListItemClick(int position, long id) {
		openNote(id);
	}

	/**
	 * Rebuilds the cursor and adapter from current preferences and query; updateMenu also
	 * invalidates the menu so the sort title and filter icon refresh.
	 */
	final void reloadList(boolean updateMenu) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean order = pref.getBoolean("PREF_NOTES_SORT_ORDER", false);
		String sort = pref.getString("PREF_NOTES_SORT", "0");
		// "0" sorts by the text column, anything else by mdate.
		sort = sort.equals("0") ? "text" : "mdate";
		// The stored flag is true for descending, so it is inverted: afterwards true means
		// ascending with no DESC suffix.
		order = !order;

		Selection selection = null;
		
		// E.g. "...milk" searches for "%milk%"; "..." alone fails the length check and is searched
		// literally in the branch below.
		boolean textSearch = query != null && query.startsWith("...") && query.length() > 3;

		if (textSearch) {
			// A text search ignores the category filter.
			selection = new TextFilter("%"+query.substring(3)+"%").createSelection();
		} else {
			selection = new KeywordFilter("cats", PreferenceManager.getDefaultSharedPreferences(this).getString("PREFS_CFILTER_NOTES_VALUE", "")).createSelection();
			
			// Ensures a Selection object exists, possibly with no condition, before the query
			// condition is added.
			if (selection == null || TextUtils.isEmpty(selection.selection))
				selection = new Selection(null, null);
			
			// The query is added on top of the category filter.
			if (!TextUtils.isEmpty(query)) {
				selection.andWith(new TextFilter("%" + query + "%")
						.createSelection());
			}
		}

		// E.g. sort "mdate" with order false gives "mdate DESC".
		Cursor notesCursor = managedQuery(NotesProvider.CONTENT_URI,
				PROJECTION, selection.selection, selection.selectionArgs, sort
						+ (order ? "" : " DESC"));

		adapter = new SimpleCursorAdapter(this, R.layout.notelistitem,
				notesCursor, new String[] { "title", "mdate",
						"cats" }, new int[] { R.id.notetext,
						R.id.notedate, R.id.note_categs });

		startManagingCursor(notesCursor);
		// The binder formats the title, date and categories for each row.
		adapter.setViewBinder(binder);
		setListAdapter(adapter);

		if (updateMenu)
			invalidateOptionsMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so category colours are current before rows redraw.
		binder.reloadCategories();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Reload comes before the scroll restore so it applies to the new adapter.
		if (needsReload || filterChanged) {
			reloadList(true);
		}

		getListView().setSelectionFromTop(scrollPosition, scrollTop);

		// filterChanged is left as it is here.
		needsReload = false;
		
		// Donation dialog
		DonationPrompt.show(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The first child's top is its offset inside the list; an empty list gives 0.
		scrollTop = v != null ? v.getTop() : 0;
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save the scroll state
		outState.putInt("POSITEM", getListView().getFirstVisiblePosition());
		// These values reach onResume through the fields filled in onRestoreInstanceState.
		View v = getListView().getChildAt(0);
		outState.putInt("POSTOP", v == null ? 0 : v.getTop());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Each key is checked so a bundle without scroll data keeps the current values.
		if (savedInstanceState.containsKey("POSITEM")) {
			scrollPosition = savedInstanceState.getInt("POSITEM");
		}
		if (savedInstanceState.containsKey("POSTOP")) {
			scrollTop = savedInstanceState.getInt("POSTOP");
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String what) {
		// Sort changes only mark the list; reloading waits for onResume.
		if (what.equals("PREF_NOTES_SORT_ORDER")
				|| what.equals("PREF_NOTES_SORT"))
			needsReload = true;
		// The filter button's visibility is set in onPrepareOptionsMenu, so the menu is rebuilt
		// right away.
		if (what.equals("PREFS_DISPLAY_CFILTER_BUTTON"))
			invalidateOptionsMenu();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This dialog is what onCreate gets back through getLastCustomNonConfigurationInstance and
		// dismisses.
		return dialog;
	}
}
