/*
 * Edits one task in a four-page form (main fields, note, categories, recurrence) held in a
 * ViewFlipper. A working Task object backs the form, and collectFormData refills it from the
 * widgets before each save, back-press comparison, pause and state save. onCreate loads the record
 * named by the "_id" intent extra through the tasks content provider, or starts a new task. On a
 * fresh instance, onResume reloads the category list and only then registers the listeners, so
 * widget changes made while filling the form do not trigger saving. Date and time dialogs report
 * back through pendingDateTarget, and the save menu item validates strictly before inserting or
 * updating through TasksProvider.
 */
package cz.briretia.simple.tasks;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.briretia.dialogs.PositiveDatePickerDialog;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.simple.categories.CategoryView;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskEdit extends ActionBarActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Columns are read by position in onResume: index 0 becomes the category id, 1 its name and 2
	 * the third Category constructor argument. The query orders rows by ctext.
	 */
	private static final String CATEGORY_PROJECTION[] = { "_id", "ctext", "colid" };

	EditText dailyIntervalEdit;
	EditText weeklyIntervalEdit;
	EditText weeklyCountEdit;
	EditText monthlyDayEdit;
	EditText monthlyIntervalEdit;
	EditText monthlyCountEdit;
	EditText monthlyNthCountEdit;
	EditText yearlyDayEdit;
	EditText yearlyCountEdit;
	EditText occurrencesEdit;

	RadioButton endNeverRadio;
	RadioButton endAfterRadio;
	RadioButton endOnRadio;

	RadioButton weeklyRadio1;
	RadioButton weeklyRadio2;

	RadioButton dailyRadio1;
	RadioButton dailyRadio2;
	RadioButton dailyRadio3;

	RadioButton monthlyRadio1;
	RadioButton monthlyRadio2;
	RadioButton monthlyRadio3;

	RadioButton yearlyRadio1;
	RadioButton yearlyRadio2;
	RadioButton yearlyRadio3;

	RadioButton dailyRecurRadio;
	RadioButton weeklyRecurRadio;
	RadioButton priorityLow;
	RadioButton monthlyRecurRadio;
	RadioButton yearlyRecurRadio;
	ViewFlipper pageFlipper;
	CheckBox reminderCheck;
	CheckBox recurCheck;
	Spinner monthlyDaySpinner;
	Spinner monthlyWeekdaySpinner;
	Spinner yearlyMonthSpinner;
	Spinner yearlyWeekSpinner;
	Spinner yearlyWeekdaySpinner;
	Spinner yearlyMonthSpinner2;
	Button statusButton;
	SeekBar progressBar;
	/**
	 * Working copy that the form reads from and writes into. collectFormData overwrites the text,
	 * priority, progress, reminder flag, categories and recurrence rule. Start, due and reminder
	 * dates are set by the date and time handlers, the checkbox and radio handlers, and state
	 * restore.
	 */
	Task task;
	/**
	 * Snapshot of a new task taken right after onCreate filled in its defaults. onBackPressed
	 * compares against it only when taskId is -1; existing tasks are compared with a fresh
	 * database load instead.
	 */
	Task originalTask;
	/**
	 * Id from the "_id" intent extra, or -1 for a new task. Saving chooses insert or update from
	 * this value alone.
	 */
	long taskId;
	ListView categoryListView;
	ArrayList<Category> categories;
	/**
	 * True only while onClick(DialogInterface, int) moves the progress bar to match a newly chosen
	 * status.
	 */
	boolean statusChanging;
	/**
	 * Labels from the taskstatuses array, indexed directly by task.status, so every status value
	 * must be a valid index into this array.
	 */
	String statusNames[];
	AlertDialog statusDialog;
	/**
	 * Most recently opened date dialog. onDateSet asks it whether the positive button was pressed.
	 * The clear buttons set it to null before calling onDateSet directly, so that check is skipped
	 * for them.
	 */
	PositiveDatePickerDialog dateDialog;
	/**
	 * Reset to false each time a date dialog opens or a date is cleared; while it is true,
	 * onDateSet returns without changing anything.
	 */
	boolean dateDialogCancelled;
	RadioButton priorityNormal;
	RadioButton priorityHigh;

	ImageButton startDateClearButton;
	ImageButton dueDateClearButton;
	ImageButton recurStartDateButton;
	ImageButton recurEndDateButton;
	ImageButton prevPageButton;
	ImageButton nextPageButton;
	ImageButton backButton;

	ImageButton mainTabButton;
	ImageButton noteTabButton;
	ImageButton categoriesTabButton;
	ImageButton recurTabButton;
	EditText recurStartDateEdit;

	EditText recurEndDateEdit;
	EditText noteEdit;
	EditText subjectEdit;
	Button startDateButton;
	Button dueDateButton;
	Button reminderDateButton;
	Button reminderTimeButton;
	TextView progressText;

	DateFormat dateFormat;
	DateFormat timeFormat;
	EditText dailyCountEdit;

	/**
	 * Widget that a pending date or time pick belongs to. onClick sets it before opening a dialog,
	 * and onDateSet compares it by identity to decide which task field receives the result.
	 */
	public TextView pendingDateTarget = null;

	// We need to filter multiple checkedchanged invocations on radio buttons in same group protected by this lock
	// during updating of recurrence group radio buttons (daily, weekly etc.), becouse they are all done in one
	// "step". If we do not do this, every radio button change would cause data saving - which may change content
	// of recurrence fields and cause some conflicts (like if we try to save daily recurrence without days which is
	// intermediate state before selection of another recurrence type - weekly)
	boolean recurRadioUpdating = false;

	/**
	 * Dims all four tab buttons to alpha 70 of 255 and brightens the given one to full. It also
	 * hides the soft keyboard and rebuilds the options menu, so onPrepareOptionsMenu can show the
	 * category manager item only on page 2.
	 */
	private void highlightTab(ImageButton button)
	{
		mainTabButton.setAlpha(70);
		noteTabButton.setAlpha(70);
		categoriesTabButton.setAlpha(70);
		recurTabButton.setAlpha(70);
		button.setAlpha(255);

		// Hiding the keyboard is best effort: any failure is logged and the tab switch still
		// completes.
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(noteTabButton.getWindowToken(), 0);
		} catch (Exception e)
		{
			Log.e("LocalSync", "could not hide keyboard", e);
		}

		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskeditmaster);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);

		// Load task form database if we are editing existing record one we create new one and set defaults
		task = new Task();
		// A missing extra yields -1, which marks a new task. If an id is given but no row loads,
		// loaded stays false and the form starts from a blank Task, while taskId keeps the
		// requested id.
		taskId = getIntent().getLongExtra("_id", -1);
		boolean loaded = false;
		if (taskId != -1)
		{
			Task loadedTask = loadTask(taskId);

			if (loadedTask != null)
			{
				loaded = true;
				task = loadedTask;
			}
		}

		pageFlipper = (ViewFlipper) findViewById(R.id.tem_flipper);
		pageFlipper.setInAnimation(this, android.R.anim.fade_in);
		pageFlipper.setOutAnimation(this, android.R.anim.fade_out);
		View page;

		// Pages are added at indexes 0 to 3, and the tab buttons, onRestoreInstanceState and
		// onPrepareOptionsMenu all address pages by these indexes. Widgets are looked up only
		// after all four pages are added, because findViewById searches the activity's view tree,
		// which includes the flipper's children.
		page = View.inflate(this, R.layout.taskedit, null);
		pageFlipper.addView(page, 0);

		page = View.inflate(this, R.layout.tasknote, null);
		pageFlipper.addView(page, 1);

		page = View.inflate(this, R.layout.taskcategs, null);
		pageFlipper.addView(page, 2);

		page = View.inflate(this, R.layout.taskrecurr, null);
		pageFlipper.addView(page, 3);

		// All kinds of cool widget cross refs

		priorityLow = (RadioButton) findViewById(R.id.te_rlow);
		priorityNormal = (RadioButton) findViewById(R.id.te_rnorm);
		priorityHigh = (RadioButton) findViewById(R.id.te_rhigh);

		startDateClearButton = (ImageButton) findViewById(R.id.te_bsd);
		recurStartDateButton = (ImageButton) findViewById(R.id.ter_bsd);
		recurEndDateButton = (ImageButton) findViewById(R.id.ter_bed);
		dueDateClearButton = (ImageButton) findViewById(R.id.te_bdd);
		prevPageButton = (ImageButton) findViewById(R.id.tem_prev);
		nextPageButton = (ImageButton) findViewById(R.id.tem_next);
		backButton = (ImageButton) findViewById(R.id.tem_back);
		mainTabButton = (ImageButton) findViewById(R.id.tem_main);
		noteTabButton = (ImageButton) findViewById(R.id.tem_note);
		categoriesTabButton = (ImageButton) findViewById(R.id.tem_categ);
		recurTabButton = (ImageButton) findViewById(R.id.tem_recur);

		// Page 0 is shown first, so its tab starts highlighted.
		highlightTab(mainTabButton);

		startDateButton = (Button) findViewById(R.id.te_butstartdate);
		dueDateButton = (Button) findViewById(R.id.te_butduedate);
		reminderDateButton = (Button) findViewById(R.id.te_bremdd);
		reminderTimeButton = (Button) findViewById(R.id.te_bremdt);
		progressText = (TextView) findViewById(R.id.te_prc);
		reminderCheck = (CheckBox) findViewById(R.id.te_chrem);
		recurStartDateEdit = (EditText) findViewById(R.id.ter_startdate);
		recurEndDateEdit = (EditText) findViewById(R.id.ter_enddate);
		noteEdit = (EditText) findViewById(R.id.te_note);
		subjectEdit = (EditText) findViewById(R.id.te_subj);

		// The reminder buttons start disabled; loadTaskFields or checking the reminder box enables
		// them.
		reminderDateButton.setEnabled(false);
		reminderTimeButton.setEnabled(false);
		categoryListView = (ListView) findViewById(R.id.ce_categs);

		recurCheck = (CheckBox) findViewById(R.id.ter_isrecur);

		endNeverRadio = (RadioButton) findViewById(R.id.ter_rendr1);
		endAfterRadio = (RadioButton) findViewById(R.id.ter_rendr2);
		endOnRadio = (RadioButton) findViewById(R.id.ter_rendr3);

		dailyRecurRadio = (RadioButton) findViewById(R.id.te_rday);
		weeklyRecurRadio = (RadioButton) findViewById(R.id.te_rweek);
		monthlyRecurRadio = (RadioButton) findViewById(R.id.te_rmonth);
		yearlyRecurRadio = (RadioButton) findViewById(R.id.te_ryear);
		weeklyRadio1 = (RadioButton) findViewById(R.id.te_rwr1);
		weeklyRadio2 = (RadioButton) findViewById(R.id.te_rwr2);
		dailyRadio1 = (RadioButton) findViewById(R.id.ter_rdr1);
		dailyRadio2 = (RadioButton) findViewById(R.id.ter_rdr2);
		dailyRadio3 = (RadioButton) findViewById(R.id.ter_rdr3);

		monthlyRadio1 = (RadioButton) findViewById(R.id.te_rmr1);
		monthlyRadio2 = (RadioButton) findViewById(R.id.te_rmr2);
		monthlyRadio3 = (RadioButton) findViewById(R.id.te_rmr3);

		yearlyRadio1 = (RadioButton) findViewById(R.id.ter_ryr1);
		yearlyRadio2 = (RadioButton) findViewById(R.id.ter_ryr2);
		yearlyRadio3 = (RadioButton) findViewById(R.id.ter_ryr3);

		dailyCountEdit = (EditText) findViewById(R.id.ter_rdt1);
		dailyIntervalEdit = (EditText) findViewById(R.id.ter_rdt2);
		weeklyIntervalEdit = (EditText) findViewById(R.id.ter_rwt1);
		weeklyCountEdit = (EditText) findViewById(R.id.ter_rwt2);
		monthlyDayEdit = (EditText) findViewById(R.id.ter_rmt1);
		monthlyIntervalEdit = (EditText) findViewById(R.id.ter_rmt2);
		monthlyCountEdit = (EditText) findViewById(R.id.ter_rmt3);
		monthlyNthCountEdit = (EditText) findViewById(R.id.ter_rmt4);
		yearlyDayEdit = (EditText) findViewById(R.id.ter_ryt1);
		yearlyCountEdit = (EditText) findViewById(R.id.ter_ryt2);
		occurrencesEdit = (EditText) findViewById(R.id.ter_nrecur);

		monthlyDaySpinner = (Spinner) findViewById(R.id.ter_rms1);
		monthlyWeekdaySpinner = (Spinner) findViewById(R.id.ter_rms2);
		yearlyMonthSpinner = (Spinner) findViewById(R.id.ter_rys1);
		yearlyWeekSpinner = (Spinner) findViewById(R.id.ter_rys2);
		yearlyWeekdaySpinner = (Spinner) findViewById(R.id.ter_rys3);
		yearlyMonthSpinner2 = (Spinner) findViewById(R.id.ter_rys4);

		statusButton = (Button) findViewById(R.id.te_sstat);
		progressBar = (SeekBar) findViewById(R.id.te_seekprc);

		statusNames = getResources().getStringArray(R.array.taskstatuses);

		// Recurrence area is initially hidden, restoring the task fields shows it again
		findViewById(R.id.ter_scroll).setVisibility(View.GONE);

		// Set status button label

		if (loaded)
		{
			// When the bundle carries "categories", onRestoreInstanceState refills every field
			// from saved state after onCreate. Loading the database values here would only be
			// overwritten, so it is skipped.
			if ((savedInstanceState == null) || (!savedInstanceState.containsKey("categories")))
				loadTaskFields();
		}
		else
		{
			// A new task only needs its status label and the recurrence visibility set; its other
			// widgets keep their layout defaults.
			setStatus(task.status);
		}

		// Initialize original task state. Originak state is used to test if anythig has changed
		// if it has, pressing back will cause warning dialog instead of immediate finishing

		if (!loaded) // Only if this is new not-yet saved task
		{
			// Collects the layout defaults into the new task without strict checks, so
			// originalTask matches what an untouched form would collect later. categories is still
			// null here, so the category strings come out empty. A TasksException from the
			// recurrence checks is ignored.
			try
			{
				collectFormData(false);
			} catch (TasksException e)
			{
			}
			originalTask = task.copy();
		}

		// The tab buttons start at zero scale. The animator below produces values from 0 to 1 over
		// 500 ms after a 200 ms delay and passes them to TaskEditAnimationListener.
		mainTabButton.setScaleX(0);
		noteTabButton.setScaleX(0);
		categoriesTabButton.setScaleX(0);
		recurTabButton.setScaleX(0);
		mainTabButton.setScaleY(0);
		noteTabButton.setScaleY(0);
		categoriesTabButton.setScaleY(0);
		recurTabButton.setScaleY(0);

		ValueAnimator va = ValueAnimator.ofFloat(0, 1f);
		va.setDuration(500);
		va.setStartDelay(200);
		va.start();
		va.addUpdateListener(new TaskEditAnimationListener(this));

		// Clear buttons are enabled only for dates that are already set.
		updateDateButtons();
		reminderDateButton.setText(task.reminderTime == null ? getText(R.string.none) : dateFormat.format(task.reminderTime));
	}

	/**
	 * Sets task status into both database record buffer and GUI, modyfying GUI settings based on new value
	 * 
	 * @param newStatus
	 *            Status to set
	 */
	final void setStatus(int newStatus)
	{
		task.status = newStatus;
		statusButton.setText(statusNames[task.status]);
		// Status 2 hides the recurrence area and locks the recurrence checkbox even when
		// task.recurring is true. Any other status shows the area only for recurring tasks.
		findViewById(R.id.ter_scroll).setVisibility((task.status != 2) && task.recurring ? View.VISIBLE : View.GONE);
		recurCheck.setEnabled(task.status != 2);
	}

	// Loads all fields in main and recurrence tabs, including creating GUI for recurrence part. Useful when editing
	// existing task
	private void loadTaskFields()
	{
		startDateButton.setText((task.startDate == null) ? getText(R.string.none) : dateFormat.format(task.startDate));
		dueDateButton.setText((task.dueDate == null) ? getText(R.string.none) : dateFormat.format(task.dueDate));
		priorityLow.setChecked(false);
		priorityNormal.setChecked(false);
		priorityHigh.setChecked(false);
		// Importance 0, 1 and 2 map to low, normal and high. Any other value leaves all three
		// unchecked, and collectFormData would then read the priority back as 2.
		if (task.importance == 0)
			priorityLow.setChecked(true);
		if (task.importance == 1)
			priorityNormal.setChecked(true);
		if (task.importance == 2)
			priorityHigh.setChecked(true);
		progressBar.setProgress(task.percentComplete);
		// Formats the percentage with a trailing percent sign, for example 40 becomes "40%".
		progressText.setText(String.format("%1d%%", task.percentComplete));
		reminderCheck.setChecked(task.reminderSet);
		reminderDateButton.setEnabled(task.reminderSet);
		reminderTimeButton.setEnabled(task.reminderSet);
		reminderDateButton.setText(task.reminderTime == null ? getText(R.string.none) : dateFormat.format(task.reminderTime));
		reminderTimeButton.setText(task.reminderTime == null ? "" : timeFormat.format(task.reminderTime));
		noteEdit.setText(task.body);
		subjectEdit.setText(task.subject);
		// Visibility shuld be same as checkbox status
		findViewById(R.id.ter_scroll).setVisibility(task.recurring ? View.VISIBLE : View.GONE);

		if (task.recurring)
		{
			recurCheck.setChecked(true);

			// Type 0, or type 1 with no interval, is shown as daily. collectFormData stores the
			// daily working-days option as type 1 with mask 62 and no interval, so this test is
			// how that option is recognised again.
			if (task.recurType == 0 || (task.recurType == 1 && task.recurInterval == 0))
			{
				dailyRecurRadio.setChecked(true);
				findViewById(R.id.ter_ld).setVisibility(View.VISIBLE);
			}
			else if (task.recurType == 1)
			{
				findViewById(R.id.ter_lw).setVisibility(View.VISIBLE);
				weeklyRecurRadio.setChecked(true);
			}
			else if (task.recurType == 2 || task.recurType == 3)
			{
				monthlyRecurRadio.setChecked(true);
				findViewById(R.id.ter_lm).setVisibility(View.VISIBLE);
			}
			else if (task.recurType == 5 || task.recurType == 6)
			{
				yearlyRecurRadio.setChecked(true);
				findViewById(R.id.ter_ly).setVisibility(View.VISIBLE);
			}

			// Fill data depending on recurrence type (different recurrence types has different data)
			// Daily

			if (dailyRecurRadio.isChecked())
			{
				// The daily options are told apart by interval and regenerate flag. An interval
				// with regenerate is the after-completion option (radio 3), an interval without it
				// is every N days (radio 1), and no interval means working days (radio 2).
				if ((task.recurInterval > 0) && task.recurRegenerate)
				{
					dailyRadio3.setChecked(true);
					dailyIntervalEdit.setText(String.valueOf(task.recurInterval));
				}
				else if ((task.recurInterval > 0) && (!task.recurRegenerate))
				{
					dailyRadio1.setChecked(true);
					dailyCountEdit.setText(String.valueOf(task.recurInterval));
				}
				else
				{
					dailyRadio2.setChecked(true);
				}
			}

			// Weekly

			if (weeklyRecurRadio.isChecked())
			{
				// The weekly after-completion option stores no weekday mask, so the boxes show the
				// weekday of recurStartDate instead, which must be set. Date.getDay returns 0 for
				// Sunday, so box 6 is Sunday and boxes 0 to 5 are Monday to Saturday.
				if (task.recurRegenerate)
				{
					weeklyRadio2.setChecked(true);
					weeklyCountEdit.setText(String.valueOf(task.recurInterval));
					((CheckBox) findViewById(R.id.ter_rwd0)).setChecked(task.recurStartDate.getDay() == 1);
					((CheckBox) findViewById(R.id.ter_rwd1)).setChecked(task.recurStartDate.getDay() == 2);
					((CheckBox) findViewById(R.id.ter_rwd2)).setChecked(task.recurStartDate.getDay() == 3);
					((CheckBox) findViewById(R.id.ter_rwd3)).setChecked(task.recurStartDate.getDay() == 4);
					((CheckBox) findViewById(R.id.ter_rwd4)).setChecked(task.recurStartDate.getDay() == 5);
					((CheckBox) findViewById(R.id.ter_rwd5)).setChecked(task.recurStartDate.getDay() == 6);
					((CheckBox) findViewById(R.id.ter_rwd6)).setChecked(task.recurStartDate.getDay() == 0);
				}
				else
				{
					weeklyRadio1.setChecked(true);
					// Mask bits follow the same box order as collectFormData builds them: 2 for
					// box 0 (Monday) up to 0x40 for box 5 (Saturday), and 1 for box 6 (Sunday).
					// For example, mask 62 checks boxes 0 to 4.
					weeklyIntervalEdit.setText(String.valueOf(task.recurInterval));
					((CheckBox) findViewById(R.id.ter_rwd0)).setChecked((task.recurWeekMask & 2) != 0);
					((CheckBox) findViewById(R.id.ter_rwd1)).setChecked((task.recurWeekMask & 4) != 0);
					((CheckBox) findViewById(R.id.ter_rwd2)).setChecked((task.recurWeekMask & 8) != 0);
					((CheckBox) findViewById(R.id.ter_rwd3)).setChecked((task.recurWeekMask & 0x10) != 0);
					((CheckBox) findViewById(R.id.ter_rwd4)).setChecked((task.recurWeekMask & 0x20) != 0);
					((CheckBox) findViewById(R.id.ter_rwd5)).setChecked((task.recurWeekMask & 0x40) != 0);
					((CheckBox) findViewById(R.id.ter_rwd6)).setChecked((task.recurWeekMask & 1) != 0);
				}
			}

			// Monthly

			if (monthlyRecurRadio.isChecked())
			{
				// The calendar of the recurrence start supplies the values shown for the monthly
				// options that are not in use.
				GregorianCalendar startCalendar = DateUtils.toMinuteCalendar(task.recurStartDate);

				// Day or week

				if (task.recurDayOfMonth == 0)
				{

					// Week

					monthlyRadio2.setChecked(true);
					// recurInstance is 1-based while spinner positions are 0-based, so instance 2
					// selects position 1.
					monthlyDaySpinner.setSelection(task.recurInstance - 1);
					monthlyCountEdit.setText(String.valueOf(task.recurInterval));

					// Given the box bit order, spinner positions 0, 1 and 2 stand for masks 127
					// (all seven days), 62 (Monday to Friday) and 65 (Sunday and Saturday). A
					// single-day mask maps to its Task.firstSetDayIndex plus 3.
					if (task.recurWeekMask == 127)
					{
						monthlyWeekdaySpinner.setSelection(0);
					}
					else if (task.recurWeekMask == 62)
					{
						monthlyWeekdaySpinner.setSelection(1);
					}
					else if (task.recurWeekMask == 65)
					{
						monthlyWeekdaySpinner.setSelection(2);
					}
					else
					{
						monthlyWeekdaySpinner.setSelection(Task.firstSetDayIndex(task.recurWeekMask) + 3);
					}

					monthlyDayEdit.setText(String.valueOf(startCalendar.get(Calendar.DAY_OF_MONTH)));
				}
				else
				{

					// n-th day, like 6th day, 12th day etc.

					if (task.recurRegenerate)
					{
						monthlyRadio3.setChecked(true);
						monthlyNthCountEdit.setText(String.valueOf(task.recurInterval));
						monthlyDayEdit.setText(String.valueOf(startCalendar.get(Calendar.DAY_OF_MONTH)));
					}
					else
					{
						monthlyRadio1.setChecked(true);
						monthlyDayEdit.setText(String.valueOf(task.recurDayOfMonth));
						monthlyIntervalEdit.setText(String.valueOf(task.recurInterval));
					}

					// Calendar.WEEK_OF_MONTH is 1-based, and DAY_OF_WEEK runs from 1 for Sunday to
					// 7 for Saturday. Adding 2 therefore puts Sunday at position 3, the first
					// position after the three grouped entries.
					monthlyDaySpinner.setSelection(startCalendar.get(Calendar.WEEK_OF_MONTH) - 1);
					monthlyWeekdaySpinner.setSelection(startCalendar.get(Calendar.DAY_OF_WEEK) + 2);
				}
			}

			// If it's yearly recurrence...

			if (yearlyRecurRadio.isChecked())
			{
				GregorianCalendar startCalendar = DateUtils.toMinuteCalendar(task.recurStartDate);

				// A zero week mask means a fixed yearly date (type 5); a nonzero mask means an
				// nth-weekday rule (type 6).
				if (task.recurWeekMask == 0)
				{
					if (task.recurRegenerate)
					{

						// ...based on regenerating after X years

						yearlyRadio3.setChecked(true);
						yearlyCountEdit.setText(String.valueOf(task.recurInterval));
						yearlyDayEdit.setText(String.valueOf(startCalendar.get(Calendar.DAY_OF_MONTH)));
						yearlyMonthSpinner.setSelection(startCalendar.get(Calendar.MONTH));
					}
					else
					{

						// ...based on day of month and month

						yearlyRadio1.setChecked(true);
						yearlyDayEdit.setText(String.valueOf(task.recurDayOfMonth));
						// recurMonthOfYear is 1-based while spinner positions are 0-based, so
						// month 3 selects position 2.
						yearlyMonthSpinner.setSelection(task.recurMonthOfYear - 1);
					}

					// In either case, if we want to let user choose days, month, weekdays etc., we also
					// need to set those components

					yearlyWeekSpinner.setSelection(startCalendar.get(Calendar.WEEK_OF_MONTH) - 1);
					yearlyWeekdaySpinner.setSelection(startCalendar.get(Calendar.DAY_OF_WEEK) + 2);
					yearlyMonthSpinner2.setSelection(startCalendar.get(Calendar.MONTH));
				}
				else
				{

					// ...based on nth day in year

					yearlyRadio2.setChecked(true);
					yearlyWeekSpinner.setSelection(task.recurInstance - 1);

					if (task.recurWeekMask == 127)
						yearlyWeekdaySpinner.setSelection(0);
					else if (task.recurWeekMask == 62)
						yearlyWeekdaySpinner.setSelection(1);
					else if (task.recurWeekMask == 65)
						yearlyWeekdaySpinner.setSelection(2);
					else
						yearlyWeekdaySpinner.setSelection(Task.firstSetDayIndex(task.recurWeekMask) + 3);

					yearlyMonthSpinner2.setSelection(task.recurMonthOfYear - 1);
					yearlyDayEdit.setText(String.valueOf(startCalendar.get(Calendar.DAY_OF_MONTH)));
					yearlyMonthSpinner.setSelection(startCalendar.get(Calendar.MONTH));
				}
			}

			// Fill end condition data

			if (task.recurEndDate == null)
			{
				// With no end date, zero occurrences means the recurrence never ends. The count is
				// then preset to 10, and that value is written into the occurrences field below as
				// the count shown if the user switches to end-after.
				if (task.recurOccurrences == 0)
				{
					endNeverRadio.setChecked(true);
					task.recurOccurrences = 10;
				}
				else
					endAfterRadio.setChecked(true);
			}
			else
			{
				endOnRadio.setChecked(true);
			}

			// Regenerate end date

			task.updateRecurrence(endOnRadio.isChecked());

			if (task.recurEndDate != null)
				recurEndDateEdit.setText(dateFormat.format(task.recurEndDate));

			occurrencesEdit.setText(String.valueOf(task.recurOccurrences));

			recurStartDateEdit.setText(dateFormat.format(task.recurStartDate));
		}

		// Set status button label

		setStatus(task.status);
		updateDateButtons();
	}

	/**
	 * Loads task specified by id from tasks database and returns Task object or null when task not found
	 * 
	 * @param id
	 *            id of the task to load
	 * @return null if task is not found, otherwise initialized Task object
	 */
	private Task loadTask(long id)
	{
		// A local Task is filled here, so a failed load leaves the activity's working task
		// untouched.
		Task task = new Task();
		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, id);
		Cursor cursor = null;

		try
		{
			cursor = getContentResolver().query(uri, Task.projection, null, null, null);

			if (cursor.getCount() == 0)
			{
				return null;
			}

			// The cursor is closed in the finally block on every path, including both null
			// returns.
			if (task.loadFromCursor(cursor, true) == false)
			{
				return null;
			}
		} finally
		{
			if (cursor != null)
				cursor.close();
		}

		return task;
	}

	/**
	 * Rebuilds task.categoryIds from task.categories by looking up each name in the freshly loaded
	 * list. Ids are joined with "; " in the same order as the names, and a name with no matching
	 * category gets -1. For example, "Home;Gone" with only Home (id 4) known gives "4; -1".
	 */
	private void updateCategoryIds()
	{
		String cats[] = DateUtils.splitNonEmpty(task.categories, ";");

		StringBuilder formeddIds = new StringBuilder();
		boolean first = true;

		for (String s : cats)
		{
			long id = -1;

			for (Category cat : categories)
			{
				if (cat.name.equals(s))
				{
					id = cat.id;
					break;
				}
			}

			if (first)
				first = false;
			else
				formeddIds.append("; ");

			formeddIds.append(Long.toString(id));
		}

		task.categoryIds = formeddIds.toString();
	}

	private void setRecurControlsEnabled(boolean enabled)
	{
		// Recurrence regenerated after completion can not end on a specific date,
		// so the end date option is disabled and never-ending recurrence is selected instead

		endOnRadio.setEnabled(enabled);
		recurEndDateButton.setEnabled(enabled);
		recurEndDateEdit.setEnabled(enabled);

		// Forcing end-never fires onCheckedChanged for that radio while listeners are attached,
		// which saves the form again.
		if (endOnRadio.isChecked() && (!enabled))
			endNeverRadio.setChecked(true);
	}

	// Saves data entered into dialog to internal task and updates recurrence end
	// fields. Does nothing while recurRadioUpdating is set. Errors are ignored,
	// because data may be incomplete while the user is editing
	private void saveQuietly()
	{
		try
		{
			if (recurRadioUpdating)
				return;

			collectFormData(false);
			// Runs after collectFormData so the rule just read from the widgets is used. The
			// recalculated end date and count are then written back, so both end fields agree with
			// the task.
			task.updateRecurrence(endOnRadio.isChecked());

			if (task.recurEndDate != null)
				recurEndDateEdit.setText(dateFormat.format(task.recurEndDate));
			occurrencesEdit.setText(String.valueOf(task.recurOccurrences));
		} catch (Exception e)
		{
			// Ignore exceptions, we just don't want to save and update when data is incomplete (like user still pressing +, saving
			// would cause invalid numeric format exception)
		}
	}

	/**
	 * Mutual exclusion done by hand: every button in the array except the one just checked is
	 * cleared. Each cleared button fires onCheckedChanged with checked false, and every group
	 * below ignores that case.
	 */
	private static void uncheckOthers(CompoundButton button, RadioButton rb[])
	{
		for (RadioButton other : rb)
		{
			if (other != button)
				other.setChecked(false);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// A button belongs to at most one of the groups below, so at most one block does work per
		// call.
		if ((button == priorityLow) || (button == priorityNormal) || (button == priorityHigh))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { priorityLow, priorityNormal, priorityHigh });
			}
		}

		if ((button == endNeverRadio) || (button == endAfterRadio) || (button == endOnRadio))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { endNeverRadio, endAfterRadio, endOnRadio });
				saveQuietly();
			}

		}

		if ((button == weeklyRadio1) || (button == weeklyRadio2))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { weeklyRadio1, weeklyRadio2 });
				// Within each repeat type, the after-completion option disables the end-on-date
				// controls; the other options enable them again.
				setRecurControlsEnabled(!weeklyRadio2.isChecked());
				saveQuietly();
			}
		}

		if ((button == dailyRadio1) || (button == dailyRadio2) || (button == dailyRadio3))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { dailyRadio1, dailyRadio2, dailyRadio3 });
				setRecurControlsEnabled(!dailyRadio3.isChecked());
				saveQuietly();
			}
		}

		if ((button == monthlyRadio1) || (button == monthlyRadio2) || (button == monthlyRadio3))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { monthlyRadio1, monthlyRadio2, monthlyRadio3 });
				setRecurControlsEnabled(!monthlyRadio3.isChecked());
				saveQuietly();
			}
		}

		if ((button == yearlyRadio1) || (button == yearlyRadio2) || (button == yearlyRadio3))
		{
			if (checked)
			{
				uncheckOthers(button, new RadioButton[] { yearlyRadio1, yearlyRadio2, yearlyRadio3 });
				setRecurControlsEnabled(!yearlyRadio3.isChecked());
				saveQuietly();
			}
		}

		if ((button == dailyRecurRadio) || (button == weeklyRecurRadio) || (button == monthlyRecurRadio) || (button == yearlyRecurRadio))
		{
			if (checked)
			{
				// Picking a repeat type shows only its panel, fills a default start date if
				// needed, and presets that type's fields from the start date before a single save
				// at the end.
				uncheckOthers(button, new RadioButton[] { dailyRecurRadio, weeklyRecurRadio, monthlyRecurRadio, yearlyRecurRadio });

				// Focus the first field of the chosen recurrence type
				if (button == dailyRecurRadio)
					dailyCountEdit.requestFocus();
				if (button == weeklyRecurRadio)
					weeklyIntervalEdit.requestFocus();
				if (button == monthlyRecurRadio)
					monthlyDayEdit.requestFocus();
				if (button == yearlyRecurRadio)
					yearlyDayEdit.requestFocus();

				// While this flag is set, the setChecked calls below re-enter this method through
				// the sub-option radios and saveQuietly returns at once. The one real save runs at
				// the end, once all widgets agree.
				recurRadioUpdating = true;

				findViewById(R.id.ter_ld).setVisibility(View.GONE);
				findViewById(R.id.ter_lm).setVisibility(View.GONE);
				findViewById(R.id.ter_lw).setVisibility(View.GONE);
				findViewById(R.id.ter_ly).setVisibility(View.GONE);

				if (dailyRecurRadio.isChecked())
				{
					findViewById(R.id.ter_ld).setVisibility(View.VISIBLE);
				}

				if (weeklyRecurRadio.isChecked())
				{
					findViewById(R.id.ter_lw).setVisibility(View.VISIBLE);
				}

				if (monthlyRecurRadio.isChecked())
				{
					findViewById(R.id.ter_lm).setVisibility(View.VISIBLE);
				}

				if (yearlyRecurRadio.isChecked())
				{
					findViewById(R.id.ter_ly).setVisibility(View.VISIBLE);
				}

				// The recurrence start defaults to the start date, else the due date, else the
				// start of today, and an empty due date is then filled from it. For example, with
				// only a due date of the 10th, the recurrence start becomes the 10th.
				Date sd = task.startDate;

				if (task.recurStartDate == null)
				{
					if (task.startDate != null)
						sd = task.startDate;
					else if (task.dueDate != null)
						sd = task.dueDate;
					else
						sd = DateUtils.startOfToday();

					task.recurStartDate = sd;
					recurStartDateEdit.setText(dateFormat.format(task.recurStartDate));

					if (task.dueDate == null)
						task.dueDate = task.recurStartDate;

					dueDateButton.setText(dateFormat.format(task.dueDate));
				}
				else
				{
					sd = task.recurStartDate;
				}

				// Weekly preset: the every-N-weeks option with only the start date's weekday box
				// checked.
				if (weeklyRecurRadio.isChecked())
				{
					weeklyRadio1.setChecked(true);
					((CheckBox) findViewById(R.id.ter_rwd0)).setChecked(sd.getDay() == 1);
					((CheckBox) findViewById(R.id.ter_rwd1)).setChecked(sd.getDay() == 2);
					((CheckBox) findViewById(R.id.ter_rwd2)).setChecked(sd.getDay() == 3);
					((CheckBox) findViewById(R.id.ter_rwd3)).setChecked(sd.getDay() == 4);
					((CheckBox) findViewById(R.id.ter_rwd4)).setChecked(sd.getDay() == 5);
					((CheckBox) findViewById(R.id.ter_rwd5)).setChecked(sd.getDay() == 6);
					((CheckBox) findViewById(R.id.ter_rwd6)).setChecked(sd.getDay() == 0);
				}

				// Monthly preset: the day of month comes from the start date and the interval is
				// 1. Week of month is capped at position 4, so a date in week 6 selects position
				// 4.
				if (monthlyRecurRadio.isChecked())
				{
					GregorianCalendar cal = DateUtils.toMinuteCalendar(sd);
					monthlyRadio1.setChecked(true);
					((EditText) findViewById(R.id.ter_rmt1)).setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
					((EditText) findViewById(R.id.ter_rmt2)).setText("1");
					((Spinner) findViewById(R.id.ter_rms1)).setSelection(Math.min(cal.get(Calendar.WEEK_OF_MONTH) - 1, 4));
					((Spinner) findViewById(R.id.ter_rms2)).setSelection(cal.get(Calendar.DAY_OF_WEEK) + 2);
				}

				// Yearly preset: both the fixed-date and the nth-weekday fields are filled from
				// the start date, with an interval of 1.
				if (yearlyRecurRadio.isChecked())
				{
					GregorianCalendar cal = DateUtils.toMinuteCalendar(sd);
					monthlyRadio1.setChecked(true);
					((EditText) findViewById(R.id.ter_ryt1)).setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
					((Spinner) findViewById(R.id.ter_rys1)).setSelection(cal.get(Calendar.MONTH));
					((Spinner) findViewById(R.id.ter_rys2)).setSelection(Math.min(cal.get(Calendar.WEEK_OF_MONTH) - 1, 4));
					((Spinner) findViewById(R.id.ter_rys3)).setSelection(cal.get(Calendar.DAY_OF_WEEK) + 2);
					((Spinner) findViewById(R.id.ter_rys4)).setSelection(cal.get(Calendar.MONTH));
					((EditText) findViewById(R.id.ter_ryt2)).setText("1");
				}

				// If daily recurrence is changed, select first option
				if (dailyRecurRadio.isChecked())
					dailyRadio1.setChecked(true);

				// Selecting these options while the flag is set lets their handlers adjust the end
				// controls without saving.
				if (yearlyRecurRadio.isChecked())
					yearlyRadio1.setChecked(true);

				recurRadioUpdating = false;
				// The flag is cleared before this call so the save actually runs.
				saveQuietly();
			}
		}

		if (button == reminderCheck)
		{
			if (checked)
			{
				reminderDateButton.setEnabled(true);
				reminderTimeButton.setEnabled(true);

				Date reminderBase = task.reminderTime;

				// If newly created, set reminder time to some adequate interval before
				// start/due date

				if (task.reminderTime == null)
				{
					// The default reminder is 08:00 on the due date, else the start date, else
					// today. For example, a due date of the 15th gives 08:00 on the 15th.
					GregorianCalendar reminder = new GregorianCalendar();
					GregorianCalendar now = new GregorianCalendar();

					if (task.dueDate != null)
						reminder.setTime(task.dueDate);
					else if (task.startDate != null)
						reminder.setTime(task.startDate);

					reminder.set(GregorianCalendar.HOUR_OF_DAY, 8);
					reminder.set(GregorianCalendar.MINUTE, 0);
					reminder.set(GregorianCalendar.SECOND, 0);
					reminder.set(GregorianCalendar.MILLISECOND, 0);

					// If that moment has already passed, a reminder on today becomes one hour from
					// now (checked at 10:30, it becomes 11:30). On an earlier day it becomes 08:00
					// tomorrow.
					if (reminder.before(now))
					{
						boolean today = (reminder.get(Calendar.YEAR) == now.get(Calendar.YEAR))
								&& (reminder.get(Calendar.MONTH) == now.get(Calendar.MONTH))
								&& (reminder.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH));

						// Even if reminder date falls on today, it is already before current time. So make a reminder date 1 hour forward from
						// now, becouse we don't want to put today into the past

						if (today)
						{
							reminder = new GregorianCalendar();
							reminder.add(GregorianCalendar.HOUR, 1);
						}
						else
						{
							reminder = new GregorianCalendar();
							reminder.set(GregorianCalendar.HOUR_OF_DAY, 8);
							reminder.set(GregorianCalendar.MINUTE, 0);
							reminder.set(GregorianCalendar.SECOND, 0);
							reminder.set(GregorianCalendar.MILLISECOND, 0);
							reminder.add(GregorianCalendar.DAY_OF_MONTH, 1);
						}
					}

					reminderBase = reminder.getTime();
				}

				// An existing reminder time is kept as it is; only a missing one is computed.
				task.reminderTime = reminderBase;
				reminderDateButton.setText(dateFormat.format(reminderBase));
				reminderTimeButton.setText(timeFormat.format(reminderBase));
			}
			else
			{
				reminderDateButton.setEnabled(false);
				reminderTimeButton.setEnabled(false);
			}
		}

		if (button == recurCheck)
		{
			findViewById(R.id.ter_scroll).setVisibility(checked ? View.VISIBLE : View.GONE);

			if (checked)
			{
				// Unchecking and then checking weekly guarantees a checked event even if weekly
				// was already checked, so the weekly presets and a save always run when recurrence
				// is turned on.
				endNeverRadio.setChecked(true);
				weeklyRecurRadio.setChecked(false);
				weeklyRecurRadio.setChecked(true);
			}
			else
			{
				// Turning recurrence off resets the rule and both recurrence dates, so turning it
				// on again derives the recurrence start from the start or due date.
				task.resetRecurrence();
				task.recurStartDate = null;
				task.recurEndDate = null;
			}
		}
	}

	private void showDatePicker(Date date)
	{
		// The date must be non-null; callers substitute the current date for missing start, due
		// and reminder dates. Date.getYear counts from 1900 and getMonth is 0-based, which matches
		// the dialog's month. Each call replaces dateDialog, so onDateSet checks only the latest
		// dialog.
		dateDialogCancelled = false;
		dateDialog = new PositiveDatePickerDialog(this, this, date.getYear() + 1900, date.getMonth(), date.getDate());
		dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new TaskEditDismissListener(this));
		dateDialog.show();
	}

	@Override
	public void onClick(View v)
	{
		// A picker opened for a missing date starts at the current date.
		if ((v == startDateButton) || (v == dueDateButton))
		{
			pendingDateTarget = (v == dueDateButton) ? dueDateButton : startDateButton;
			Date date = (v == dueDateButton) ? task.dueDate : task.startDate;

			if (date == null)
				date = new Date();

			showDatePicker(date);
		}

		if ((v == dueDateClearButton) || (v == startDateClearButton))
		{
			// Clearing reuses onDateSet with year -1. dateDialog is set to null so the
			// confirmation check is skipped, and the -1 year makes onDateSet store null and show
			// the "none" label.
			pendingDateTarget = (v == dueDateClearButton) ? dueDateButton : startDateButton;
			dateDialogCancelled = false;
			dateDialog = null;
			onDateSet(null, -1, -1, -1);
		}

		if (v == recurStartDateButton)
		{
			pendingDateTarget = recurStartDateEdit;
			showDatePicker(task.recurStartDate);
		}

		if (v == recurEndDateButton)
		{
			pendingDateTarget = recurEndDateEdit;
			// The end picker starts at the recurrence start when no end date is set.
			showDatePicker(task.recurEndDate == null ? task.recurStartDate : task.recurEndDate);
		}

		if (v == nextPageButton)
		{
			pageFlipper.showNext();
		}

		if (v == prevPageButton)
		{
			pageFlipper.showPrevious();
		}

		if (v == mainTabButton)
		{
			pageFlipper.setDisplayedChild(0);
			highlightTab(mainTabButton);
		}

		if (v == noteTabButton)
		{
			pageFlipper.setDisplayedChild(1);
			highlightTab(noteTabButton);
		}

		if (v == categoriesTabButton)
		{
			pageFlipper.setDisplayedChild(2);
			highlightTab(categoriesTabButton);
		}

		if (v == recurTabButton)
		{
			pageFlipper.setDisplayedChild(3);
			highlightTab(recurTabButton);
		}

		if (v == backButton)
		{
			// Finishes without the unsaved-changes check that onBackPressed performs.
			finish();
		}

		if (v == reminderDateButton)
		{
			pendingDateTarget = reminderDateButton;
			Date date = (task.reminderTime == null) ? new Date() : task.reminderTime;
			showDatePicker(date);
		}

		if (v == reminderTimeButton)
		{
			pendingDateTarget = reminderTimeButton;
			Date time = (task.reminderTime == null) ? new Date() : task.reminderTime;
			// The time picker follows the system 12/24-hour setting; its result arrives in
			// onTimeSet.
			TimePickerDialog pickdial = new TimePickerDialog(this, this, time.getHours(), time.getMinutes(),
					android.text.format.DateFormat.is24HourFormat(this));
			pickdial.show();
		}

		if (v == statusButton)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			// The current status is preselected, and the chosen index comes back through
			// onClick(DialogInterface, int).
			ab.setSingleChoiceItems(statusNames, task.status, this);
			statusDialog = ab.create();
			statusDialog.setCanceledOnTouchOutside(true);
			statusDialog.show();
		}
	}

	private Toast showToast(String message)
	{
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	// Date clearing buttons are only enabled when the respective date is set

	private void updateDateButtons()
	{
		if (task.startDate == null)
			startDateClearButton.setEnabled(false);
		else
			startDateClearButton.setEnabled(true);

		if (task.dueDate == null)
			dueDateClearButton.setEnabled(false);
		else
			dueDateClearButton.setEnabled(true);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		// Ignore the call when the dialog was cancelled or not confirmed
		if ((dateDialogCancelled) || (dateDialog != null && !dateDialog.wasPositiveClicked()))
			return;

		// The calendar is built even for the clear call with -1 values, but it is read only when
		// year is not -1.
		GregorianCalendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
		Date date = null;

		if (pendingDateTarget != null)
		{
			if (year != -1)
			{
				date = cal.getTime();
				pendingDateTarget.setText(dateFormat.format(cal.getTime()));
			}
			else
			{
				pendingDateTarget.setText(getText(R.string.none));
				date = null;
			}
		}

		// The target is matched by identity to pick the task field; the reminder button is handled
		// further down because it merges with the existing time.
		if (pendingDateTarget == startDateButton)
		{
			task.startDate = date;
		}

		if (pendingDateTarget == dueDateButton)
		{
			task.dueDate = date;
		}

		if (pendingDateTarget == recurStartDateEdit)
		{
			task.recurStartDate = date;
		}

		if (pendingDateTarget == recurEndDateEdit)
		{
			task.recurEndDate = date;
		}

		// If we modifed start date so we got start date but no due date, assign it also as due date
		if ((task.startDate != null) && (task.dueDate == null) && (pendingDateTarget == startDateButton))
		{
			task.dueDate = task.startDate;
			dueDateButton.setText(dateFormat.format(task.dueDate));
		}
		// Otherwise - if we had start&due date and cleared due date, it should also clearup startDate
		else if ((task.startDate != null) && (task.dueDate == null) && (pendingDateTarget == dueDateButton))
		{
			task.startDate = null;
			startDateButton.setText(getText(R.string.none));
			startDateButton.setText(getText(R.string.none));
		}

		// If recurrence end is before recurrence start, make them equal

		if ((pendingDateTarget == recurEndDateEdit) && task.recurEndDate.before(task.recurStartDate))
		{
			task.recurEndDate = task.recurStartDate;
			pendingDateTarget.setText(dateFormat.format(task.recurEndDate));
		}

		if ((pendingDateTarget == recurStartDateEdit) && (task.recurEndDate != null) && task.recurEndDate.before(task.recurStartDate))
		{
			task.recurStartDate = task.recurEndDate;
			pendingDateTarget.setText(dateFormat.format(task.recurStartDate));
		}

		// If start is after due, make them equal

		if ((pendingDateTarget == startDateButton) && (task.startDate != null) && (task.dueDate != null)
				&& (task.startDate.after(task.dueDate)))
		{
			task.dueDate = task.startDate;
			dueDateButton.setText(dateFormat.format(task.dueDate));
		}

		if ((pendingDateTarget == dueDateButton) && (task.startDate != null) && (task.dueDate != null)
				&& (task.startDate.after(task.dueDate)))
		{
			task.dueDate = task.startDate;
			pendingDateTarget.setText(dateFormat.format(task.dueDate));
		}

		if (pendingDateTarget == recurEndDateEdit || pendingDateTarget == recurStartDateEdit)
		{
			// If user just changed recur end date, automatically enable the "end on date" setting

			if (pendingDateTarget == recurEndDateEdit && !endOnRadio.isChecked())
				endOnRadio.setChecked(true);
			else
				saveQuietly(); // Save to update onscreen values, needed if ending count manually changes

			// Recurrence start date must equal due date

			if ((task.dueDate == null) || (!task.dueDate.equals(task.recurStartDate)))
			{
				// Due follows the recurrence start, and the start is pulled back if it now lies
				// after due. For example, a recurrence start of the 3rd, due of the 10th and start
				// of the 5th gives due 3rd and start 3rd.
				task.dueDate = task.recurStartDate;
				dueDateButton.setText(dateFormat.format(task.dueDate));

				if (task.startDate != null && task.startDate.after(task.dueDate))
				{
					task.startDate = task.dueDate;
					startDateButton.setText(dateFormat.format(task.dueDate));
					startDateButton.setText(dateFormat.format(task.dueDate));
				}

			}
		}

		// Reminder is always timestamp, even when whole date
		if (pendingDateTarget == reminderDateButton)
		{
			// A date pick keeps the reminder's existing hour and minute. The first pick, with no
			// reminder yet, uses the chosen date at midnight.
			if (task.reminderTime == null)
			{
				task.reminderTime = date;
			}
			else
			{
				task.reminderTime = new Date(date.getYear(), date.getMonth(), date.getDate(), task.reminderTime.getHours(),
						task.reminderTime.getMinutes());
			}

			reminderDateButton.setText(dateFormat.format(task.reminderTime));
			reminderTimeButton.setText(timeFormat.format(task.reminderTime));
		}

		updateDateButtons();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Categories are reloaded on every resume, so changes to the categories table show up
		// after returning to this screen. onPause has already collected the checked categories
		// into the task, so those selections survive the reload.
		categories = new ArrayList<Category>();

		// Rows are read into Category objects by column position, in ctext order.
		Cursor c = getContentResolver().query(CategoriesProvider.CONTENT_URI, CATEGORY_PROJECTION, null, null, "ctext");
		if (c.moveToFirst())
		{
			while (!c.isAfterLast())
			{
				Category cat = new Category(c.getLong(0), c.getString(1), c.getInt(2));
				categories.add(cat);
				c.moveToNext();
			}
		}
		c.close();

		// Ids are relinked by name before setupCategories, which matches names and ids by
		// position.
		updateCategoryIds();
		setupCategories();

		// Listeners are attached here rather than in onCreate. On a fresh instance, the setChecked
		// calls made while filling the form in onCreate and onRestoreInstanceState therefore do
		// not reach onCheckedChanged.
		priorityLow.setOnCheckedChangeListener(this);
		priorityNormal.setOnCheckedChangeListener(this);
		priorityHigh.setOnCheckedChangeListener(this);
		endNeverRadio.setOnCheckedChangeListener(this);
		endAfterRadio.setOnCheckedChangeListener(this);
		endOnRadio.setOnCheckedChangeListener(this);
		dailyRecurRadio.setOnCheckedChangeListener(this);
		weeklyRecurRadio.setOnCheckedChangeListener(this);
		monthlyRecurRadio.setOnCheckedChangeListener(this);
		yearlyRecurRadio.setOnCheckedChangeListener(this);
		weeklyRadio1.setOnCheckedChangeListener(this);
		weeklyRadio2.setOnCheckedChangeListener(this);
		dailyRadio1.setOnCheckedChangeListener(this);
		dailyRadio2.setOnCheckedChangeListener(this);
		dailyRadio3.setOnCheckedChangeListener(this);
		monthlyRadio1.setOnCheckedChangeListener(this);
		monthlyRadio2.setOnCheckedChangeListener(this);
		monthlyRadio3.setOnCheckedChangeListener(this);
		yearlyRadio1.setOnCheckedChangeListener(this);
		yearlyRadio2.setOnCheckedChangeListener(this);
		yearlyRadio3.setOnCheckedChangeListener(this);

		dueDateClearButton.setOnClickListener(this);
		startDateClearButton.setOnClickListener(this);
		reminderDateButton.setOnClickListener(this);
		reminderTimeButton.setOnClickListener(this);
		startDateButton.setOnClickListener(this);
		dueDateButton.setOnClickListener(this);
		prevPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		recurStartDateButton.setOnClickListener(this);
		recurEndDateButton.setOnClickListener(this);
		statusButton.setOnClickListener(this);
		mainTabButton.setOnClickListener(this);
		noteTabButton.setOnClickListener(this);
		categoriesTabButton.setOnClickListener(this);
		recurTabButton.setOnClickListener(this);
		reminderCheck.setOnCheckedChangeListener(this);
		recurCheck.setOnCheckedChangeListener(this);

		progressBar.setOnSeekBarChangeListener(new TaskEditSeekBarListener(this));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			// This keeps task current for the category reload in onResume and for the comparison
			// made on back press.
			collectFormData(false);
		} catch (Exception e)
		{
			// no-op, just do not save. errors may come if there are pending unfinished numbers
		}
	}

	private void setupCategories()
	{
		// Names and ids are split separately and matched by position, so both strings must list
		// the same entries in the same order. updateCategoryIds and collectFormData both produce
		// them that way.
		String checkedCategNames[] = new String[0];
		String checkedCategIds[] = new String[0];

		if (!TextUtils.isEmpty(task.categories))
		{
			checkedCategNames = DateUtils.splitNonEmpty(task.categories, ";");
			checkedCategIds = DateUtils.splitNonEmpty(task.categoryIds, ";");
		}

		for (Category cat : categories)
		{
			int idx = 0;
			// A category is selected if its id is among the task's ids. Failing that, a name match
			// at the same position selects it and writes the real id into that slot, which
			// replaces a -1 from updateCategoryIds.
			for (String id : checkedCategIds)
			{
				// Long.parseLong throws on non-numeric text, so categoryIds must hold only ids
				// joined by ";".
				if (cat.id == (Long.parseLong(id)))
				{
					cat.selected = true;
				}
				else
				{
					if (cat.name.equals(checkedCategNames[idx]))
					{
						checkedCategIds[idx] = String.valueOf(cat.id);
						cat.selected = true;
					}
				}
				idx++;
			}
		}

		// Check if there are some existing but not checked categories in task, in
		// other words, which are in now non-empty categs list and are also in task.
		// If such are found, add them to list as un-existing categories. Non-existing
		// only has it's id and text, so it's 100% dead after this activity is
		// destroyed

		int idx2 = 0;

		for (String id : checkedCategIds)
		{
			boolean checkedCategExists = false;

			for (Category cat : categories)
			{
				if ((cat.id == (Long.parseLong(id))) && (cat.id >= 0))
				{
					checkedCategExists = true;
					break;
				}
			}

			if (!checkedCategExists)
			{
				if (!TextUtils.isEmpty(id))
				{
					// The placeholder keeps the stored id and trimmed name, gets -1 as its third
					// value and is created selected, so collectFormData keeps saving it unless the
					// user unchecks it.
					categories.add(new Category(Long.parseLong(id), checkedCategNames[idx2].trim(), -1, true));
				}
			}

			idx2++;
		}

		// List items can not be focused otherwise they would unselect item when
		// onclick launches
		CategoryListAdapter cla = new CategoryListAdapter<>(this, this, categories);
		categoryListView.setAdapter(cla);
		categoryListView.setItemsCanFocus(false);
		categoryListView.setOnItemClickListener(new TaskEditItemClickListener(this));
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);

		// Runs after onStart, so it overrides what onCreate showed. The page and its tab highlight
		// are restored first.
		if (inState.containsKey("whichchild"))
		{
			int idx = inState.getInt("whichchild");
			pageFlipper.setDisplayedChild(idx);

			switch (idx)
			{
				case (0):
					highlightTab(mainTabButton);
					break;

				case (1):
					highlightTab(noteTabButton);
					break;

				case (2):
					highlightTab(categoriesTabButton);
					break;

				case (3):
					highlightTab(recurTabButton);
					break;

			}
		}

		// The "categories" key marks a full form snapshot written by onSaveInstanceState. Each
		// field is copied back and loadTaskFields redraws the form, which onCreate skipped in this
		// case.
		if (inState.containsKey("categories"))
		{
			task.categories = inState.getString("categories");
			task.categoryIds = inState.getString("categoriesids");
			// A missing date key means that date was null when the state was saved.
			task.status = inState.containsKey("status") ? inState.getInt("status") : 0;
			task.startDate = inState.containsKey("datestart") ? new Date(inState.getLong("datestart")) : null;
			task.dueDate = inState.containsKey("duedate") ? new Date(inState.getLong("duedate")) : null;
			task.reminderTime = inState.containsKey("remtime") ? new Date(inState.getLong("remtime")) : null;
			task.recurStartDate = inState.containsKey("rpatstad") ? new Date(inState.getLong("rpatstad")) : null;
			task.recurEndDate = inState.containsKey("rpatendd") ? new Date(inState.getLong("rpatendd")) : null;
			task.percentComplete = inState.containsKey("prccompl") ? inState.getInt("prccompl") : 0;
			task.body = inState.getString("body");
			task.subject = inState.getString("subject");
			task.importance = inState.getInt("importance");
			task.reminderSet = inState.getBoolean("remset");
			task.recurring = inState.getBoolean("isrecur");
			task.recurRegenerate = inState.getBoolean("rreger");
			task.recurDayOfMonth = inState.getInt("rdofm");
			task.recurWeekMask = inState.getInt("rdowm");
			task.recurInstance = inState.getInt("rinstanc");
			task.recurInterval = inState.getInt("rinterv");
			task.recurMonthOfYear = inState.getInt("rmoy");
			task.recurOccurrences = inState.getInt("rocs");
			task.recurType = inState.getInt("rtype");
			task.recurDuration = inState.getLong("rdura");

			loadTaskFields();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Collects the current form first so the bundle holds what is on screen; incomplete
		// recurrence data and unparsable numbers are tolerated.
		try
		{
			// Saved state always holds the whole form, including values typed but not yet saved.
			collectFormData(false);
		} catch (Exception e)
		{
		}

		// Keys written here must match those read in onRestoreInstanceState. Dates are stored as
		// epoch milliseconds and left out when null.
		outState.putInt("whichchild", pageFlipper.getDisplayedChild());
		outState.putString("categories", task.categories);
		outState.putString("categoriesids", task.categoryIds);
		outState.putInt("status", task.status);
		outState.putInt("prccompl", task.percentComplete);
		outState.putInt("importance", task.importance);
		outState.putBoolean("remset", task.reminderSet);

		outState.putBoolean("isrecur", task.recurring);
		outState.putInt("rdofm", task.recurDayOfMonth);
		outState.putInt("rdowm", task.recurWeekMask);
		outState.putLong("rdura", task.recurDuration);
		outState.putInt("rinstanc", task.recurInstance);
		outState.putInt("rinterv", task.recurInterval);
		outState.putInt("rmoy", task.recurMonthOfYear);
		outState.putInt("rocs", task.recurOccurrences);
		outState.putInt("rtype", task.recurType);
		outState.putBoolean("rreger", task.recurRegenerate);

		if (task.startDate != null)
			outState.putLong("datestart", task.startDate.getTime());
		if (task.dueDate != null)
			outState.putLong("duedate", task.dueDate.getTime());
		if (task.reminderTime != null)
			outState.putLong("remtime", task.reminderTime.getTime());
		if (task.recurStartDate != null)
			outState.putLong("rpatstad", task.recurStartDate.getTime());
		if (task.recurEndDate != null)
			outState.putLong("rpatendd", task.recurEndDate.getTime());
		outState.putString("body", task.body);
		outState.putString("subject", task.subject);
	}

	/**
	 * Collects data from dialog form into Task object for subsequent database saving
	 * 
	 * @param showToasts
	 *            whether incomplete recurrence data is rejected with an exception
	 */
	private void collectFormData(boolean showToasts) throws TasksException
	{

		StringBuilder categs = new StringBuilder();
		StringBuilder categIds = new StringBuilder();
		boolean first = true;

		// categories is null before the first onResume, which leaves both category strings empty.
		if (categories != null)
		{

			/*
			 * Category manager can change existing check list during it's operation Thus - it is possible that a task has some checked
			 * categories, which user has deleted. Category manager adds these not-anymore in db categories to list with "-1" id. Then
			 * we store all -1 categories, so we do not loose data and user know what categories are attached to his hidden records. But
			 * once such category is again unchecked, we must ensure that we really WONT SAVE -1s and Id.
			 */

			for (Category ck : categories)
			{
				if (ck.selected)
				{
					if (first)
						first = false;
					else
					{
						categs.append("; ");
						categIds.append("; ");
					}

					categs.append(ck.name);
					categIds.append(ck.id);
				}
			}
		}

		task.categories = categs.toString();
		task.categoryIds = categIds.toString();
		task.body = noteEdit.getText().toString();
		// Any state in which neither low nor normal is checked is read as high (2).
		task.importance = priorityLow.isChecked() ? 0 : (priorityNormal.isChecked() ? 1 : 2);
		task.percentComplete = progressBar.getProgress();
		task.reminderSet = reminderCheck.isChecked();
		task.subject = subjectEdit.getText().toString().trim();

		// Recurrence data

		task.recurring = recurCheck.isChecked();
		task.resetRecurrence();

		if (!task.recurring)
		{
			task.recurStartDate = null;
			task.recurEndDate = null;
			return;
		}

		// Daily variants

		if (dailyRecurRadio.isChecked())
		{
			// Types built below: 0 every N days, 1 weekly or daily working days, 2 monthly on a
			// day, 3 monthly on an nth weekday, 5 yearly on a date, and 6 yearly on an nth
			// weekday.
			task.recurType = 0;

			if (dailyRadio1.isChecked())
			{
				// every xxxx days

				task.recurInterval = TextUtils.isEmpty(dailyCountEdit.getText().toString()) ? 0 : Integer.parseInt(dailyCountEdit
						.getText().toString());

				// With showToasts false, an invalid interval is stored as it is; only the save
				// path passes true and rejects it.
				if (showToasts && task.recurInterval <= 0)
					throw new TasksException();
			}
			else if (dailyRadio2.isChecked())
			{
				// every work days

				task.recurType = 1;
				// 62 sets the bits for Monday to Friday in the mask layout built for the weekly
				// option.
				task.recurWeekMask = 62;
			}
			else if (dailyRadio3.isChecked())
			{
				// every xxx since completes
				task.recurRegenerate = true;
				task.recurInterval = TextUtils.isEmpty(dailyIntervalEdit.getText().toString()) ? 0 : Integer.parseInt(dailyIntervalEdit
						.getText().toString());

				// This check throws even when showToasts is false, so quiet callers stop
				// collecting at this point when the interval is missing.
				if (task.recurInterval <= 0)
				{
					throw new TasksException();
				}

				// On save, this option removes the _weekly_ marker that the weekly
				// after-completion option appends to the note.
				if (showToasts && task.body.contains("_weekly_"))
					task.body = task.body.replace("_weekly_", "");
			}
		}

		// Weekly variants

		if (weeklyRecurRadio.isChecked())
		{
			task.recurType = 1;

			if (weeklyRadio1.isChecked())
			{
				// every xxx weeks

				task.recurInterval = TextUtils.isEmpty(weeklyIntervalEdit.getText().toString()) ? 0 : Integer.parseInt(weeklyIntervalEdit
						.getText().toString());
				// The mask is built from the seven weekday boxes: box 6 (Sunday) is bit 1, and
				// boxes 0 to 5 (Monday to Saturday) are bits 2 to 0x40. For example, Monday and
				// Wednesday give 2 | 8 = 10.
				task.recurWeekMask = 0;

				if (((CheckBox) findViewById(R.id.ter_rwd0)).isChecked())
					task.recurWeekMask |= 2;

				if (((CheckBox) findViewById(R.id.ter_rwd1)).isChecked())
					task.recurWeekMask |= 4;

				if (((CheckBox) findViewById(R.id.ter_rwd2)).isChecked())
					task.recurWeekMask |= 8;

				if (((CheckBox) findViewById(R.id.ter_rwd3)).isChecked())
					task.recurWeekMask |= 0x10;

				if (((CheckBox) findViewById(R.id.ter_rwd4)).isChecked())
					task.recurWeekMask |= 0x20;

				if (((CheckBox) findViewById(R.id.ter_rwd5)).isChecked())
					task.recurWeekMask |= 0x40;

				if (((CheckBox) findViewById(R.id.ter_rwd6)).isChecked())
					task.recurWeekMask |= 1;

				if (showToasts && ((task.recurInterval <= 0) || task.recurWeekMask == 0))
					throw new TasksException();
			}
			else
			{
				// every xxx weeks since completion

				task.recurRegenerate = true;
				task.recurInterval = TextUtils.isEmpty(weeklyCountEdit.getText().toString()) ? 0 : Integer.parseInt(weeklyCountEdit
						.getText().toString());

				if (showToasts && task.recurInterval <= 0)
					throw new TasksException();

				// On save, the weekly after-completion option appends _weekly_ to the note body
				// once.
				if (showToasts && !task.body.contains("_weekly_"))
					task.body += "_weekly_";

			}
		}

		// Monthly variants

		if (monthlyRecurRadio.isChecked())
		{
			task.recurType = 2;

			if (monthlyRadio1.isChecked())
			{
				// On xx. day of each xxx month

				task.recurDayOfMonth = TextUtils.isEmpty(monthlyDayEdit.getText().toString()) ? 0 : Integer.parseInt(monthlyDayEdit
						.getText().toString());
				task.recurInterval = TextUtils.isEmpty(monthlyIntervalEdit.getText().toString()) ? 0 : Integer.parseInt(monthlyIntervalEdit
						.getText().toString());

				if (showToasts && ((task.recurInterval <= 0) || (task.recurDayOfMonth <= 0)))
					throw new TasksException();
			}
			else if (monthlyRadio2.isChecked())
			{
				// xxx every xxx day every yyy month

				task.recurType = 3;
				// recurInstance is 1-based from the 0-based spinner. The weekday position indexes
				// Task.dayMasks, the reverse of the mapping in loadTaskFields.
				task.recurInstance = monthlyDaySpinner.getSelectedItemPosition() + 1;
				task.recurInterval = TextUtils.isEmpty(monthlyCountEdit.getText().toString()) ? 0 : Integer.parseInt(monthlyCountEdit
						.getText().toString());
				task.recurWeekMask = Task.dayMasks[monthlyWeekdaySpinner.getSelectedItemPosition()];

				if (showToasts && task.recurInterval <= 0)
					throw new TasksException();
			}

			if (monthlyRadio3.isChecked())
			{
				// xxth day each yyyy month

				task.recurDayOfMonth = 1; // Not important, long as not 0 (which means day-specific by weekday instead "day x")
				task.recurRegenerate = true;
				task.recurInterval = TextUtils.isEmpty(monthlyNthCountEdit.getText().toString()) ? 0 : Integer.parseInt(monthlyNthCountEdit
						.getText().toString());

				if (showToasts && task.recurInterval <= 0)
					throw new TasksException();
			}
		}

		// All yearly recurrence variants

		if (yearlyRecurRadio.isChecked())
		{
			task.recurType = 5;

			if (yearlyRadio1.isChecked())
			{
				// xxx. day každého xxxx. roku, every year (interval 12)

				task.recurDayOfMonth = TextUtils.isEmpty(yearlyDayEdit.getText().toString()) ? 0 : Integer.parseInt(yearlyDayEdit
						.getText().toString());
				task.recurInterval = 12; // fixed year-based units

				task.recurMonthOfYear = yearlyMonthSpinner.getSelectedItemPosition() + 1;

				if (showToasts && task.recurDayOfMonth <= 0)
					throw new TasksException();

				// xx. day can not be selected for month without such number of days (30 can not be long in february)

				if (showToasts)
				{
					// Checks that the chosen day exists in the chosen month of the recurrence
					// start's year, so 29 in month 2 passes only in a leap year. The day is set to
					// 1 before the month, so a start on the 31st cannot roll the month over.
					GregorianCalendar minuteCal = DateUtils.toMinuteCalendar(task.recurStartDate);
					minuteCal.set(Calendar.DAY_OF_MONTH, 1);
					minuteCal.set(Calendar.MONTH, task.recurMonthOfYear - 1);

					if (minuteCal.getActualMaximum(Calendar.DAY_OF_MONTH) < task.recurDayOfMonth)
						throw new TasksException();
				}

			}
			else if (yearlyRadio2.isChecked())
			{
				// n-th day of some day of month, like 5th monday of july

				task.recurType = 6;
				task.recurInstance = yearlyWeekSpinner.getSelectedItemPosition() + 1;
				task.recurInterval = 12;
				task.recurWeekMask = Task.dayMasks[yearlyWeekdaySpinner.getSelectedItemPosition()];
				task.recurMonthOfYear = yearlyMonthSpinner2.getSelectedItemPosition() + 1;
			}
			else if (yearlyRadio3.isChecked())
			{
				// each xxx years, similar to daily/weekly/monthly regenerative mode

				task.recurDayOfMonth = 1; // not important
				// The month comes from the recurrence start date; Date.getMonth is 0-based, hence
				// the +1.
				task.recurMonthOfYear = task.recurStartDate.getMonth() + 1;
				task.recurRegenerate = true;
				task.recurInterval = TextUtils.isEmpty(yearlyCountEdit.getText().toString()) ? 0 : Integer.parseInt(yearlyCountEdit
						.getText().toString());

				if (showToasts && task.recurInterval <= 0)
					throw new TasksException();
			}
		}

		// End of recurrence

		task.recurOccurrences = TextUtils.isEmpty(occurrencesEdit.getText().toString()) ? 0 : Integer.parseInt(occurrencesEdit.getText()
				.toString());

		// Never clears both end values, after-N keeps the count and drops the end date, and
		// on-date keeps the end date and zeroes the count.
		if (endNeverRadio.isChecked())
		{
			task.recurEndDate = null;
			task.recurOccurrences = 0;
		}
		else if (endAfterRadio.isChecked())
		{
			if (showToasts && task.recurOccurrences <= 0)
				throw new TasksException();

			task.recurEndDate = null;
		}
		else if (endOnRadio.isChecked())
		{
			// do not use occurrences, end date is used instead
			task.recurOccurrences = 0;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Choosing the current status does nothing and leaves the dialog open.
		if (which != task.status)
		{

			setStatus(which);
			statusChanging = true;

			// Set progress bar adequately...
			if (task.status == 0)
			{
				// Progress follows the status: 0 sets 0%, 2 sets 100%, and 1 sets 50% only from 0
				// or 100. For example, 30% stays at 30%.
				progressBar.setProgress(0);
			}

			if (task.status == 2)
			{
				progressBar.setProgress(100);
			}

			if (task.status == 1)
			{
				if ((progressBar.getProgress() == 0) || (progressBar.getProgress() == 100))
					progressBar.setProgress(50);
			}

			statusDialog.cancel();
			statusChanging = false;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.taskeditmenu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem manageCategoriesItem = menu.findItem(R.id.tem_menumanagecat);

		// The category manager item shows only on page 2, the categories page; highlightTab
		// invalidates the menu on tab switches so this check reruns.
		if (pageFlipper.getDisplayedChild() == 2)
			manageCategoriesItem.setVisible(true);
		else
			manageCategoriesItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.tem_save:
				try
				{
					// Strict collection: incomplete recurrence data throws TasksException, which
					// shows the bad-data toast, and nothing is written.
					collectFormData(true);

					ContentValues values = task.toContentValues();
					// Parent and order are not edited here
					values.remove("parid");
					values.remove("ordr");

					if (taskId == -1)
					{
						if (task.recurring && task.status == 2)
						{
							// Insert the record as not completed first, then update it to completed status
							values.remove("status");
							values.put("status", 0);
							// The new row's id is the second path segment of the returned URI. The
							// task is reloaded by that id and written back with status 2.
							Uri uri = getContentResolver().insert(TasksProvider.CONTENT_URI, values);

							String sId = uri.getPathSegments().get(1);
							Task reloaded = Task.loadTask(this, Long.parseLong(sId));
							reloaded.status = 2;
							getContentResolver().update(uri, reloaded.toContentValues(), null, null);
						}
						else
							getContentResolver().insert(TasksProvider.CONTENT_URI, values);
					}
					else
					{
						Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, taskId);
						getContentResolver().update(uri, values, null, null);

					}

					showToast(getString(R.string.task_saved));
					finish();
					return true;
				}
				catch (TasksException e)
				{
					showToast(getString(R.string.bad_rec_data));
					return false;
				}
				catch (Exception e)
				{
					// Other failures, such as an unparsable number, are reported with the
					// exception text, and the form stays open.
					showToast(getString(R.string.unexpected_error) + ": " + e.toString());
					return false;
				}
			case R.id.tem_menumanagecat:
				startActivity(new Intent(this, CategoryView.class));
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return false;
	}

	@Override
	public void onBackPressed()
	{
		boolean unchanged = false;

		try
		{
			collectFormData(false);
		} catch (Exception e)
		{
			// no-op - data inside is incomplete, it is only compared below
		}

		if (taskId == -1)
		{
			// New record - compare with the state it had when the activity was created
			unchanged = task.equals(originalTask);
		}
		else
		{
			// An existing task is compared with a fresh database load rather than with a snapshot.
			Task oldTask = loadTask(taskId);
			unchanged = task.equals(oldTask);
		}

		if (!unchanged)
		{
			AlertDialog.Builder bu = new AlertDialog.Builder(this);
			// Any difference asks for confirmation: yes goes through FinishEditListener, and no
			// just closes the dialog and keeps the form open.
			bu.setMessage(R.string.unsaved_changes).setCancelable(false)
					.setPositiveButton(R.string.yes, new FinishEditListener(this)).setNegativeButton(R.string.no, null).show();
		}
		else
		{
			finish();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		// Keeps the reminder's date and replaces only hour and minute, setting seconds to zero;
		// with no reminder yet, today's date is used. For example, picking 14:05 with a reminder
		// on the 3rd gives 14:05 on the 3rd.
		if (task.reminderTime == null)
			task.reminderTime = new Date();

		task.reminderTime = new Date(task.reminderTime.getYear(), task.reminderTime.getMonth(), task.reminderTime.getDate(),
				hourOfDay, minute);
		reminderDateButton.setText(dateFormat.format(task.reminderTime));
		reminderTimeButton.setText(timeFormat.format(task.reminderTime));
	}
}
