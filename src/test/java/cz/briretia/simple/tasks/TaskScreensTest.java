/*
 * Drives the task screens under Robolectric: the list TaskView, the editor TaskEdit, the detail
 * TaskDetail, the search TasksSearchView and the two preference screens. Data goes in through the
 * provider with TaskRulesTest's helpers, and preferences are written to the default
 * SharedPreferences before a screen starts or resumes. Results are read from list adapters and row
 * views, from the recorded next started activity, and from the latest alert dialog. Dialog buttons
 * are pressed through clickLatest, which idles the looper so that the provider work behind each
 * button finishes before the next assertion.
 */
package cz.briretia.simple.tasks;

import static cz.briretia.simple.tasks.TaskRulesTest.cr;
import static cz.briretia.simple.tasks.TaskRulesTest.day;
import static cz.briretia.simple.tasks.TaskRulesTest.fromToday;
import static cz.briretia.simple.tasks.TaskRulesTest.insert;
import static cz.briretia.simple.tasks.TaskRulesTest.load;
import static cz.briretia.simple.tasks.TaskRulesTest.subjects;
import static cz.briretia.simple.tasks.TaskRulesTest.task;
import static cz.briretia.simple.tasks.TaskRulesTest.ymd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.categories.CategoryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TaskScreensTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * Category rows hold a name in ctext and a colour id in colid; detailShowsFields later finds
	 * colour 5 in the detail's colour tag.
	 */
	static void addCategory(String name, int color) {
		ContentValues v = new ContentValues();
		v.put("ctext", name);
		v.put("colid", color);
		cr().insert(CategoriesProvider.CONTENT_URI, v);
	}

	static ActivityController<TaskView> list() {
		// Launches the list without an intent and then presses the positive button of the licence
		// dialog through TestHost.clickEula, so the list is usable afterwards.
		ActivityController<TaskView> c = TestHost.launch(TaskView.class, null);
		TestHost.clickEula(AlertDialog.BUTTON_POSITIVE);
		return c;
	}

	static List<String> rows(TaskView v) {
		ListAdapter a = v.getListView().getAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			out.add(((Cursor) a.getItem(i)).getString(1));
		return out;
	}

	static View row(TaskView v, int position) {
		ListView list = v.getListView();
		// A null convertView makes the adapter build a fresh row view for each call.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog clickLatest(int button) {
		// Returns the dialog after the click so the caller can check its message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		TestHost.idle();
		return d;
	}

	static void started(Activity from, Class<?> expected, long id) {
		// Consumes the next recorded activity start and checks its target and its _id extra, where
		// -1 stands for a missing extra.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getLongExtra("_id", -1));
	}

	@Test
	public void listShowsChosenViewInSortOrderAndCheckBoxCompletesAndReopens() {
		addCategory("Work", 5);
		long bread = insert(task("Bread", 0, fromToday(2), "Work"));
		insert(task("Apples", 0, fromToday(5), null));
		insert(task("Cheese", 2, fromToday(1), null));
		// Under view 1 the completed Cheese is left out, and the expected order places Bread, due
		// in 2 days, before Apples, due in 5.
		prefs().edit().putString("PREF_TASKS_SORT", "3").putString("PREFS_TASKS_CURRENT_VIEW", "1").commit();
		ActivityController<TaskView> c = list();
		TaskView v = c.get();
		assertEquals("[Bread, Apples]", rows(v).toString());

		View row = row(v, 0);
		assertEquals("Bread", text(row, R.id.ti_subj));
		// The due-date text ends with the day count in parentheses, here 2.
		assertTrue(text(row, R.id.ti_duedate).endsWith(" (2)"));
		// The colour strip shows only for the task that has a category.
		assertEquals(View.VISIBLE, row.findViewById(R.id.ti_color).getVisibility());
		assertEquals(View.GONE, row(v, 1).findViewById(R.id.ti_color).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.ti_iexcla).getVisibility());

		CheckBox check = (CheckBox) row.findViewById(R.id.ti_check);
		// With confirmation on, the click alone changes nothing; the positive button completes the
		// task, and a second click reopens it to status 1 rather than 0.
		check.performClick();
		assertEquals(0, load(bread).status);
		assertEquals(v.getString(R.string.close_task), shadowOf(clickLatest(AlertDialog.BUTTON_POSITIVE)).getMessage());
		assertEquals(2, load(bread).status);
		check.performClick();
		assertEquals(1, load(bread).status);
		// without confirmation, checking completes at once
		prefs().edit().putBoolean("PREFS_TASKS_CONFIRM_COMPLETION", false).commit();
		check.performClick();
		assertEquals(2, load(bread).status);

		// another view and descending order, read when the list comes back
		prefs().edit().putString("PREFS_TASKS_CURRENT_VIEW", "0").putBoolean("PREF_TASKS_SORT_ORDER", true).commit();
		// Pause and resume make the list reread its preferences: view 0 keeps all three tasks, and
		// descending order lists Apples (+5), Bread (+2), Cheese (+1).
		c.pause().resume();
		assertEquals("[Apples, Bread, Cheese]", rows(v).toString());

		// The item id becomes the _id extra of the started TaskDetail, and the floating button
		// starts TaskEdit.
		v.getListView().performItemClick(null, 1, bread);
		started(v, TaskDetail.class, bread);
		v.findViewById(R.id.fab).performClick();
		assertEquals(TaskEdit.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editorSavesNewTaskAndChangesToAnExistingOne() {
		addCategory("Home", 8);
		// Launched without an intent, the editor creates a new task.
		TaskEdit e = TestHost.launch(TaskEdit.class, null).get();
		((EditText) e.findViewById(R.id.te_subj)).setText("Paint fence");
		((RadioButton) e.findViewById(R.id.te_rhigh)).setChecked(true);
		((EditText) e.findViewById(R.id.te_note)).setText("white");
		e.findViewById(R.id.tem_categ).performClick();
		ListView cats = (ListView) e.findViewById(R.id.ce_categs);
		// Home is the only category, so position 0 selects it.
		cats.performItemClick(null, 0, 0);
		e.findViewById(R.id.tem_recur).performClick();
		// Turns recurrence on, then chooses the end-after-count option with a count of 3.
		e.findViewById(R.id.ter_isrecur).performClick();
		((RadioButton) e.findViewById(R.id.ter_rendr2)).setChecked(true);
		((EditText) e.findViewById(R.id.ter_nrecur)).setText("3");
		// Saving returns true and finishes the editor.
		assertTrue(e.onOptionsItemSelected(new RoboMenuItem(R.id.tem_save)));
		assertTrue(e.isFinishing());

		Cursor c = cr().query(TasksProvider.CONTENT_URI, Task.projection, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		Task t = load(id);
		assertEquals("Paint fence", t.subject);
		assertEquals(2, t.importance);
		assertEquals("white", t.body);
		assertEquals("Home", t.categories);
		assertTrue(t.recurring);
		// The test expects recurrence type 1 even though no type was chosen in the editor.
		assertEquals(1, t.recurType);
		assertEquals(3, t.recurOccurrences);
		// As in the provider rules, the new head is its own parent, and its due date defaults to
		// today.
		assertEquals(id, t.parentId);
		assertEquals(ymd(fromToday(0)), ymd(t.dueDate));

		TaskEdit e2 = TestHost.launch(TaskEdit.class, new Intent(ctx, TaskEdit.class).putExtra("_id", id)).get();
		EditText subject = (EditText) e2.findViewById(R.id.te_subj);
		assertEquals("Paint fence", subject.getText().toString());
		subject.setText("Paint gate");
		// With an unsaved subject change, back does not finish; the negative button on the
		// unsaved-changes dialog leaves the editor open for the steps that follow.
		e2.onBackPressed();
		assertFalse(e2.isFinishing());
		assertEquals(e2.getString(R.string.unsaved_changes), shadowOf(clickLatest(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		e2.onOptionsItemSelected(new RoboMenuItem(R.id.tem_menumanagecat));
		assertEquals(CategoryView.class.getName(), shadowOf(e2).getNextStartedActivity().getComponent().getClassName());
		// Saving writes the new subject and keeps the category.
		e2.onOptionsItemSelected(new RoboMenuItem(R.id.tem_save));
		assertEquals("[Paint gate]", subjects(null, null).toString());
		assertEquals("Home", load(id).categories);
	}

	@Test
	public void detailShowsFieldsAndRecurrenceOpensEditAndCompletes() {
		addCategory("Work", 5);
		// Status 1 shows as "In progress", and the weekly mask 0x02 | 0x08 shows as "Mon, Wed" in
		// the recurrence line.
		Task t = task("Report", 1, fromToday(3), "Work");
		t.percentComplete = 40;
		t.body = "quarterly";
		t.recurring = true;
		t.recurType = 1;
		t.recurInterval = 1;
		t.recurWeekMask = 0x02 | 0x08;
		t.recurStartDate = fromToday(3);
		long id = insert(t);
		Intent view = new Intent(Intent.ACTION_VIEW, TaskRulesTest.uri(id)).setClass(ctx, TaskDetail.class);
		TaskDetail d = TestHost.launch(TaskDetail.class, view).get();
		assertEquals("Report", text(d, R.id.te_subj));
		assertEquals("In progress", text(d, R.id.td_status));
		assertEquals("40%", text(d, R.id.td_prc));
		assertEquals("Weekly, every 1. week, Mon, Wed", text(d, R.id.td_recurrence));
		assertEquals("quarterly", text(d, R.id.td_note));
		// The colour view's tag holds the category colour ids as an int array.
		assertArrayEquals(new int[] {5}, (int[]) d.findViewById(R.id.td_color).getTag());

		d.onOptionsItemSelected(new RoboMenuItem(R.id.td_menuedit));
		started(d, TaskEdit.class, id);
		// Complete asks for confirmation first; once confirmed, the date label switches to the
		// completed-date caption.
		d.onOptionsItemSelected(new RoboMenuItem(R.id.td_menucomplete));
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, load(id).status);
		assertEquals(d.getString(R.string.completed_date), text(d, R.id.td_dl2));
	}

	@Test
	public void detailOfAMissingTaskCloses() {
		// With no intent, and so no task id, the detail closes at once.
		assertTrue(TestHost.launch(TaskDetail.class, null).get().isFinishing());

		long id = insert(task("Gone", 0, null, null));
		ActivityController<TaskDetail> c = TestHost.launch(TaskDetail.class, new Intent(ctx, TaskDetail.class).putExtra("_id", id));
		// Deleting the row behind an open detail hides the complete item on the next prepare, and
		// the reload on resume closes the screen.
		cr().delete(TaskRulesTest.uri(id), null, null);
		Menu menu = new RoboMenu(ctx);
		c.get().getMenuInflater().inflate(R.menu.taskdetailmenu, menu);
		c.get().onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.td_menucomplete).isVisible());
		c.pause().resume();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void editorKeepsTypedSubjectAndBadNumbersDoNotCrash() {
		long id = insert(TaskRulesTest.daily("Old", day(2024, 1, 10), 3));
		ActivityController<TaskEdit> c = TestHost.launch(TaskEdit.class, new Intent(ctx, TaskEdit.class).putExtra("_id", id));
		((EditText) c.get().findViewById(R.id.te_subj)).setText("New");
		((EditText) c.get().findViewById(R.id.ter_nrecur)).setText("99999999999");
		c.get().onBackPressed();
		assertEquals(ctx.getString(R.string.unsaved_changes), shadowOf(clickLatest(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		c.recreate();
		assertEquals("New", text(c.get(), R.id.te_subj));
	}

	@Test
	public void overdueAfterTheDueDayAndDayCountsOverDaylightSaving() {
		TimeZone zone = TimeZone.getDefault();
		// a zone where it is now 6 in the morning, with summer time from 10 days on
		int off = (6 - new GregorianCalendar(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		from.add(Calendar.DATE, 10);
		to.add(Calendar.DATE, 100);
		// Day-of-week 0 makes summer time start and end on those exact dates; 7200000 ms sets both
		// changes at 02:00 local time.
		TimeZone.setDefault(new SimpleTimeZone((off > 12 ? off - 24 : off) * 3600000, "Test", from.get(Calendar.MONTH),
				from.get(Calendar.DATE), 0, 7200000, to.get(Calendar.MONTH), to.get(Calendar.DATE), 0, 7200000));
		try {
			// One hour before today's local midnight is yesterday evening, so the task is overdue
			// and its subject turns red.
			insert(task("Late", 0, new Date(fromToday(0).getTime() - 3600000L), null));
			insert(task("Later", 0, fromToday(20), null));
			TaskView v = list().get();
			assertEquals(Color.RED, ((TextView) row(v, 0).findViewById(R.id.ti_subj)).getCurrentTextColor());
			Intent search = new Intent(Intent.ACTION_SEARCH).setClass(ctx, TasksSearchView.class)
					.putExtra(SearchManager.QUERY, "Later");
			ListView found = TestHost.launch(TasksSearchView.class, search).get().getListView();
			// The day count to a date 20 days on crosses the start of summer time and must still
			// read 20.
			assertTrue(text(found.getAdapter().getView(0, null, found), R.id.ti_duedate).endsWith(" (20)"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void deleteAsksFirstAndSeriesHeadOffersSeriesOrOccurrence() {
		long plain = insert(task("Plain", 0, null, null));
		long head = insert(TaskRulesTest.daily("Daily", day(2024, 1, 10), 0));
		TaskView v = list().get();
		// Returns true for the delete action; the positive button confirms, and the row is
		// removed.
		assertTrue(v.onActionItemClicked(new long[] {plain}, R.id.tem_delete));
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		assertNull(load(plain));

		// only this occurrence: the next one takes the head's place
		v.onActionItemClicked(new long[] {head}, R.id.tem_delete);
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		assertEquals(v.getString(R.string.delete_series_or_occ),
				shadowOf(clickLatest(AlertDialog.BUTTON_NEGATIVE)).getMessage());
		assertNull(load(head));
		Cursor c = cr().query(TasksProvider.CONTENT_URI, new String[] {"_id"}, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long next = c.getLong(0);
		c.close();
		// The next occurrence, due 11 January, takes over the head's parent id and order 0.
		assertEquals("2024-01-11", ymd(load(next).dueDate));
		assertEquals(head, load(next).parentId);
		assertEquals(0, load(next).order);

		// the whole series
		v.onActionItemClicked(new long[] {next}, R.id.tem_delete);
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		// Two positive presses remove the whole series, leaving no rows.
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, subjects(null, null).size());
	}

	@Test
	public void searchCombinesWithViewAndDotsSearchSubjectAndBodyOnly() {
		insert(task("Milk", 0, null, null));
		Task bread = task("Bread", 2, null, null);
		bread.body = "milk loaf";
		insert(bread);
		insert(task("Eggs", 0, null, null));
		prefs().edit().putString("PREFS_TASKS_CURRENT_VIEW", "1").commit();
		TaskView v = list().get();
		// Plain "milk" matches only the subject Milk; with the leading dots, Bread's body "milk
		// loaf" matches as well.
		v.applyQuery("milk");
		assertEquals("[Milk]", rows(v).toString());
		v.applyQuery("...milk");
		assertEquals("[Bread, Milk]", rows(v).toString());

		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(ctx, TasksSearchView.class)
				.putExtra(SearchManager.QUERY, "milk");
		ActivityController<TasksSearchView> s = TestHost.launch(TasksSearchView.class, search);
		ListView found = s.get().getListView();
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Milk", text(found.getAdapter().getView(0, null, found), R.id.ti_subj));
		// newIntent runs the dotted query in the same activity and widens the result to two rows.
		s.newIntent(new Intent(search).putExtra(SearchManager.QUERY, "...milk"));
		assertEquals(2, s.get().getListView().getAdapter().getCount());
	}

	@Test
	public void categoryFilterDialogSavesFilterThatNarrowsList() {
		addCategory("Work", 5);
		addCategory("Home", 8);
		insert(task("At work", 0, null, "Work"));
		insert(task("At home", 0, null, "Home"));
		insert(task("Anywhere", 0, null, null));
		TaskView v = list().get();
		assertEquals(3, rows(v).size());
		assertTrue(v.onOptionsItemSelected(new RoboMenuItem(R.id.tm_filter)));
		// The filter field's adapter offers both categories.
		assertEquals(2, v.filterText.getAdapter().getCount());
		v.filterText.setText("Work");
		// The positive button stores the typed category under PREFS_CFILTER_VALUE and narrows the
		// list to the one Work task.
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Work", prefs().getString("PREFS_CFILTER_VALUE", null));
		assertEquals("[At work]", rows(v).toString());
		// deleting after the filter dialog asks without the filter field
		v.onActionItemClicked(new long[] {v.getListView().getItemIdAtPosition(0)}, R.id.tem_delete);
		clickLatest(AlertDialog.BUTTON_POSITIVE);
		// The delete removed At work, the only row shown.
		assertEquals("[Anywhere, At home]", subjects(null, null).toString());
	}

	static void assertKeys(PreferenceActivity screen, String... keys) {
		for (String key : keys)
			assertNotNull(key, screen.findPreference(key));
	}

	static boolean light(Activity a) {
		TypedValue value = new TypedValue();
		a.getTheme().resolveAttribute(R.attr.isLightTheme, value, true);
		// A nonzero isLightTheme value means the light theme is in effect.
		return value.data != 0;
	}

	@Test
	public void preferenceScreensHoldTheirKeysAndTheChosenThemeIsApplied() {
		// The assertions expect theme "0" to give a light theme and "1" a dark one on the list.
		prefs().edit().putString("PREFS_TASKS_CURRENT_THEME", "0").commit();
		TaskMainPrefs main = TestHost.launch(TaskMainPrefs.class, null).get();
		assertKeys(main, "PREFS_TASKS_CURRENT_THEME", "PREFS_TASKS_CONFIRM_COMPLETION", "PREFS_DISPLAY_HORIZCAT",
				"PREFS_DISPLAY_CATTEXT", "PREFS_DISPLAY_CFILTER_BUTTON", "PREFS_TASKS_INSISTENT_REMINDER",
				"PREFS_TASKS_REPEAT_REMINDER", "PREFS_AUTO_EXPAND_TASKS");
		assertTrue(light(main));
		TasksViewPrefs view = TestHost.launch(TasksViewPrefs.class, null).get();
		assertKeys(view, "PREFS_TASKS_CURRENT_VIEW", "PREF_TASKS_SORT", "PREF_TASKS_SORT_ORDER",
				"PREF_TASKS_SORT_2", "PREF_TASKS_SORT_ORDER_2");
		prefs().edit().putString("PREFS_TASKS_CURRENT_THEME", "1").commit();
		assertFalse(light(list().get()));
	}
}
