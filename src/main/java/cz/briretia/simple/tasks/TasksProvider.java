/*
 * Serves the tasks table as a content provider, matching URIs either for the whole collection or
 * for one row by id. Writes stamp mdate with the current time when it is absent, fill the
 * completion date when a task becomes completed, and keep recurring series ordered: the current
 * occurrence has ordr 0 under its parid, and each one pushed out of that place drops below the
 * series minimum. Single-row updates and deletes load the stored task first, so reminders can be
 * cancelled or scheduled through Notifications by comparing old and new values. Each write ends by
 * notifying observers of the URI and scheduling a sync refresh.
 */
package cz.briretia.simple.tasks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import cz.briretia.notifs.Notifications;
import cz.briretia.simple.util.SyncAlarm;
import cz.briretia.util.DateUtils;

import java.util.Date;
import java.util.HashMap;

public class TasksProvider extends ContentProvider
{
	/**
	 * Collection URI; appending a row id gives the single-task form matched as code 2.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://cz.briretia.simple.providers.tasksprovider/tasks");

	private TaskDbHelper dbHelper;
	private static final UriMatcher uriMatcher;
	/**
	 * Maps each column name a query may request to itself; used by query and loadTask.
	 */
	private static HashMap<String, String> projectionMap;
	static
	{
		(uriMatcher = new UriMatcher(UriMatcher.NO_MATCH)).addURI("cz.briretia.simple.providers.tasksprovider", "tasks", 1);
		uriMatcher.addURI("cz.briretia.simple.providers.tasksprovider", "tasks/#", 2);
		(TasksProvider.projectionMap = new HashMap<String, String>()).put("_id", "_id");
		TasksProvider.projectionMap.put("body", "body");
		TasksProvider.projectionMap.put("categories", "categories");
		TasksProvider.projectionMap.put("datecompl", "datecompl");
		TasksProvider.projectionMap.put("duedate", "duedate");
		TasksProvider.projectionMap.put("importance", "importance");
		TasksProvider.projectionMap.put("prccompl", "prccompl");
		TasksProvider.projectionMap.put("remset", "remset");
		TasksProvider.projectionMap.put("remtime", "remtime");
		TasksProvider.projectionMap.put("svity", "svity");
		TasksProvider.projectionMap.put("datestart", "datestart");
		TasksProvider.projectionMap.put("status", "status");
		TasksProvider.projectionMap.put("subject", "subject");
		TasksProvider.projectionMap.put("isrecur", "isrecur");
		TasksProvider.projectionMap.put("rdofm", "rdofm");
		TasksProvider.projectionMap.put("rdowm", "rdowm");
		TasksProvider.projectionMap.put("rdura", "rdura");
		TasksProvider.projectionMap.put("rinterv", "rinterv");
		TasksProvider.projectionMap.put("rinstanc", "rinstanc");
		TasksProvider.projectionMap.put("rmoy", "rmoy");
		TasksProvider.projectionMap.put("rocs", "rocs");
		TasksProvider.projectionMap.put("rpatendd", "rpatendd");
		TasksProvider.projectionMap.put("rpatstad", "rpatstad");
		TasksProvider.projectionMap.put("rtype", "rtype");
		TasksProvider.projectionMap.put("rreger", "rreger");
		TasksProvider.projectionMap.put("parid", "parid");
		TasksProvider.projectionMap.put("ordr", "ordr");
		TasksProvider.projectionMap.put("mdate", "mdate");
	}

	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
		int count = 0;
		switch (TasksProvider.uriMatcher.match(uri)) {
		case 1:
			count = writableDatabase.delete("tasks", selection, selectionArgs);
			break;
		case 2:
			// The stored row is read before deletion so that a pending reminder on a task not yet
			// completed can be cancelled.
			final String taskId = uri.getPathSegments().get(1);
			final Task task = loadTask(taskId);
			if (task.reminderSet && task.status != 2) {
				Notifications.cancelNotification(getContext(), 1L, Long.parseLong(taskId), true);
			}
			// The caller's selection is added in parentheses after the id, so its own OR terms
			// cannot reach rows other than this one.
			count = writableDatabase.delete("tasks", "_id=" + taskId + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified and a sync scheduled even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		SyncAlarm.scheduleRefresh(getContext());

		return count;
	}

	/**
	 * Directory type for the collection URI, item type for a single task.
	 */
	public String getType(final Uri uri) {
		switch (TasksProvider.uriMatcher.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/vnd.example.tasks";
		case 2:
			return "vnd.android.cursor.item/vnd.example.task";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	public Uri insert(final Uri uri,final  ContentValues contentValues) {
		if (TasksProvider.uriMatcher.match(uri) != 1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The caller's values are copied, so the stamps added below leave the caller's object
		// unchanged.
		final ContentValues values = (contentValues != null) ? new ContentValues(contentValues) : new ContentValues();
		if (!values.containsKey("mdate")) {
			values.put("mdate", System.currentTimeMillis());
		}
		// An explicit null completion date on a completed task becomes the start of today
		// converted to UTC fields; an absent key stays absent.
		if (values.containsKey("status") && values.getAsInteger("status") == 2
				&& values.containsKey("datecompl") && values.get("datecompl") == null) {
			values.remove("datecompl");
			values.put("datecompl", DateUtils.localFieldsToUtcDate(DateUtils.startOfToday()).getTime());
		}
		final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
		// Head lookup, insert and reordering share one transaction, so an exception before success
		// is marked rolls all of them back.
		writableDatabase.beginTransaction();
		try {
			long parentId;
			if (values.containsKey("parid")) {
				parentId = values.getAsLong("parid");
			}
			else {
				parentId = -1L;
			}
			// The current head of the series is found before the new row exists, so a new row with
			// ordr 0 is not mistaken for it; with no parid, -1 matches only rows stored with parid
			// -1.
			final Cursor cursor = writableDatabase.rawQuery("SELECT _id FROM tasks WHERE parid=" + parentId + " AND ordr=0", null);
			long headId;
			if (cursor.moveToFirst()) {
				headId = cursor.getLong(0);
			}
			else {
				headId = -1L;
			}
			cursor.close();
			// "subject" is the null-column hack, letting an empty values set still insert a row.
			final long rowId = writableDatabase.insert("tasks", "subject", values);
			if (rowId <= 0L) {
				throw new SQLException("Failed to insert row into " + uri);
			}
			final boolean recurring = values.containsKey("isrecur") && values.getAsInteger("isrecur") == 1;
			// A new recurring task with no parent becomes the root of its own series: parid is its
			// own id and ordr is 0.
			if (recurring && !values.containsKey("parid")) {
				final ContentValues rootValues = new ContentValues();
				rootValues.put("parid", rowId);
				rootValues.put("ordr", 0);
				writableDatabase.update("tasks", rootValues, "_id=" + rowId, null);
			}
			long order;
			if (values.containsKey("ordr")) {
				order = values.getAsLong("ordr");
			}
			else {
				order = -1L;
			}
			final boolean completed = values.containsKey("status") && values.getAsInteger("status") == 2;
			// Example: with existing orders 0, -1 and -2 under the parent, the new row also has 0,
			// so the minimum is -2 and the old head moves to -3, leaving the new row as the only
			// ordr 0.
			if (parentId > 0L && order == 0L) {
				final long minOrder = minOrder(parentId, writableDatabase);
				final ContentValues orderValues = new ContentValues();
				orderValues.put("ordr", minOrder - 1L);
				if (headId > 0L) {
					writableDatabase.update("tasks", orderValues, "_id=" + headId, null);
				}
			}
			// A reminder is scheduled for the new row only when remset is 1 and the task is not
			// completed.
			if (values.containsKey("remset") && values.getAsInteger("remset") == 1 && !completed) {
				Notifications.setNotification(getContext(), rowId);
			}
			writableDatabase.setTransactionSuccessful();
			final Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			SyncAlarm.scheduleRefresh(getContext());

			return rowUri;
		}
		finally {
			writableDatabase.endTransaction();
		}
	}

	public boolean onCreate() {
		dbHelper = new TaskDbHelper(getContext());
		return true;
	}

	public Cursor query(final Uri uri,final String[] projection,final String selection,final String[] selectionArgs,final String sortOrder) {
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("tasks");
		switch (TasksProvider.uriMatcher.match(uri)) {
		case 1:
			builder.setProjectionMap(TasksProvider.projectionMap);
			break;
		case 2:
			builder.setProjectionMap(TasksProvider.projectionMap);
			// For one task, the id from the path is added as a WHERE term alongside the caller's
			// selection.
			builder.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		final Cursor cursor = builder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Lets the returned cursor learn of changes that the write methods notify on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	public int update(final Uri uri,
			final ContentValues values, final String selection,
			final String[] selectionArgs) {
		final SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

		// The caller's values are changed in place here and below, so the object passed in
		// afterwards carries mdate, completion and order edits.
		if (!values.containsKey("mdate")) {
			values.put("mdate", System.currentTimeMillis());
		}

		boolean setReminder = false;
		boolean cancelReminder = false;

		writableDatabase.beginTransaction();
		int update = 0;
		try {
			switch (TasksProvider.uriMatcher.match(uri)) {
			case 1:
				// Collection updates skip all completion, recurrence and reminder handling.
				update = writableDatabase.update("tasks", values, selection, selectionArgs);
				writableDatabase.setTransactionSuccessful();
				break;
			case 2:{
				final String taskId = uri.getPathSegments().get(1);
				final Task task = loadTask(taskId);
				Task addedTask = null;
				final boolean completed = values.containsKey("status") && values.getAsInteger("status") == 2;

				// Runs only on a change from not completed to completed; setting status 2 on an
				// already completed task does not reset its date.
				if (task.status != 2 && completed) {
					if (values.containsKey("datecompl") && values.get("datecompl") == null) {
						values.remove("datecompl");
					}
					if (!values.containsKey("datecompl")) {
						values.put("datecompl", DateUtils.localFieldsToUtcDate(DateUtils.startOfToday()).getTime());
					}
					boolean recur;
					if (values.containsKey("isrecur")) {
						recur = (values.getAsInteger("isrecur") != 0);
					}
					else {
						recur = task.recurring;
					}
					// Only the current head (ordr 0) of a series moves when completed; it drops
					// below the series minimum, so orders 0 and -1 give it -2.
					if (recur && task.parentId > 0L && task.order == 0L) {
						final long minOrder = minOrder(task.parentId, writableDatabase);
						values.put("ordr", minOrder - 1L);
						// The next occurrence is a copy with rescheduled dates, status 0 and zero
						// percent, inserted after the row update below.
						addedTask = task.copy();
						addedTask.rescheduleDates();
						addedTask.status = 0;
						addedTask.percentComplete = 0;

						final Task nextOccurrence = addedTask.copy();
						// A further copy passes through updateRecurrence; its start date, else due
						// date, else the current time is compared with recurEndDate, and when it
						// is later and the series does not repeat forever, no occurrence is
						// inserted.
						nextOccurrence.updateRecurrence(nextOccurrence.recurEndDate != null);
						Date startDate = nextOccurrence.startDate;
						if (startDate == null) {
							startDate = nextOccurrence.dueDate;
						}
						if (startDate == null) {
							startDate = new Date();
						}
						if (!addedTask.isRepeatingForever() && startDate.after(nextOccurrence.recurEndDate)) {
							addedTask = null;
						}
					}
					cancelReminder = true;
				}
				else if ((task.status == 2) && (values.containsKey("status")) && (values.getAsInteger("status") != 2)) {
					values.putNull("datecompl");
					setReminder = true;
				}
				else if (task.status != 2 && (values.containsKey("status") && values.getAsInteger("status") != 2 || !values.containsKey("status"))) {
					// task is not completed and is not being completed
					long oldTriggerTime = -1L;
					// Reminder state starts from the stored task and is overridden by remset and
					// remtime in values; no reminder means trigger time -1.
					boolean setNewNotification = task.reminderSet;
					if (task.reminderSet && task.reminderTime != null) {
						oldTriggerTime = task.reminderTime.getTime();
					}
					// Example: a stored reminder at T1 and values with remtime T2 and no remset
					// give old T1 and new T2, so the old alarm is cancelled and a new one set.
					long newTriggerTime = oldTriggerTime;
					if (values.containsKey("remset")) {
						setNewNotification = (values.getAsInteger("remset") != 0);
					}
					if (values.containsKey("remtime")) {
						if (values.get("remtime") == null) {
							newTriggerTime = -1L;
						}else {
							newTriggerTime = values.getAsLong("remtime");
						}
					}
					if (!setNewNotification) {
						newTriggerTime = -1L;
					}
					if (task.reminderSet && !setNewNotification) {
						// remove notification
						cancelReminder = true;
					}else if(oldTriggerTime > 0L && newTriggerTime>0L && newTriggerTime!=oldTriggerTime) {
					// reminder time was changed, remove old and reschedule
						cancelReminder = true;
						setReminder = true;
					}else if (!task.reminderSet && setNewNotification) {
						// reminder was set
						setReminder = true;
					}
				}
				// A task made recurring for the first time with no parent becomes the root of its
				// own series.
				if (!task.recurring && values.containsKey("isrecur") && values.getAsInteger("isrecur") == 1 && task.parentId == 0L) {
					values.put("parid", taskId);
					values.put("ordr", 0);
				}
				// Completion forces 100 percent; a non-completed status with 100 percent, stored
				// or given, is lowered to 50 so the two fields agree.
				if (values.containsKey("status")) {
					if ((values.getAsInteger("status") == 2)) {
						values.put("prccompl", 100);
					}
				}
				if(values.containsKey("status")) {
					if ((values.getAsInteger("status") != 2)) {
						int percentCompl = task.percentComplete;
						if (values.containsKey("prccompl")) {
							percentCompl = values.getAsInteger("prccompl");
						}
						if (percentCompl == 100) {
							values.put("prccompl", 50);
						}
					}
				}
				// Same id-plus-selection filter as in delete.
				update = writableDatabase.update("tasks", values, "_id=" + taskId + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")), selectionArgs);
				if (addedTask != null) {
					final ContentValues contentValues = addedTask.toContentValues();
					contentValues.put("mdate", System.currentTimeMillis());
					// The new row's id is what its reminder is scheduled for.
					long insert = writableDatabase.insert("tasks", "subject", contentValues);
					if (addedTask.reminderSet && !addedTask.isCompleted()) {
						Notifications.setNotification(getContext(), insert);
					}
				}

				// Reminders change after success is marked, cancel before set, so a changed time
				// ends with only the new alarm.
				writableDatabase.setTransactionSuccessful();
				if (cancelReminder) {
					Notifications.cancelNotification(getContext(), 1L, Long.parseLong(taskId), true);
				}
				if (setReminder) { //regenerate
					Notifications.setNotification(getContext(), Long.parseLong(taskId));
				}
			}
			break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		finally {
			writableDatabase.endTransaction();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		SyncAlarm.scheduleRefresh(getContext());

		return update;
	}

	/**
	 * Lowest ordr among a parent's rows; MIN always yields one row, and a NULL result when no row
	 * matches reads as 0 from getLong.
	 */
	private static long minOrder(final long parentId, final SQLiteDatabase db) {
		final Cursor cursor = db.rawQuery("SELECT MIN(ordr) FROM tasks WHERE parid=" + parentId, null);
		long min;
		if (cursor.moveToFirst()) {
			min = cursor.getLong(0);
		}
		else {
			min = 0L;
		}
		cursor.close();
		return min;
	}

	/**
	 * Reads one task by id into a Task, with the same projection map as query.
	 */
	private Task loadTask(final String taskId) {
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("tasks");
		builder.setProjectionMap(TasksProvider.projectionMap);
		builder.appendWhere("_id=" + taskId);
		final SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		Task task;
		try {
			cursor = builder.query(readableDatabase, Task.projection, null, null, null, null, null);
			task = new Task();
			task.loadFromCursor(cursor, true);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return task;
	}
}
