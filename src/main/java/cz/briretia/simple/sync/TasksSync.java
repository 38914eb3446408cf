/*
 * Applies the sync logic of ItemSync to tasks stored through TasksProvider, as log type 3.
 * beginSync creates a TaskBatch that queueChange fills with full task contents and flushPending
 * sends at the end of an upload, so beginSync has to run before either of them. saveItem writes
 * incoming remote tasks locally, and getRemoteId sends local tasks out. updateItem is overridden
 * to force a resync when the server's remote id for a task no longer matches the logged one.
 */
package cz.briretia.simple.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;
import cz.briretia.simple.localsync.TaskItem;
import cz.briretia.simple.tasks.Task;
import cz.briretia.simple.tasks.TasksProvider;

import java.util.HashSet;
import java.util.Set;

public final class TasksSync extends ItemSync {
	public TasksSync(Context c, long accountId) {
		super(c, accountId);
	}

	@Override
	public int getType() {
		return 3;
	}

	/**
	 * Null until beginSync runs; queueChange and flushPending use it without a check.
	 */
	TaskBatch batch;
	
	@Override
	public boolean beginSync(LocalSyncClient client, long syncId) {
		batch = new TaskBatch(this, client, syncId);
		return true;
	}
	@Override
	public int flushPending() {
		return batch.flush() ? 0 : -1;
	}
	@Override
	public Cursor queryLocal() {
		return context.getContentResolver().query(TasksProvider.CONTENT_URI, idMdateColumns,
				null, null, null);
	}

	@Override
	public Set<Long> getLocalIds() {
		HashSet<Long> local = new HashSet<Long>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(TasksProvider.CONTENT_URI, idMdateColumns, null, null, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				local.add(cursor.getLong(0));
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		return local;
	}
	@Override
	public long getModifiedDate(long localId) {
		long modifiedDate = 0;
			Uri taskUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, localId);
			Cursor cursor = context.getContentResolver().query(taskUri, idMdateColumns, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				modifiedDate = cursor.getLong(1);
			}
			cursor.close();
		return modifiedDate;	
	}
	@Override
	public int queueChange(LocalSyncClient client, long syncId, long localId) {
		Uri taskUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, localId);
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(taskUri,
					Task.projection, null, null, null);			
			if (cursor.getCount() == 0) {
				return -1;
			}
			Task loadedTask = new Task();
			if (!loadedTask.loadFromCursor(cursor, true)) {
				return -1;
			}
			batch.tasks.add(new TaskItem(localId, loadedTask));
			// send the batch once it holds 20 tasks
			boolean queued = batch.tasks.size() >= 20 ? batch.flush() : true;
			return queued ? 0 : -1;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	
	}
	@Override
	public long saveItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException {
		Task remoteTask = client.getTask(syncId, item.remoteId);
		if (remoteTask == null)
			return -1;
		boolean isChild = remoteTask.parentId > 0;
		remoteTask.parentId =  0;
		if (item.id <= 0)	{
			if (!isChild)
				remoteTask.order = -1;
			ContentValues cv = remoteTask.toContentValues();
			if (isChild)
				cv.remove("parid");
			return Long.valueOf(context.getContentResolver().insert(TasksProvider.CONTENT_URI, cv).getPathSegments().get(1));
		}
		Task localTask = Task.loadTask(context, item.id);
		if (localTask == null) //lets fail all of it
			return -1;
		if (isChild)
			if (localTask.parentId > 0)
				remoteTask.parentId = localTask.parentId;
			else
				remoteTask.parentId = item.id;
		else 
			{remoteTask.order = localTask.order; if (remoteTask.order == 0) remoteTask.order = -1;}
		ContentValues cv = remoteTask.toContentValues();
		
		// A recurring local task that is not a search entry (parent set and order 0) cannot take a
		// child remote task: the pairing is removed and the whole sync restarts.
		boolean isSearch = localTask.parentId > 0 && localTask.order == 0;
		if (localTask.recurring && !isSearch && isChild)	{
			//unpair the item and resync
			removeRemoteItem(client, syncId, new NoteKey(item.id, item.remoteId, 1));
			throw new SyncDirException();
		}
		Uri updateUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, item.id);
		context.getContentResolver().update(updateUri, cv, null, null);
		return item.id;
	}
	@Override
	public void deleteLocal(NoteKey item) {
		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, item.id);
		context.getContentResolver().delete(uri, null, null);
	}
	@Override
	public boolean pushItem(LocalSyncClient client, long syncId, NoteKey item) {
		return client.deleteTask(syncId, item);
	}
	@Override
	boolean updateItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException {
		String remoteId = getRemoteId(client, syncId, item);
		boolean fixId = !TextUtils.isEmpty(remoteId) && TextUtils.isEmpty(item.remoteId);
		//why did that fail? returning
		if (remoteId == null) {
			return false;
		}
		if (TextUtils.isEmpty(remoteId) && TextUtils.isEmpty(item.remoteId))
			//nothing happened
			return false;
		if (remoteId.equals(item.remoteId) || TextUtils.isEmpty(item.remoteId))
			return pairItem(client, syncId, new NoteKey(item.id, remoteId, 1), false, fixId);
		else {
			//the remote id changed: drop the sync record and resync
			SyncDb.deleteLogs(context, "iid=" + item.id + " AND accid=" + accountId + " AND type=3", null);

			throw new SyncDirException();
		}		
	}
	@Override
	public String getRemoteId(LocalSyncClient client, long syncId, NoteKey item) {
		if (item.id <= 0) 
			return null;
		//load the local task and send it
		Cursor cursor = null;
		try {
			Uri taskUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, item.id);
			cursor = context.getContentResolver().query(taskUri,
					Task.projection, null, null, null);			
			if (cursor.getCount() == 0) {
				return null;
			}
			Task loadedTask = new Task();
			if (!loadedTask.loadFromCursor(cursor, true)) {
				return null;
			}
			return client.setTask(syncId, item, loadedTask);
		
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	
	}

}
