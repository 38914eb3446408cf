/*
 * Deletes one occurrence of a recurring task: it loads the task, deletes its row, moves a copy on
 * to the next occurrence and inserts that copy as a new row. The copy is re-inserted only while
 * the series still has occurrences left.
 */
package cz.briretia.simple.tasks;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

final class DeleteOccurrenceListener implements DialogInterface.OnClickListener {

	final DeleteChoiceListener parent;

	DeleteOccurrenceListener(DeleteChoiceListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI,
				parent.ids[0]);
		Task task = new Task();
		Cursor cursor = null;
		try {
			cursor = parent.view.getContentResolver().query(uri,
					Task.projection, null, null, null);
			task.loadFromCursor(cursor, true);
		} finally {
			cursor.close();
		}

		// oldTask, not task, is what gets rescheduled and later inserted.
		Task oldTask = task.copy();
		parent.view.getContentResolver().delete(uri, null, null);

		// Move the series on to its next occurrence and re-insert it
		oldTask.rescheduleDates();

		Task newTask = oldTask.copy();

		// A second copy gets its recurrence updated only for the end-of-series check below;
		// oldTask's values are what get stored.
		newTask.updateRecurrence(newTask.recurEndDate != null);
		// The comparison date falls back from the due date to the start date, then to the current
		// time.
		Date currentDate = newTask.dueDate;
		if (currentDate == null)
			currentDate = newTask.startDate;
		if (currentDate == null)
			currentDate = new Date();

		// A task that repeats forever is always re-inserted; any other task is re-inserted only
		// while the comparison date is not after the recurrence end date, so equal dates still
		// insert.
		if (oldTask.isRepeatingForever() || !(currentDate.after(newTask.recurEndDate)))
			parent.view.getContentResolver().insert(
					TasksProvider.CONTENT_URI, oldTask.toContentValues());
	}

}
