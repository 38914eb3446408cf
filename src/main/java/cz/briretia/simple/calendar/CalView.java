/*
 * Lists calendars with their color categories and opens CalEdit for the tapped one. The list is
 * reloaded in every onResume, so changes saved or deleted in CalEdit show on return. EventAdapter
 * reads the calendars list and the color-to-index map straight from this activity's fields.
 */
package cz.briretia.simple.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.CategoryColors;
import cz.briretia.simple.sync.CalendarSyncFactory;
import cz.briretia.simple.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class CalView extends CompatListActivity {
	/**
	 * Same reverse map as in CalEdit: color value to the index that produced it, stopping at the
	 * first index whose color is -1.
	 */
	Hashtable<Integer, Integer> colorToCategory;
	ArrayList<CalendarInfo> calendars;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calenlist);
		setupListView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	
		//categories
		colorToCategory = new Hashtable<Integer, Integer>();
		for (int i = 1; i < 100; i++) {
			int c = CategoryColors.colorFor(i);
			if (c == -1)
				break;
			colorToCategory.put(c, Integer.valueOf(i));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Assigned before the adapter is built, because EventAdapter.getView reads this field by
		// position.
		calendars = CalendarSyncFactory.getCalendarAdapter(this).getCalendars();
		EventAdapter<CalendarInfo> contactAdapter = new EventAdapter<CalendarInfo>(this, this, calendars);
		getListView().setAdapter(contactAdapter);
	}
	
	@Override
	protected final void onListItemClick(int position, long id) {
		// The position indexes the list from the latest onResume; the id goes under the "id" extra
		// that CalEdit reads.
		CalendarInfo calInfo = calendars.get(position);
		Intent intent = new Intent(this, CalEdit.class);
		intent.putExtra("id", calInfo.id);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}
}
