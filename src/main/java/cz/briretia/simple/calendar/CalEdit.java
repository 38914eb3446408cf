/*
 * Edits one calendar's color category and read-only flag. onCreate builds a reverse map from color
 * value to color index and fills a row of clickable color thumbs. If the launching intent carries
 * an "id" extra, it finds that calendar in the loaded list and fills the name, color picker and
 * checkbox from it. Clicking a thumb copies its index into the picker. Save writes the picker's
 * color and the checkbox back for calendarId. Delete asks for confirmation, then DeleteClickListener
 * reads nameView and calendarId from this activity.
 */
package cz.briretia.simple.calendar;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.CategoryColors;
import cz.briretia.simple.sync.CalendarSyncFactory;
import cz.briretia.simple.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class CalEdit extends ActionBarActivity implements View.OnClickListener
{
	/**
	 * Checked means read-only; the save item passes its state straight to setReadOnly.
	 */
	CheckBox readOnlyBox;
	RectC colorPicker;
	TextView nameView;
	long calendarId;
	/**
	 * Maps a color value from CategoryColors.colorFor back to the index that produced it, so a
	 * stored category color can be shown as a picker index.
	 */
	Hashtable<Integer, Integer> colorToCategory;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calenedit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//create mapping of all colors to categories
		colorToCategory = new Hashtable<Integer, Integer>();
		// Stops at the first index whose color is -1, so only the unbroken run of indices from 1
		// gets a reverse entry.
		for (int i = 1; i < 100; i++) {
			int c = CategoryColors.colorFor(i);
			if (c == -1)
				break;
			colorToCategory.put(c, Integer.valueOf(i));
		}
		
		//hook up ui
		LinearLayout gal = (LinearLayout)findViewById(R.id.cae_gal);
		colorPicker = (RectC)findViewById(R.id.cae_color);
		nameView = (TextView)findViewById(R.id.cae_name);
		readOnlyBox = (CheckBox)findViewById(R.id.cae_ronly);
		
		//layout parameters of each color thumb
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int)((40 * getResources().getDisplayMetrics().density) + 0.5f),
				(int)((40 * getResources().getDisplayMetrics().density) + 0.5f));
				
		// Each size converts dp to pixels by multiplying by density and adding 0.5 so the int cast
		// rounds: at density 1.5, 40 dp gives 60.5, cast to 60 px, and 8 dp gives 12.5, cast to
		// 12.
		params.setMargins(0,
				(int)((1 * getResources().getDisplayMetrics().density) + 0.5f),
				(int)((8 * getResources().getDisplayMetrics().density) + 0.5f),
				(int)((8 * 1 * getResources().getDisplayMetrics().density) + 0.5f)
				);
		
		//create thumbs
		for (int i = 1; i < 30; i++) {
			// Unlike the mapping loop above, a -1 here only skips that index, so thumbs after a
			// gap are still created; all thumbs share one LayoutParams object.
			if (CategoryColors.colorFor(i) == -1)
				continue;
			RectC rectc = new RectC(this);
			rectc.setOnClickListener(this);
			rectc.setLayoutParams(params);
			rectc.setColorIndex(i);
			gal.addView(rectc);
		}
		
		calendarId = 0;
		// Index 0 stays selected when there is no "id" extra, when no loaded calendar has that id,
		// or when its color has no reverse entry.
		colorPicker.setColorIndex(0); //no color
		if (getIntent().hasExtra("id")) {
			//intent has data about what item we should show, try given ID
			calendarId = getIntent().getLongExtra("id", 0);
			ArrayList<CalendarInfo> calendars = CalendarSyncFactory.getCalendarAdapter(this).getCalendars();
			for (CalendarInfo calendar : calendars) {
				if (calendar.id == calendarId) {
					//this is the item we want to show
					nameView.setText(calendar.name);
					// calendar.color holds a color value, not an index, so it goes through the
					// reverse map; a missing entry falls back to 0.
					Integer colorIndex = colorToCategory.get(Integer.valueOf(calendar.color));
					if (colorIndex == null)
						colorPicker.setColorIndex(0);
					else
						colorPicker.setColorIndex(colorIndex.intValue());	
					//access level 700 or higher is writable
					if (calendar.accessLevel>=700)
						readOnlyBox.setChecked(false);	
					else
						readOnlyBox.setChecked(true);
					// Only the first calendar with a matching id is shown; if none matches, the
					// fields keep their defaults while calendarId still holds the requested id.
					return;
				}
			}
		}	
	}

	@Override
	public void onClick(View v) {
		// Views other than color thumbs are ignored.
		if ((v instanceof RectC)) {
			RectC rectC = (RectC)v;
			colorPicker.setColorIndex(rectC.getColorIndex());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the saved id replaces whatever onCreate read from the
		// intent.
		calendarId = savedInstanceState.getLong("id");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("id", calendarId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.caleneditmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId == R.id.ce_save) {
			// The picker index is turned back into a color value, the form onCreate reads from
			// calendar.color; the category is written before the read-only flag, and the activity
			// closes after both.
			int color = CategoryColors.colorFor(colorPicker.getColorIndex());
			CalendarSyncFactory.getCalendarAdapter(this).setCalendarColor(calendarId, color);
			CalendarSyncFactory.getCalendarAdapter(this).setCalendarAccessLevel(calendarId, readOnlyBox.isChecked());
			finish();
			return true;
		}
		
		if (itemId == R.id.ce_delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be dismissed by back or an outside touch, so it ends only through
			// the yes or no listener, each given this activity.
			builder.setMessage(R.string.want_remove_cal)
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DeleteClickListener(this))
					.setNegativeButton(R.string.no, new CancelClickListener(this));
			builder.create().show();
			return true;
		}
		
		return false;
	}
}
