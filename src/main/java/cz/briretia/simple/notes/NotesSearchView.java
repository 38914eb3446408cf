/*
 * Lists the notes whose text contains the search query, sorted by title, and opens a tapped note
 * in NoteEdit's view mode. The query is read from the intent both on creation and in onNewIntent,
 * and each time the provider query is run again. The list's scroll position is saved on pause and
 * restored on resume.
 */
package cz.briretia.simple.notes;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class NotesSearchView extends CompatListActivity {

	/**
	 * _id is required by SimpleCursorAdapter, and TITLE is the only column shown.
	 */
	private static final String[] PROJECTION = new String[] {BaseColumns._ID, NotesProvider.TITLE};
	
	String query;
	int scrollPosition = 0, scrollOffset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notesearchlay);
		setupListView();

		Intent i = getIntent();
		query = i.getStringExtra(SearchManager.QUERY);
		// A missing query becomes %, which LIKE matches against any non-null text; otherwise the
		// query is wrapped for a substring match, so milk becomes %milk%.
		if (query == null) {
			query = "%";
		}
		else {
			query = "%" + query + "%";
		}
		
		getListView().setFastScrollEnabled(true);
		
		ensureListView();
	}
	
	private void ensureListView() {
		// The pattern is passed as a bound argument, but any % or _ the user typed still acts as a
		// LIKE wildcard.
		Cursor cur = managedQuery(NotesProvider.CONTENT_URI, PROJECTION, NotesProvider.TEXT + " LIKE ?", new String[] {query}, NotesProvider.TITLE);
		SimpleCursorAdapter sca = new SimpleCursorAdapter(this, R.layout.onelineitem, cur, new String[] {NotesProvider.TITLE}, new int[] {android.R.id.text1});
		startManagingCursor(cur);
		setListAdapter(sca);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Set scroll position
		getListView().setSelectionFromTop(scrollPosition, scrollOffset);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// The offset is the first visible row's top, or 0 when the list has no children, so
		// onResume returns to the same pixel position.
		scrollOffset = v != null ? v.getTop() : 0;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		query = intent.getStringExtra(SearchManager.QUERY);
		if (query == null) {
			query = "%";
		}
		else {
			query = "%" + query + "%";
		}
		
		ensureListView();
	}

	@Override
	protected final void onListItemClick(int position, long id) {
		 // No EDIT_MODE extra is set, so the note opens read-only.
		 Intent i = new Intent(this, NoteEdit.class);
		 i.putExtra("cz.briretia.simple.notes.keynoteid", id);
		 startActivity(i);
	}
	
	
	

}
