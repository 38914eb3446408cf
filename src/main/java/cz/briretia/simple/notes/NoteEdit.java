/*
 * Shows one note either read-only with clickable links or as an editor, depending on the EDIT_MODE
 * extra, and writes edits back through NotesProvider when the activity finishes. The note id comes
 * from the intent, and an id of 0 marks a new note. View mode reloads the note on every resume, so
 * changes made in a separate edit-mode instance appear on return, and it rebuilds the share menu
 * after a pause. Categories are kept as one semicolon-separated string, changed through a picker
 * activity, and shown as labels and colors in the bottom bar. Saving happens in finish and is
 * skipped when nothing changed or the user chose cancel.
 */
package cz.briretia.simple.notes;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cz.briretia.controls.RectCs;
import cz.briretia.don.DonationPrompt;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.categories.CategoryStore;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;
import cz.briretia.util.KeyValue;

import java.util.ArrayList;

public class NoteEdit extends ActionBarActivity implements View.OnClickListener {

	/**
	 * The column order matters because loadNote and readNote read the text at index 0 and the
	 * categories at index 1.
	 */
	private static final String[] PROJECTION = new String[] { NotesProvider.TEXT, NotesProvider.CATS };
	
	/**
	 * Holds 0 for a new note, which finish inserts and then replaces with the new row id; positive
	 * ids are loaded from the provider.
	 */
	long noteId;
	
	EditText textEdit;
	ImageButton categoriesButton;
	ScaleGestureDetector scaleDetector;
	GestureDetector gestureDetector;
	RectCs colorPicker;
	/**
	 * Semicolon-separated category names, taken from the stored note, the saved state or the
	 * picker, and written back as the cats column on save.
	 */
	String categories;
	/**
	 * Ids that CategoryStore.namesToIds derives from categories in onResume; outside edit mode,
	 * null hides the bottom bar.
	 */
	String catIds;
	ArrayList<Category> categoryList;
	float textScale = 1;
	boolean textChanged = false;
	View bottomBar = null;
	/**
	 * cancelled makes finish discard the changes; needsMenuRefresh is set on pause so that view
	 * mode rebuilds the menu on the next resume.
	 */
	boolean cancelled = false, needsMenuRefresh = false;
	private boolean showCategoryText;
	private ShareActionProvider mShareActionProvider;
	float startTextSize = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it is in effect when the window and
		// views are created.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		if (isEditMode()) {
			setTitle(getString(R.string.note_edit_action));
		}
		else {
			setTitle(getString(R.string.note));
		}
		
		setContentView(R.layout.noteedit);
		
		showCategoryText = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFS_DISPLAY_CATTEXT", true);
		
		Bundle b = getIntent().getExtras();
		// Bundle.getLong returns 0 when the key is missing, and that value is then handled as a
		// new note.
		noteId = b.getLong("cz.briretia.simple.notes.keynoteid");
		textEdit = (EditText) findViewById(R.id.noteedittext);
		// Links react to taps only outside edit mode, so in edit mode a tap places the cursor
		// instead.
		textEdit.setLinksClickable(!isEditMode());
		
		bottomBar = findViewById(R.id.noteeditbottombar);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Edit mode, or a note not yet saved, gets no auto-links; otherwise the text is marked
		// with Linkify.ALL and made read-only by removing its key listener.
		if (isEditMode() || noteId <= 0) {
			textEdit.setAutoLinkMask(0);
		}
		else {
			textEdit.setAutoLinkMask(Linkify.ALL);
			textEdit.setKeyListener(null);
		}
		
		textEdit.addTextChangedListener(new NoteEditWatcher(this));

		categoriesButton = (ImageButton) findViewById(R.id.ne_bcategs);
		// The button is hidden outside edit mode but still gets the click listener.
		if (!isEditMode()) {
			categoriesButton.setVisibility(View.GONE);
		}
		categoriesButton.setOnClickListener(this);
		colorPicker = (RectCs) findViewById(R.id.ne_color);
		colorPicker.setColors(null);
		colorPicker.thumb = true;
		
		// textChanged is also read here, so its value is available before onRestoreInstanceState
		// runs after onStart.
		if (savedInstanceState != null && savedInstanceState.containsKey("noteTextChangedMaybe")) {
			textChanged = savedInstanceState.getBoolean("noteTextChangedMaybe");
		}
		
		// Gesture detectors for the note text
		scaleDetector = new ScaleGestureDetector(this, new NoteEditScaleListener(this));
		gestureDetector = new GestureDetector(new NoteEditGestureListener(this));
		textEdit.setOnTouchListener(new NoteEditTouchListener(this));
		
		// Load note
		if (noteId > 0) {
			// Only existing notes are queried; a new note starts with empty text and null
			// categories.
			loadNote(noteId);
		}
	}
	
	/** Gets a value indicating whether the activity was opened in edit-mode */
	protected final boolean isEditMode() {
		// When isEditMode parameter is missing, it is assumed that it is false.
		return getIntent().getBooleanExtra("EDIT_MODE", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.noteeditmenu, menu);
		
		MenuItem menuShare = menu.findItem(R.id.ne_menu_item_share);
		// Share is wired only for a saved note that has text, and the shared text is fixed when
		// the menu is built, which is why onResume invalidates the menu after a pause.
		if (noteId > 0 && !TextUtils.isEmpty(textEdit.getText().toString())) {
			mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuShare);
			mShareActionProvider.setShareHistoryFileName("share_history.xml");
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textEdit.getText().toString());
			mShareActionProvider.setShareIntent(shareIntent);
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuShare = menu.findItem(R.id.ne_menu_item_share);
		// Share is also hidden in edit mode, even when onCreateOptionsMenu has wired a provider
		// for it.
		if (noteId <= 0 || TextUtils.isEmpty(textEdit.getText().toString()) || isEditMode()) {
			// unsaved or empty note, or edit mode
			if (menuShare.isVisible()) {
				menuShare.setVisible(false);
			}
		}
		else {
			if (!menuShare.isVisible()) {
				menuShare.setVisible(true);
			}
		}
		
		// Edit and cancel
		MenuItem menuedit = menu.findItem(R.id.ne_menuedit);
		MenuItem menucancel = menu.findItem(R.id.ne_menucancel);
		// Edit is shown only in view mode and cancel only in edit mode.
		if (isEditMode()) {
			menuedit.setVisible(false);
		}
		else {
			menuedit.setVisible(true);
		}
		
		if (isEditMode()) {
			menucancel.setVisible(true); 
		}
		else {
			menucancel.setVisible(false);
		}
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		
		case R.id.ne_menuedit:
			// Starts a second NoteEdit for the same id in edit mode; this view instance stays
			// below it and reloads the note in onResume when the user returns.
			Intent i = new Intent(this, NoteEdit.class);
			i.putExtra("cz.briretia.simple.notes.keynoteid", noteId);
			i.putExtra("EDIT_MODE", true);
			startActivity(i);
			return true;
			
		case R.id.ne_menucancel:
			// The flag must be set before finish, because finish reads it to skip saving.
			cancelled = true;
			finish();
			return true;
			
		case android.R.id.home:
			// Up navigation only finishes, so in edit mode the changes are saved just as on
			// cancel-free exit.
			finish();
			return true;
		}
		
		// Returning false lets other handlers process items not handled here.
		return false;
	}
	
	/**
	 * Copies the note's text into the editor and its categories into the field; when no row
	 * matches, both keep their current values.
	 */
	private void loadNote(long id) {
		Uri u = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id);
		Cursor c = null;
		try {
			c = getContentResolver().query(u, PROJECTION, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				textEdit.setText(c.getString(0));
				categories = c.getString(1);
			}
		} finally {
			if (c!=null) {c.close();}
		}
	}
	
	/**
	 * Reads the stored note without touching the UI: key holds the text and value the categories,
	 * both "" when no row matches, while a stored NULL comes back as null.
	 */
	private KeyValue readNote(long id) {
		KeyValue result = new KeyValue("", "");
		Uri u = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id);
		Cursor c = null;
		try {
			c = getContentResolver().query(u, PROJECTION, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				result.key = c.getString(0);
				result.value = c.getString(1);
			}
		} finally {
			if (c!=null) {c.close();}
		}
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// categories is stored only when set, so onRestoreInstanceState leaves a null value as it
		// is.
		if (categories != null) {
			outState.putString(NotesProvider.CATS, categories);
		}
		outState.putBoolean("noteTextChangedMaybe", textChanged);
		// getTextSize is in pixels; onRestoreInstanceState sets the size back in pixels.
		outState.putFloat("TEXT_SIZE", textEdit.getTextSize());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(NotesProvider.CATS)) {
			categories = savedInstanceState.getString(NotesProvider.CATS);
		}
		if (savedInstanceState.containsKey("noteTextChangedMaybe")) {
			textChanged = savedInstanceState.getBoolean("noteTextChangedMaybe");
		}
		if (savedInstanceState.containsKey("TEXT_SIZE")) {
			// The saved size is in pixels, so it is set back as pixels, whatever the font scale.
			textEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedInstanceState.getFloat("TEXT_SIZE"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Only view mode reloads from the provider, because in edit mode a reload would overwrite
		// the unsaved text in the editor.
		if (!isEditMode()) {
			loadNote(noteId);
			if (needsMenuRefresh) {
				// needsMenuRefresh is true after any pause, so the menu, including the share text,
				// is rebuilt once the note has been reloaded.
				invalidateOptionsMenu();
			}
			needsMenuRefresh = false;
		}
		
		// This runs on every resume, so categories set by onActivityResult, which is called before
		// onResume, are shown here.
		categoryList = CategoryStore.loadAll(this);
		catIds = CategoryStore.namesToIds(categories, categoryList);
		
		// Set color
		String[] catArray = catIds == null ? null : DateUtils.splitNonEmpty(catIds, ";");
		// With catIds null, catArray is null as well and is passed on as it is.
		int[] colors = CategoryStore.colorsOf(catArray, categoryList);
		// The labels are split from categories, while the colors are looked up from the ids
		// derived from them.
		colorPicker.setLabels(showCategoryText ? DateUtils.splitNonEmpty(categories, ";") : null);
		colorPicker.setColors(colors);
		
		// Change visibility of bottom toolbar
		if (isEditMode() || catIds != null) {
			// The bar is shown in edit mode, or in view mode when the note has category ids.
			bottomBar.setVisibility(View.VISIBLE);
		}
		else {
			bottomBar.setVisibility(View.GONE);
		}
		
		DonationPrompt.show(this);
	}
	
	private void showMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		needsMenuRefresh = true;
	}

	@Override
	public void onClick(View v) {
		// Only categoriesButton registers this listener, so every click opens the category picker
		// with the current names as ctext; request code 1 is the code that onActivityResult
		// checks.
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setDataAndType(CategoriesProvider.CONTENT_URI, "vnd.android.cursor.dir/vnd.example.categories");
		i.putExtra("ctext", categories);
		startActivityForResult(i, 1);
	}
	
	@Override
	protected void onActivityResult(int aRequestCode,
			int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		if (aRequestCode == 1) {
			if (aResultCode == RESULT_OK) {
				// A cancelled pick leaves categories unchanged.
				categories = aData.getExtras().getString("ctext");
			}
		}
	}

	@Override
	public void finish() {
		// super.finish runs first, and the save below still runs in the same call, using the
		// editor's current text.
		super.finish();
		
		// View mode never writes.
		if (!isEditMode()) {
			return;
		}
		
		boolean save = false;
		String text = textEdit.getText().toString();
		// A new note is saved when its trimmed text or its categories are non-empty, so text of
		// only spaces with no categories is dropped.
		if (noteId == 0) {
			// When new note, if there is any text, then it should be written to database
			if (text != null && text.trim().length() > 0) {
				save = true;
			}
			if (!TextUtils.isEmpty(categories)) {
				save = true;
			}
		}
		else {
			// When editing existing note, then it should be written only if text or categories has changed
			KeyValue kv = readNote(noteId);
			String oldText = kv.key;
			// Null categories on either side count as "", so a change between null and an empty
			// string is not treated as a change.
			String oldCategories = kv.value == null ? "" : kv.value;
			String newCategories = categories == null ? "" : categories;
			if (!oldText.equals(text) || !oldCategories.equals(newCategories)) {
				save = true;
			}
		}
		
		// cancelled is checked after the comparison, and it skips both the insert and the update.
		if (!save || cancelled) {
			return;
		}
		
		if (noteId == 0) {
			if (noteId == 0) {
				ContentValues cv = new ContentValues();
				cv.put(NotesProvider.TEXT, textEdit.getText().toString());
				cv.put(NotesProvider.CATS, categories);
				Uri nu = getContentResolver().insert(NotesProvider.CONTENT_URI, cv);
				// The returned URI has the path segments notes and the id, so .../notes/42 gives
				// 42, and a later finish updates this row instead of inserting it again.
				noteId = Long.valueOf(nu.getPathSegments().get(1));
				showMessage(getString(R.string.note_saved));
			}
		}
		else {
			// The update goes through the single-note URI, where NotesProvider.update derives the
			// title again and sets the modification date to now.
			Uri u = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, noteId);
			ContentValues cv = new ContentValues();
			cv.put(NotesProvider.TEXT, textEdit.getText().toString());
			cv.put(NotesProvider.CATS, categories);
			getContentResolver().update(u, cv, null, null);
			showMessage(getString(R.string.note_saved));
		}
	}
	
	
}
