/*
 * Binds one task row from a cursor into the views of a list item, one call of setViewValue per
 * mapped column, treating the column argument as a cursor index (1 subject, 2 status, 3 due date,
 * 4 importance, 5 recurrence, 6 reminder, 7 categories). It also reads index 8 as the completion
 * date and index 9 for recurring rows. Each call first puts the midnight after the row's due date
 * into the shared calendar field, and that value decides red overdue text. The constructor reads
 * preferences, theme colour and labels, then calls loadCategories, which fills the category map
 * and the start-of-today value used for day counts; calling it again refreshes both.
 */
package cz.briretia.simple.tasks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.controls.RectCs;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;
import cz.briretia.simple.categories.CategoriesProvider;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Class responsible for binding title, due date and completed date components of
 * one list item into list of tasks. It also evaluates content of due date and determines correct color.
 */
final class TaskViewBinder implements SimpleCursorAdapter.ViewBinder {

    /**
     * Categories keyed by their text, filled only by loadCategories; names from column 7 are
     * looked up here for their colours.
     */
    HashMap<String, Category> categoryMap;

    /**
     * Scratch calendar reused on every call rather than allocated per bound view; it holds the
     * midnight after the current row's due date.
     */
    GregorianCalendar calendar;
    /**
     * Start of today, used when the day count is built; only loadCategories refreshes it.
     */
    GregorianCalendar now;

    private Context context;

    /**
     * Flag to determine if category name (text) should be displayed on the task list item
     * or just color in the rectangle component. This setting can be modified within
     * application preferences.
     */
    private boolean showCategoryText;

    private DateFormat dateFormat;
    /**
     * Theme's primary text colour, set back whenever a row is not overdue because recycled item
     * views may still be red.
     */
    ColorStateList textColor;
    String dueDateLabel;
    String completedDateLabel;

    /**
     * Reloads the start of today and the map of categories by their text.
     */
    public final void loadCategories() {
        now = DateUtils.startOfTodayCalendar();
        categoryMap.clear();
        // Rows arrive sorted by text, and only indexes 0 to 2 are read, as id, name and colour, so
        // CATEGORY_PROJECTION must keep that order.
        Cursor userCat = context.getContentResolver().query(
                CategoriesProvider.CONTENT_URI, TaskView.CATEGORY_PROJECTION, null, null, "ctext");
        if (userCat.moveToFirst()) {
            while (!userCat.isAfterLast()) {
                Category c = new Category(
                		userCat.getLong(0), userCat.getString(1), userCat.getInt(2));
                // Categories are keyed by text; the map is cleared first, so a deleted category
                // gets the unknown color.
                categoryMap.put(c.name, c);
                userCat.moveToNext();
            }
        }
        userCat.close();
    }

    TaskViewBinder(Context context) {
        // Defaults to true, so names are shown until the preference is turned off; it is read only
        // here, so a change applies to a new binder.
        showCategoryText = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREFS_DISPLAY_CATTEXT", true);

        categoryMap = new HashMap<String, Category>();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.context = context;

        // The theme attribute is resolved through a TypedArray, which must be recycled once the
        // colour is read.
        TypedArray titles = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        textColor = titles.getColorStateList(0);
        titles.recycle();

        calendar = new GregorianCalendar();
        dueDateLabel = context.getString(R.string.due_date);
        completedDateLabel = context.getString(R.string.completed_date);

        // Runs last because it needs the context and the map assigned above.
        loadCategories();
    }

    @Override
    public final boolean setViewValue(View v, Cursor c, int column) {
        // Status 2 is treated as completed throughout: strike-through, checked box, completion
        // date and never red.
        int status = c.getInt(2);
        boolean isDueDateDefined = !c.isNull(3);
        int colBold = 0;

        // Move to the day after the due date and clear the time fields; a task is overdue once
        // this midnight has passed.
        if (isDueDateDefined) {
            // Example: a task due on day D gets the midnight that starts day D+1, so it turns red
            // only once that day begins, not during D itself.
            calendar.setTime(DateUtils.utcFieldsToLocalDate(c.getLong(3)));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        }
        switch (column)
        {
        case 1: /* subject */
        {
            String text = c.getString(column);
            if (TextUtils.isEmpty(text)) {
                text = context.getString(R.string.empty);
            }
            TextView textView = (TextView)v;
            textView.setText(text);
            // Red only when a due date exists, its following midnight has passed and the task is
            // not completed.
            if (isDueDateDefined && calendar.getTimeInMillis() < System.currentTimeMillis() && status != 2) {
                textView.setTextColor(Color.RED);
            }else {
                textView.setTextColor(textColor);
            }
            // Both branches are needed because a recycled view may keep the strike-through from a
            // completed row.
            int flags = textView.getPaintFlags();
            if (status == 2) {
                flags |= Paint.STRIKE_THRU_TEXT_FLAG;
            }else {
                flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
            }
            textView.setPaintFlags(flags);
            break;
        }
        case 2: /* status */
            ((CheckBox)v).setChecked(status == 2 || colBold != 0);
            break;
        case 3: /* due date */ {
            String text;
            // The caption view is a sibling of the date view, reached through their shared parent.
            View ll = (View) v.getParent();
            if (status == 2) {
                // Completed rows show the completion date from index 8, or the none text when it
                // is missing, instead of the due date.
                if (c.isNull(8)) {
                    text = context.getString(R.string.none);
                } else {
                    text = dateFormat.format(DateUtils.utcFieldsToLocalDate(c.getLong(8)));
                }
            } else {
                if (c.isNull(column)) {
                    text = context.getString(R.string.none);
                } else {
                	// The day difference between the due date and the start of today is appended
                	// in brackets after the formatted date.
                	int numDaysFromNow = DateUtil.daysBetween(DateUtils.utcFieldsToLocalDate(c.getLong(column)), now);
                    text = dateFormat.format(DateUtils.utcFieldsToLocalDate(c.getLong(column))) + " (" + numDaysFromNow + ")";
                }
            }
            TextView textView = (TextView) v;
            textView.setText(text);
            if (isDueDateDefined && calendar.getTimeInMillis() < System.currentTimeMillis() && status != 2) {
                textView.setTextColor(Color.RED);
            }else {
                textView.setTextColor(textColor);
            }
            // The caption switches so it names whichever date is shown.
            if (status == 2) {
                ((TextView)ll.findViewById(R.id.ti_tdatetext)).setText(completedDateLabel);
            } else {
                ((TextView)ll.findViewById(R.id.ti_tdatetext)).setText(dueDateLabel);
            }
            break;
        }
        case 4: /* importance */
            // Only importance 2 shows the marker; GONE also removes it from the layout.
            if (c.getInt(column) == 2) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            break;
        case 5: /* isrecur */
            // Column 9 must be zero for the icon; other recurring rows keep it hidden.
            if (c.getInt(column) == 1 && c.getLong(9) == 0) { // Recurring and parent/root task
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            break;
        case 6: /* remset */
            if (c.getInt(column) == 1) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
            break;
        case 7: /* categories */ {
            String[] cts = null;
            // Categories are one semicolon-separated string; empty segments are dropped, so a
            // value holding only separators hides the strip like a null one.
            if (!c.isNull(7)) {
                cts = DateUtils.splitNonEmpty(c.getString(7), ";");
            }
            RectCs rcs = (RectCs) v;
            if (cts == null || cts.length == 0) {
                v.setVisibility(View.GONE);
                // Clearing colours and labels keeps a recycled view from showing another row's
                // categories.
                rcs.setColors(null);
                rcs.setLabels(null);
            } else {
	            v.setVisibility(View.VISIBLE);

                int[] colors = new int[cts.length];
                for (int i = 0; i < cts.length; ++i) {
                    // A name missing from the map, such as a deleted category, gets -1 as its
                    // colour.
                    colors[i] = categoryMap.containsKey(cts[i])
                    ? categoryMap.get(cts[i]).color
                    : -1;
                }

                // With the preference off, only the colour rectangles are drawn.
                rcs.setLabels(showCategoryText ? cts : null);
                rcs.setColors(colors);
	        }
	    	break;
        }
        default:
        	// Returning false lets SimpleCursorAdapter bind any other column itself.
        	return false;
        }
        return true;
    }
}
