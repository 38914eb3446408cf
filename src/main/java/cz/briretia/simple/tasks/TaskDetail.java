/*
 * Shows one task read-only and offers to complete or edit it. onCreate binds the views and takes
 * the task id from the "_id" extra or from the intent's data URI. Each onResume calls
 * refreshViews, which reloads the row through loadTask and fills every view, building the
 * recurrence sentence from the task's recurrence fields. The menu closes the screen, asks before
 * completing the task, or opens TaskEdit with the same id. onPrepareOptionsMenu loads the task
 * again, so the complete item follows the stored state.
 */
package cz.briretia.simple.tasks;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import cz.briretia.controls.RectCs;
import cz.briretia.don.DonationPrompt;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;
import cz.briretia.simple.categories.CategoryStore;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class TaskDetail extends ActionBarActivity{

	/**
	 * Row id in the tasks provider, or -1 when none was given; refreshViews, loadTask,
	 * onPrepareOptionsMenu and the edit action all read it.
	 */
	long taskId;
	EditText subjectEdit;
	TextView dateLabel1;
	TextView dateLabel2;
	TextView date1View;
	TextView date2View;
	TextView statusView;
	TextView reminderView;
	TextView progressView;
	TextView recurrenceView;
	RectCs colorView;
	TextView noteView;
	/**
	 * Both formats come from the system's locale and 12/24-hour settings; dates use dateFormat,
	 * and the reminder joins the two formats.
	 */
	DateFormat dateFormat;
	DateFormat timeFormat;
	/**
	 * Looked up with task.status as the index in refreshViews, so every stored status must fall
	 * within this array.
	 */
	String[] statusNames;
	TableRow progressRow;
	TableRow reminderRow;
	TableRow recurrenceRow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the window is built with it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskdetail);

		// The up arrow arrives as android.R.id.home, and onOptionsItemSelected answers it with
		// finish.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		Resources res = getResources();
		statusNames = res.getStringArray(R.array.taskstatuses);

		// Without an "_id" extra the id is -1, and loadTask then returns null.
		taskId = getIntent().getLongExtra("_id", -1);
		// ACTION_VIEW on a task's content URI carries the id in the URI instead.
		if (getIntent().getData() != null)
			taskId = ContentUris.parseId(getIntent().getData());

		subjectEdit = (EditText) findViewById(R.id.te_subj);
		subjectEdit.setLinksClickable(true);
		subjectEdit.setAutoLinkMask(Linkify.ALL);
		// A null key listener stops typing in the subject, while the auto-link mask above still
		// makes links in it clickable.
		subjectEdit.setKeyListener(null);
		dateLabel1 = (TextView) findViewById(R.id.td_dl1);
		dateLabel2 = (TextView) findViewById(R.id.td_dl2);
		date1View = (TextView) findViewById(R.id.td_d1);
		date2View = (TextView) findViewById(R.id.td_d2);
		statusView = (TextView) findViewById(R.id.td_status);
		progressView = (TextView) findViewById(R.id.td_prc);
		recurrenceView = (TextView) findViewById(R.id.td_recurrence);
		reminderView = (TextView) findViewById(R.id.td_reminder);
		progressRow = (TableRow) findViewById(R.id.td_prcrow);
		reminderRow = (TableRow) findViewById(R.id.td_remrow);
		recurrenceRow = (TableRow) findViewById(R.id.td_recrow);

		colorView = (RectCs) findViewById(R.id.td_color);
		// No colors are set until refreshViews finds categories for the task.
		colorView.setColorsInTag(null);
		colorView.vertical = true;

		noteView = (TextView) findViewById(R.id.td_note);
		noteView.setLinksClickable(true);
		noteView.setAutoLinkMask(Linkify.ALL);
	}

	/**
	 * Reloads the task on each call, so edits made in TaskEdit show on return; loadTask returns
	 * null for a missing or unreadable row, and the screen then closes.
	 */
	final void refreshViews() {
		Task task = loadTask(taskId);
		if (task == null) {
			finish();
			return;
		}

		subjectEdit.setText(task.subject);

		// A completed task shows its due and completion dates and hides progress. An open task
		// shows its start and due dates and shows progress.
		if (task.isCompleted()) {
			dateLabel1.setText(getString(R.string.due_date));
			dateLabel2.setText(getString(R.string.completed_date));
			if (task.dueDate == null)
				date1View.setText(getText(R.string.none));
			else
				date1View.setText(dateFormat.format(task.dueDate) + " (" + DateUtil.daysBetween(task.dueDate, DateUtils.startOfTodayCalendar()) + ")"); 
			if (task.dateCompleted == null)
				date2View.setText(getText(R.string.none));
			else
				date2View.setText(dateFormat.format(task.dateCompleted)); 
			progressRow.setVisibility(View.GONE);
		} else {
			dateLabel1.setText(getString(R.string.start_date));
			dateLabel2.setText(getString(R.string.due_date));
			if (task.startDate == null)
				date1View.setText(getText(R.string.none));
			else
				date1View.setText(dateFormat.format(task.startDate));
			if (task.dueDate == null)
				date2View.setText(getText(R.string.none));
			else
				date2View.setText(dateFormat.format(task.dueDate) + " (" + DateUtil.daysBetween(task.dueDate, DateUtils.startOfTodayCalendar()) + ")");
			// "%1d" sets a minimum width of 1, so a value of 40 prints as "40%".
			progressView.setText(String.format("%1d%%", task.percentComplete));
			progressRow.setVisibility(View.VISIBLE);
		}
		// The reminder row shows only when reminderSet is true; a set flag with no time shows
		// "none".
		if (task.reminderSet) {
			reminderRow.setVisibility(View.VISIBLE);
			if (task.reminderTime == null)
				reminderView.setText(getText(R.string.none));
			else
				reminderView.setText(dateFormat.format(task.reminderTime) + " " + timeFormat.format(task.reminderTime));
		} else {
			reminderRow.setVisibility(View.GONE);
		}

		statusView.setText(statusNames[task.status]);

		// task.categories holds names separated by ";". They are mapped to ids to find the colors.
		// The names themselves appear as labels only when PREFS_DISPLAY_CATTEXT is on, which is
		// the default.
		if (TextUtils.isEmpty(task.categories)) {
			colorView.setVisibility(View.GONE);
		} else {
			colorView.setVisibility(View.VISIBLE);
			ArrayList<Category> catList = CategoryStore.loadAll(this);
			String t = CategoryStore.namesToIds(task.categories, catList);

			// When namesToIds returns null, colorsOf receives null instead of a split list.
			int[] c = CategoryStore.colorsOf((t == null ? null : DateUtils.splitNonEmpty(t, ";")), catList);
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PREFS_DISPLAY_CATTEXT", true)) {
				t = task.categories;
				colorView.setLabels(DateUtils.splitNonEmpty(t, ";"));
			} else {
				colorView.setLabels(null);
			}

			colorView.setColorsInTag(c);
		}

		if (TextUtils.isEmpty(task.body)) {
			noteView.setVisibility(View.GONE);
		} else {
			noteView.setVisibility(View.VISIBLE);
			noteView.setText(task.body);
		}

		// The sentence is built only for recurring tasks. It stays empty when recurType matches no
		// branch below, for example 4, and then the row is hidden.
		StringBuffer sb = new StringBuffer();
		String recurrence = "";
		if (task.recurring) {
			String[] instances = getResources().getStringArray(R.array.rmonth_sweek);
			String[] days = getResources().getStringArray(R.array.rmonth_sday);
			// Type 1 with interval 0 is shown as daily. With interval 0 the text reads "every
			// weekday". With interval 3 it reads "regenerate after 3 days" or "every 3. day",
			// depending on recurRegenerate.
			if (task.recurType == 0 || (task.recurType == 1 && task.recurInterval == 0)) {
				sb.append(getString(R.string.daily));

				if (task.recurInterval > 0 && task.recurRegenerate) {
					sb.append(", ");
					sb.append(getString(R.string.regenerate_after).toLowerCase());
					sb.append(" ");
					sb.append(task.recurInterval);
					sb.append(" ");
					sb.append(getString(R.string.days).toLowerCase());
				} else if (task.recurInterval > 0 && ! task.recurRegenerate) {
					sb.append(", ");
					sb.append(getString(R.string.every).toLowerCase());
					sb.append(" ");
					sb.append(task.recurInterval);
					sb.append(". ");
					sb.append(getString(R.string.day).toLowerCase());
				} else {
					sb.append(", ");
					sb.append(getString(R.string.every).toLowerCase());
					sb.append(" ");
					sb.append(getString(R.string.weekday).toLowerCase());
				}

			} else if (task.recurType == 1) {
				sb.append(getString(R.string.weekly));

				// The regenerate form names no weekdays. Otherwise the week mask uses bit 0x01 for
				// Sunday up to 0x40 for Saturday. Sunday is tested last, so the names run Monday
				// to Sunday; a mask of 0x22 adds Monday and then Friday.
				if (task.recurRegenerate) {
					sb.append(", ");
					sb.append(getString(R.string.regenerate_after).toLowerCase());
					sb.append(" ");
					sb.append(task.recurInterval);
					sb.append(" ");
					sb.append(getString(R.string.weeks).toLowerCase());
				} else {
					sb.append(", ");
					sb.append(getString(R.string.every).toLowerCase());
					sb.append(" ");
					sb.append(task.recurInterval);
					sb.append(". ");
					sb.append(getString(R.string.week).toLowerCase());
					if ((task.recurWeekMask & 0x02) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.mondaysh));
					}
					if ((task.recurWeekMask & 0x04) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.tuesdaysh));
					}
					if ((task.recurWeekMask & 0x08) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.wednesdaysh));
					}
					if ((task.recurWeekMask & 0x10) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.thursdaysh));
					}
					if ((task.recurWeekMask & 0x20) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.fridaysh));
					}
					if ((task.recurWeekMask & 0x40) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.saturdaysh));
					}
					if ((task.recurWeekMask & 0x01) != 0) {
						sb.append(", ");
						sb.append(getString(R.string.sundaysh));
					}
				}

			} else if (task.recurType == 2 || task.recurType == 3) {
				sb.append(getString(R.string.monthly));

				// A day of month of 0 selects the "nth weekday" form. recurInstance counts from 1
				// and indexes instances. A mask of 0x7F (all seven bits), 0x3E (Monday to Friday)
				// or 0x41 (Sunday and Saturday) picks days[0] to days[2]. Any other mask picks
				// days[3 + firstSetDayIndex].
				if (task.recurDayOfMonth == 0) {
					sb.append(", ");
					sb.append(getString(R.string.every).toLowerCase());
					sb.append(" ");
					sb.append(instances[task.recurInstance - 1]);
					sb.append(" ");
					if (task.recurWeekMask == 0x7F)
						sb.append(days[0]);
					else if (task.recurWeekMask == 0x3E)
						sb.append(days[1]);
					else if (task.recurWeekMask == 0x41)
						sb.append(days[2]);
					else
						sb.append(days[3 + Task.firstSetDayIndex(task.recurWeekMask)]);
					sb.append(" ");
					sb.append(getString(R.string.of_every).toLowerCase());
					sb.append(" ");
					sb.append(task.recurInterval);
					sb.append(". ");
					sb.append(getString(R.string.month6).toLowerCase());
				} else {
					// With a fixed day of month, the text either gives the regenerate interval in
					// months or reads "every D. day of every N. month", for example "every 15. day
					// of every 2. month".
					if (task.recurRegenerate) {
						sb.append(", ");
						sb.append(getString(R.string.regenerate_after).toLowerCase());
						sb.append(" ");
						sb.append(task.recurInterval);
						sb.append(" ");
						sb.append(getString(R.string.months).toLowerCase());
					} else {
						sb.append(", ");
						sb.append(getString(R.string.every).toLowerCase());
						sb.append(" ");
						sb.append(task.recurDayOfMonth);
						sb.append(". ");
						sb.append(getString(R.string.day).toLowerCase());
						sb.append(" ");
						sb.append(getString(R.string.of_every).toLowerCase());
						sb.append(" ");
						sb.append(task.recurInterval);
						sb.append(". ");
						sb.append(getString(R.string.month6).toLowerCase());
					}
				}

			} else if (task.recurType == 5 || task.recurType == 6) {
				sb.append(getString(R.string.yearly));
				String[] months = getResources().getStringArray(R.array.monthsarray);

				// For yearly types, a mask of 0 means a fixed date: the day followed by the month
				// name, where recurMonthOfYear counts from 1. A nonzero mask gives the nth weekday
				// inside that month, using the same mask rules as the monthly form.
				if (task.recurWeekMask == 0) {
					if (task.recurRegenerate) {
						sb.append(", ");
						sb.append(getString(R.string.regenerate_after).toLowerCase());
						sb.append(" ");
						sb.append(task.recurInterval);
						sb.append(" ");
						sb.append(getString(R.string.years).toLowerCase());
					} else {
						sb.append(", ");
						sb.append(getString(R.string.every).toLowerCase());
						sb.append(" ");
						sb.append(task.recurDayOfMonth);
						sb.append(". ");
						sb.append(months[task.recurMonthOfYear - 1]);
					}
				} else {
					sb.append(", ");
					sb.append(getString(R.string.every).toLowerCase());
					sb.append(" ");
					sb.append(instances[task.recurInstance - 1]);
					sb.append(" ");
					if (task.recurWeekMask == 0x7F)
						sb.append(days[0]);
					else if (task.recurWeekMask == 0x3E)
						sb.append(days[1]);
					else if (task.recurWeekMask == 0x41)
						sb.append(days[2]);
					else
						sb.append(days[3 + Task.firstSetDayIndex(task.recurWeekMask)]);
					sb.append(" ");
					sb.append(getString(R.string.month4).toLowerCase());
					sb.append(" ");
					sb.append(months[task.recurMonthOfYear - 1]);
				}
			}
			recurrence = sb.toString();
		}

		if (TextUtils.isEmpty(recurrence)) {
			recurrenceRow.setVisibility(View.GONE);
		} else {
			recurrenceRow.setVisibility(View.VISIBLE);
			recurrenceView.setText(recurrence);
		}

	}

	/**
	 * Returns null for id -1, for an empty result, or when loadFromCursor reports failure. The
	 * finally block closes the cursor on every path, including the early returns.
	 */
	private Task loadTask(long id) {
		Task task = new Task();
		// Without an id there is no row to query.
		if (id == -1)
			return null;

		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, id);
		Cursor c = null;
		try {
			// Only the columns in Task.projection are queried, and loadFromCursor reads them.
			c = getContentResolver().query(uri, Task.projection, null, null, null);
			if (c.getCount() == 0)
				return null;
			if (! task.loadFromCursor(c, true))
				return null;
		} finally {
			if (c != null)
				c.close();
		}

		return task;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// refreshViews may call finish when the task is gone; the lines after it still run in this
		// call.
		refreshViews();

		try {
			// The subject's window token is used to hide the keyboard; any failure is logged and
			// does not stop the resume.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(subjectEdit.getWindowToken(),0);
		} catch (Exception e) {
			Log.e("LocalSync", "could not hide keyboard", e);
		}
		DonationPrompt.show(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.taskdetailmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.td_menucomplete:
			// The completion dialog wires yes to TaskDetailCompleteListener, no to
			// TaskDetailClickListener, and back or outside-touch cancel to
			// TaskDetailCancelListener, each given this activity.
			new AlertDialog.Builder(this).setMessage(getString(R.string.close_task)).setPositiveButton(getString(R.string.yes), new TaskDetailCompleteListener(this)).setNegativeButton(getString(R.string.no), new TaskDetailClickListener(this)).setOnCancelListener(new TaskDetailCancelListener(this)).show();
			return true;
		case R.id.td_menuedit:
			// TaskEdit gets the same "_id" extra; on return, onResume reloads the task here.
			Intent intent = new Intent(this, TaskEdit.class);
			intent.putExtra("_id", taskId);
			startActivity(intent);
			return true;
		default:
			// Returning false leaves unknown items to other handlers.
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is prepared from a fresh load, so the complete item hides when the task is
		// missing or already completed.
		Task task = loadTask(taskId);
		MenuItem mi = menu.findItem(R.id.td_menucomplete);
		if (task == null || task.isCompleted())
			mi.setVisible(false);
		else
			mi.setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
}
