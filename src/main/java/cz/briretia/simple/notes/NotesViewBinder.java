/*
 * Formats each note row's title, date and category strip for the list adapter, using a
 * name-to-category map loaded from the category store. The constructor reads the
 * show-category-text preference, the locale date format and the theme's primary text colour once,
 * then loads categories. NotesView calls reloadCategories on resume so colours stay current.
 */
package cz.briretia.simple.notes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.controls.RectCs;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;
import cz.briretia.simple.categories.CategoryStore;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

final class NotesViewBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * Replaced as a whole on each reload, so categories no longer in the store drop out.
	 */
	HashMap<String, Category> categoriesByName;

	public final void reloadCategories() {
		categoriesByName = new HashMap<String, Category>();
		loadCategories();
	}

	private void loadCategories() {
		// context is assigned in the constructor before reloadCategories runs, which this loop
		// needs.
		for (Category category : CategoryStore.loadAll(context)) {
			categoriesByName.put(category.name, category);
		}
	}

	/**
	 * Read once; a change to the preference shows only in a newly created binder.
	 */
	private boolean showCategoryText;
	private DateFormat dateFormat;
	private Context context;
	ColorStateList textColor;

	NotesViewBinder(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		this.showCategoryText = preferences.getBoolean("PREFS_DISPLAY_CATTEXT",
				true);
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(
				new int[] { android.R.attr.textColorPrimary });
		// The colour is read before the TypedArray is recycled, as the recycled array must not be
		// used.
		textColor = a.getColorStateList(0);
		a.recycle();
		
		reloadCategories();
	}

	@Override
	public final boolean setViewValue(View view, Cursor cursor,
			int columnIndex) {
		// Indexes match NotesView's projection: 1 title, 2 mdate, 3 cats.
		if (columnIndex == 1) {
			TextView tw = (TextView) view;
			tw.setTextColor(textColor);
			String s = cursor.getString(columnIndex);
			// An empty title shows the "empty" string resource instead.
			tw.setText(s.length() == 0 ? context.getString(R.string.empty)
					: s);
		} else if (columnIndex == 2) {
			TextView tw = (TextView) view;
			// mdate is taken as epoch milliseconds and shown in the device's short date format.
			tw.setText(dateFormat.format(new Date(cursor.getLong(columnIndex))));
		} else if (columnIndex == 3) {
			String catsString = cursor.getString(3);
			// cats is a ";"-separated list, e.g. "work;home" gives the two labels work and home.
			String[] cats = DateUtils.splitNonEmpty(catsString, ";");
			
			// Colours are looked up by category name in the map.
			int[] colors = CategoryStore.colorsOfMap(cats, categoriesByName);
			
			RectCs rc = (RectCs) view;
			rc.setLabels(showCategoryText ? cats : null);
			rc.setColors(colors);
			// The strip is hidden when no category yields a colour.
			if (colors.length == 0)
				view.setVisibility(View.GONE);
			else
				view.setVisibility(View.VISIBLE);
		}
		// Returning true for every column, handled or not, stops the adapter's default binding.
		return true;
	}
};
