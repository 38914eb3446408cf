/*
 * Drives the notes screens under Robolectric: the list, the editor, the sort preferences and the
 * search screen. Each test seeds data through the notes and categories providers, then reads back
 * list rows, menus, started intents and saved preferences. Helpers launch activities through
 * TestHost, read each row's title through the adapter, and build raw touch events for long-press,
 * pinch and scroll-bar gestures. Activities do not start each other here: a test takes the intent
 * an activity queued, through next(), and launches the target itself, so the order of clicks and
 * next() calls matters.
 */
package cz.briretia.simple.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.style.URLSpan;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.briretia.dialogs.AboutAct;
import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.tasks.TaskMainPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NotesScreensTest {

	/**
	 * The default shared preferences, which the filter and sort screens read and write.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Adds a category through its provider, with ctext as the name and colid as its colour number;
	 * the note rows show that number in their colour strip.
	 */
	static void category(String name, int color) {
		ContentValues v = new ContentValues();
		v.put("ctext", name);
		v.put("colid", color);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CategoriesProvider.CONTENT_URI, v);
	}

	static View rowView(ListView list, int pos) {
		// Passing a null convertView makes the adapter build a fresh row, so rows are read without
		// the list being laid out.
		return list.getAdapter().getView(pos, null, list);
	}

	static String titles(ListView list) {
		// Joins the title of every adapter row, each followed by '|', so two notes give "a|b|" and
		// an empty list gives "".
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(((TextView) rowView(list, i).findViewById(R.id.notetext)).getText()).append('|');
		return b.toString();
	}

	static ActivityController<NotesView> launchList() {
		ActivityController<NotesView> c = TestHost.launch(NotesView.class, null);
		// The list opens behind a licence dialog; pressing its positive button lets the list load.
		TestHost.clickEula(AlertDialog.BUTTON_POSITIVE);
		return c;
	}

	static NoteEdit openEditor(Intent intent) {
		// Builds the editor with the given intent and returns the running activity.
		return TestHost.launch(NoteEdit.class, intent).get();
	}

	/** The options menu as the action bar holds it. */
	static Menu menu(Activity a) {
		// Idling first lets the queued menu inflation run, so the toolbar's menu holds the current
		// items.
		TestHost.idle();
		return ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
	}

	static Intent next(Activity a) {
		// Each call removes the intent from the queue, so a second call returns the next started
		// activity or null.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listShowsTitleDateAndCategoryColoursSortedAsPrefsSay() {
		category("Work", 4);
		NotesProviderTest.add("beta\nsecond line", "Work", 1000);
		NotesProviderTest.add("Alpha", null, 2000000000000L);
		NotesProviderTest.add("", null, 3000);
		ActivityController<NotesView> c = launchList();
		NotesView view = c.get();
		ListView list = view.getListView();
		// text, ascending; an empty note shows the "empty" text
		assertEquals("(empty)|Alpha|beta|", titles(list));
		// Row 2 is "beta", the only note with a category and a small mdate.
		View beta = rowView(list, 2);
		assertEquals(android.text.format.DateFormat.getDateFormat(view).format(new Date(1000)),
				((TextView) beta.findViewById(R.id.notedate)).getText().toString());
		View colours = beta.findViewById(R.id.note_categs);
		assertEquals(View.VISIBLE, colours.getVisibility());
		// The colour strip holds the colid 4 of the "Work" category from the note's cats.
		assertEquals(4, ((int[]) ReflectionHelpers.getField(colours, "colors"))[0]);
		// Row 1, "Alpha", has no categories, so its strip is hidden rather than left empty.
		assertEquals(View.GONE, rowView(list, 1).findViewById(R.id.note_categs).getVisibility());

		// The preference screen writes shared preferences, which the list reads again when it
		// resumes.
		NotesSortPrefs sort = TestHost.launch(NotesSortPrefs.class, null).get();
		((ListPreference) sort.findPreference("PREF_NOTES_SORT")).setValue("1");
		((CheckBoxPreference) sort.findPreference("PREF_NOTES_SORT_ORDER")).setChecked(true);
		c.pause().resume();
		// Sort value "1" with the order box checked sorts by date, descending: 2000000000000 for
		// Alpha, then 3000 for the empty note, then 1000 for beta.
		assertEquals("Alpha|(empty)|beta|", titles(view.getListView()));
		view.invalidateOptionsMenu();
		assertEquals("Sort - Date, descending", menu(view).findItem(R.id.nm_sort).getTitle().toString());
	}

	/**
	 * Builds a touch event with one finger per x value, all at the same y and with pointer ids 0,
	 * 1 and so on; passing the same down time keeps successive events in one gesture.
	 */
	static MotionEvent touch(long down, int action, float y, float... xs) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xs[i];
			pc[i].y = y;
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void tapOpensNoteReadOnlyWithLinksThatLongPressTogglesAndPinchZooms() {
		long id = ContentUris.parseId(NotesProviderTest.add("See http://www.example.com today", null, 5));
		NotesView view = launchList().get();
		// A tap passes the note id, and the list answers with an intent that opens the editor
		// read-only.
		view.getListView().performItemClick(null, 0, id);
		Intent open = next(view);
		assertFalse(open.getBooleanExtra("EDIT_MODE", false));
		NoteEdit note = openEditor(open);
		EditText text = (EditText) note.findViewById(R.id.noteedittext);
		assertEquals("See http://www.example.com today", text.getText().toString());
		// A null key listener means the text cannot be typed into.
		assertNull(text.getKeyListener());
		// In read-only mode the URL in the text is turned into one link span.
		assertEquals(1, text.getText().getSpans(0, text.length(), URLSpan.class).length);
		assertEquals(View.GONE, note.findViewById(R.id.ne_bcategs).getVisibility());

		long down = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 50, 10));
		// Moving the clock 2 s between down and up makes the touch a long press, which switches
		// links off and strips the spans.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 50, 10));
		assertFalse(text.getLinksClickable());
		assertEquals(0, text.getText().getSpans(0, text.length(), URLSpan.class).length);

		float size = text.getTextSize();
		down = SystemClock.uptimeMillis();
		// Pinch: a finger at x 300, then a second at 340, then six moves that spread them 40 px
		// further apart each side, from 40 px apart to 520 px apart; the text size must end above
		// twice its start.
		text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 50, 300));
		text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 300, 340));
		for (int i = 1; i <= 6; i++)
			text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 50, 300 - 40 * i, 340 + 40 * i));
		assertTrue(text.getTextSize() > size * 2);
	}

	@Test
	public void textSizeStaysOnRotationWithLargeFont() {
		// Font scale 1.5 makes the scaled text size differ from its raw value, and the check is
		// that recreating the activity keeps the size the user saw.
		RuntimeEnvironment.setFontScale(1.5f);
		long id = ContentUris.parseId(NotesProviderTest.add("Note", null, 5));
		ActivityController<NoteEdit> c = TestHost.launch(NoteEdit.class,
				new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class).putExtra("cz.briretia.simple.notes.keynoteid", id));
		float size = ((EditText) c.get().findViewById(R.id.noteedittext)).getTextSize();
		c.recreate();
		assertEquals(size, ((EditText) c.get().findViewById(R.id.noteedittext)).getTextSize(), 0.01f);
	}

	@Test
	public void newNoteWithPickedCategoriesIsSavedCancelDiscardsEditUpdates() {
		NotesView view = launchList().get();
		// The floating button asks for a new note in edit mode.
		view.findViewById(R.id.fab).performClick();
		Intent create = next(view);
		assertTrue(create.getBooleanExtra("EDIT_MODE", false));
		NoteEdit edit = openEditor(create);
		((EditText) edit.findViewById(R.id.noteedittext)).setText("Trip plan\nbags");
		edit.findViewById(R.id.ne_bcategs).performClick();
		Intent pick = next(edit);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("vnd.android.cursor.dir/vnd.example.categories", pick.getType());
		// The category picker's result carries the chosen names joined with ';', and the editor
		// stores them as the note's cats.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ctext", "Work;Home"));
		// Home saves the note and closes the editor; the title is the first line of the text.
		shadowOf(edit).clickMenuItem(android.R.id.home);
		assertTrue(edit.isFinishing());
		assertEquals(1, NotesProviderTest.count());
		long id = NotesProviderTest.ids()[0];
		String[] saved = NotesProviderTest.row(id);
		assertEquals("Trip plan\nbags|Work;Home|Trip plan", saved[0] + "|" + saved[1] + "|" + saved[2]);

		NoteEdit discarded = openEditor(new Intent(view, NoteEdit.class).putExtra("EDIT_MODE", true));
		((EditText) discarded.findViewById(R.id.noteedittext)).setText("not wanted");
		// The cancel item closes without saving, so the store still holds one note.
		shadowOf(discarded).clickMenuItem(R.id.ne_menucancel);
		assertEquals(1, NotesProviderTest.count());

		view.getListView().performItemClick(null, 0, id);
		NoteEdit shown = openEditor(next(view));
		// From the read-only view the edit item starts a second editor in edit mode for the same
		// note.
		shadowOf(shown).clickMenuItem(R.id.ne_menuedit);
		NoteEdit editing = openEditor(next(shown));
		EditText text = (EditText) editing.findViewById(R.id.noteedittext);
		assertEquals("Trip plan\nbags", text.getText().toString());
		text.setText("Changed\nbags");
		// Finishing the editor saves the text; idling lets the list reload so it shows the new
		// title.
		editing.finish();
		TestHost.idle();
		assertEquals("Changed", NotesProviderTest.row(id)[2]);
		assertEquals("Changed|", titles(view.getListView()));
	}

	@Test
	public void editorScrollBarHandleMovesTheCaretToTheDraggedLine() {
		NoteEdit edit = openEditor(new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class).putExtra("EDIT_MODE", true));
		EditText text = (EditText) edit.findViewById(R.id.noteedittext);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 200; i++)
			b.append("line ").append(i).append('\n');
		text.setText(b);
		TestHost.idle();
		// Scrolling first moves the view off its top before the drag on the scroll bar.
		text.scrollTo(0, 40);
		long down = SystemClock.uptimeMillis();
		assertTrue(text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, text.getHeight() / 2f, text.getWidth() - 2)));
		assertEquals(text.getLineCount() / 2, text.getLayout().getLineForOffset(text.getSelectionStart()));
		// Dragging to the bottom edge moves the caret to the last line.
		text.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, text.getHeight(), text.getWidth() - 2));
		assertEquals(text.getLineCount() - 1, text.getLayout().getLineForOffset(text.getSelectionStart()));
	}

	@Test
	public void deleteAfterConfirmationAndSendByEmailAndShare() {
		long keep = ContentUris.parseId(NotesProviderTest.add("Keep me\nplease", null, 5));
		long gone = ContentUris.parseId(NotesProviderTest.add("Old stuff", null, 6));
		NotesView view = launchList().get();
		ListView list = view.getListView();
		// Rows sort by text, so "Old stuff" is at position 1; the long click starts the action
		// mode with that row checked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, gone);
		assertTrue(view.onActionItemClicked(list.getCheckedItemIds(), R.id.ncm_delete));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Deleting waits for the confirmation dialog; only its positive button removes the note.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertNull(NotesProviderTest.row(gone));
		assertEquals("Keep me|", titles(view.getListView()));

		assertTrue(view.onActionItemClicked(new long[] {keep}, R.id.ncm_send_byemail));
		Intent chooser = next(view);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent: the body is the whole text and the subject is the
		// title.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Keep me\nplease", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Keep me", send.getStringExtra(Intent.EXTRA_SUBJECT));

		NoteEdit shown = openEditor(new Intent(view, NoteEdit.class).putExtra("cz.briretia.simple.notes.keynoteid", keep));
		Menu menu = menu(shown);
		// A read-only view offers share but hides cancel.
		assertTrue(menu.findItem(R.id.ne_menu_item_share).isVisible());
		assertFalse(menu.findItem(R.id.ne_menucancel).isVisible());
	}

	@Test
	public void searchFiltersAsYouTypeAndTheSearchScreenListsMatches() throws Exception {
		category("Work", 1);
		category("Home", 2);
		NotesProviderTest.add("milk and eggs", "Home", 1);
		long tea = ContentUris.parseId(NotesProviderTest.add("milk tea", "Work", 2));
		NotesProviderTest.add("bread", "Work", 3);
		// The saved category filter "Work" leaves only the two Work notes in the list.
		prefs().edit().putString("PREFS_CFILTER_NOTES_VALUE", "Work").commit();
		NotesView view = launchList().get();
		assertEquals("bread|milk tea|", titles(view.getListView()));

		MenuItem item = menu(view).findItem(R.id.nm_search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		// Typing filters at once, within the category filter.
		search.setQuery("milk", false);
		assertEquals("milk tea|", titles(view.getListView()));
		// "..." searches the text only, without the category filter
		search.setQuery("...milk", false);
		assertEquals("milk and eggs|milk tea|", titles(view.getListView()));
		// Submitting collapses the search view, and the list goes back to the filtered set without
		// the query.
		search.setQuery("milk", true);
		assertFalse(item.isActionViewExpanded());
		assertEquals("bread|milk tea|", titles(view.getListView()));

		// The manifest meta-data makes the search screen the list's default searchable activity.
		assertEquals(NotesSearchView.class.getName(), view.getPackageManager()
				.getActivityInfo(new ComponentName(view, NotesView.class), PackageManager.GET_META_DATA)
				.metaData.getString("android.app.default_searchable"));
		NotesSearchView found = TestHost.launch(NotesSearchView.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk")).get();
		ListView list = found.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Search rows are plain TextViews of the note text, with matches in text order.
		assertEquals("milk tea", ((TextView) rowView(list, 1)).getText().toString());
		list.performItemClick(null, 1, tea);
		// Clicking a match opens the note by the id of the clicked row.
		assertEquals(tea, next(found).getLongExtra("cz.briretia.simple.notes.keynoteid", 0));
	}

	@Test
	public void categoryFilterIsSavedAndMenuOpensPreferencesAndAbout() {
		category("Work", 1);
		NotesProviderTest.add("a", "Work;Private", 1);
		NotesProviderTest.add("b", "Home", 2);
		NotesProviderTest.add("c", null, 3);
		NotesView view = launchList().get();
		assertEquals("a|b|c|", titles(view.getListView()));
		shadowOf(view).clickMenuItem(R.id.nm_filter);
		// Words are split on commas; the blank word is skipped, "Wor" matches part of
		// "Work;Private" and "Home" matches note b, so only c falls out.
		view.filterText.setText("Wor, ,Home");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals("Wor, ,Home", prefs().getString("PREFS_CFILTER_NOTES_VALUE", null));
		// each comma-separated word matches a part of the categories
		assertEquals("a|b|", titles(view.getListView()));

		shadowOf(view).clickMenuItem(R.id.nm_filter);
		// A filter made only of blanks and commas clears the filter, and all notes show again.
		view.filterText.setText(" , ");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.idle();
		assertEquals("a|b|c|", titles(view.getListView()));

		// Each menu item opens its screen by an explicit component, checked by class name.
		shadowOf(view).clickMenuItem(R.id.nm_sort);
		assertEquals(NotesSortPrefs.class.getName(), next(view).getComponent().getClassName());
		shadowOf(view).clickMenuItem(R.id.nm_item3);
		assertEquals(TaskMainPrefs.class.getName(), next(view).getComponent().getClassName());
		shadowOf(view).clickMenuItem(R.id.tm_menu3);
		assertEquals(AboutAct.class.getName(), next(view).getComponent().getClassName());
	}
}
