package cz.briretia.simple.tasks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.simple.R;
import cz.briretia.util.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Special view binder for tasks. Handles additional columns.
 *
 */
final class TaskViewBinder2 implements SimpleCursorAdapter.ViewBinder {
	private DateFormat dateFormat;
	private Context context;
	ColorStateList textColor;
	GregorianCalendar dayAfterDue;
	String dueDateLabel;
	String completedDateLabel;
	GregorianCalendar now;

	TaskViewBinder2(Context context) {
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.context = context;

		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		textColor = a.getColorStateList(0);
		a.recycle();

		dayAfterDue = new GregorianCalendar();

		dueDateLabel = context.getString(R.string.due_date);
		completedDateLabel = context.getString(R.string.completed_date);

		now = DateUtils.startOfTodayCalendar();
	}

	@Override
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Cursor column order is fixed: 2 holds the status, 3 the due date,
		// 8 the completion date, 9 a value checked with column 5.
		final int status = cursor.getInt(2);
		
		boolean due = !cursor.isNull(3);
		// Computed for every column, because both the title and the date column use the overdue
		// test.
		if ( due ) {
			// on the day the task becomes overdue, we don't want
			// to display late warning, only next day
			dayAfterDue.setTimeInMillis(
					DateUtils.utcFieldsToLocalDate(cursor.getLong(3)).getTime());
			dayAfterDue.add(Calendar.DATE, 1);
			dayAfterDue.set(Calendar.HOUR_OF_DAY,0);
			dayAfterDue.set(Calendar.MINUTE,0);
			dayAfterDue.set(Calendar.SECOND,0);
			dayAfterDue.set(Calendar.MILLISECOND,0);
		}

		switch (columnIndex) {
			case 1: {
				// title: red when overdue, struck through when completed
				String title;
				CharSequence subject = cursor.getString(columnIndex);
				if (TextUtils.isEmpty(subject) ) {
					title = context.getString(R.string.empty);
				}
				else {
					title = subject.toString();
				}

				TextView v = ((TextView) view);

				v.setText(title);

				// A task is shown as late only after its due day has passed; status 2 is never red.
				if (due && (dayAfterDue.getTimeInMillis() < System.currentTimeMillis()) && (status != 2))
					v.setTextColor(Color.RED);
				else
					v.setTextColor(textColor);

				// Flags are kept and only the strike-through bit is toggled, since views are
				// recycled between rows.
				final int paintFlags = v.getPaintFlags(); 					

				if ( status == 2 )
					// strikethrough
					v.setPaintFlags(paintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
				else
					// normal text
					v.setPaintFlags(paintFlags & ~Paint.STRIKE_THRU_TEXT_FLAG);

				break;
			}

			case 3: {
				// date column and its label
				final View parent = (View) view.getParent();
				String dueDate;

				// For status 2 the date cell shows the completion date and the label switches to
				// match.
				if (status == 2) {
					// completed task: show its completion date
					if (cursor.isNull(8) ) {
						dueDate =  context.getString(R.string.none);
					}
					else {
						dueDate = dateFormat.format(DateUtils.utcFieldsToLocalDate(cursor.getLong(8)));
					}
				}
				else {
					if (cursor.isNull(columnIndex) ) {
						dueDate =  context.getString(R.string.none);
					}
					else {
						// append number of days from today to the due date
						final long days = DateUtil.daysBetween(DateUtils.utcFieldsToLocalDate(cursor.getLong(columnIndex)), now);
						dueDate = dateFormat.format(
								DateUtils.utcFieldsToLocalDate(cursor.getLong(columnIndex))) + " (" + days + ")";
					}
				}

				TextView v = ((TextView) view);
				v.setText(dueDate);

				if (due && (dayAfterDue.getTimeInMillis() < System.currentTimeMillis()) && (status != 2))
					v.setTextColor(Color.RED);
				else
					v.setTextColor(textColor);

				if (status == 2 )
					((TextView)parent.findViewById(R.id.ti_tdatetext)).setText(completedDateLabel);
				else
					((TextView)parent.findViewById(R.id.ti_tdatetext)).setText(dueDateLabel);

				break;
			}

			case 4: {
				// Shown only for type 2; GONE also removes the view from layout.
				if (cursor.getInt(columnIndex) == 2 ) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				break;
			}

			case 5: {
				// Visible only when the flag is 1 and column 9 is zero.
				if (cursor.getInt(columnIndex) == 1 && cursor.getLong(9) == 0L) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				break;
			}

			case 6: {
				if (cursor.getInt(columnIndex) == 1 ) {
					view.setVisibility(View.VISIBLE);
				}
				else {
					view.setVisibility(View.GONE);
				}
				break;
			}

			// Returning false lets the adapter bind the column with its default text handling.
			default:
				// other columns are bound by the standard adapter mechanism
				return false;
		}

		return true;
	}
}
