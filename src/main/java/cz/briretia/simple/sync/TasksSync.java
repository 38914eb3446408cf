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
		// Value stored in the SyncDb type column for tasks.
		return 3;
	}

	TaskBatch batch;
	
	@Override
	public boolean beginSync(LocalSyncClient client, long syncId) {
		// Always returns true, so uploadChanges sends tasks through a ChangeBatch.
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
		Cursor local0 = null;
		try {
			local0 = context.getContentResolver().query(TasksProvider.CONTENT_URI, idMdateColumns, null, null, null);
			local0.moveToFirst();
			while (!local0.isAfterLast()) {
				local.add(local0.getLong(0));
				local0.moveToNext();
			}
		}
		finally {
			if (local0 != null)
				local0.close();
		}
		return local;
	}
	@Override
	public long getModifiedDate(long localId) {
		long modifiedDate = 0;
			Uri noteUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, localId);
			Cursor ddd = context.getContentResolver().query(noteUri, idMdateColumns, null, null, null);
			if (ddd.getCount() > 0) {
				ddd.moveToFirst();
				modifiedDate = ddd.getLong(1);
			}
			ddd.close();
		return modifiedDate;	
	}
	@Override
	public int queueChange(LocalSyncClient client, long syncId, long localId) {
		Uri listUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, localId);
		Cursor notes_query = null;
		try {
			notes_query = context.getContentResolver().query(listUri,
					Task.projection, null, null, null);			
			if (notes_query.getCount() == 0) {
				return -1;
			}
			Task loadedNote = new Task();
			if (!loadedNote.loadFromCursor(notes_query, true)) {
				return -1;
			}
			TaskBatch pending = batch;
			pending.tasks.add(new TaskItem(localId, loadedNote));
			// send the batch once it holds 20 tasks
			boolean queued = pending.tasks.size() >= 20 ? pending.flush() : true;
			return queued ? 0 : -1;
		}
		finally {
			if (notes_query != null)
				notes_query.close();
		}
	
	}
	@Override
	public long saveItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException {
		Task cm = client.getTask(syncId, item.remoteId);
		if (cm == null)
			return -1;
		// Any parent link from the server is dropped here and rebuilt below from local data.
		boolean isChild = cm.parentId > 0;
		cm.parentId =  0;
		if (item.id <= 0)	{
			// New top-level tasks get order -1.
			if (!isChild)
				cm.order = -1;
			ContentValues cv = cm.toContentValues();
			if (isChild)
				cv.remove("parid");
			// The second path segment of the inserted uri is the new row id.
			return Long.valueOf(context.getContentResolver().insert(TasksProvider.CONTENT_URI, cv).getPathSegments().get(1));
		}
		Task desc = Task.loadTask(context, item.id);
		if (desc == null) //lets fail all of it
			return -1;
		// A remote child keeps its local parent, or becomes a child of the item itself when that
		// item has no parent.
		if (isChild)
			if (desc.parentId > 0)
				cm.parentId = desc.parentId;
			else
				cm.parentId = item.id;
		else 
			{cm.order = desc.order; if (cm.order == 0) cm.order = -1;}
		ContentValues cv = cm.toContentValues();
		
		// A row with a parent and order 0 counts as a search entry.
		boolean isSearch = desc.parentId > 0 && desc.order == 0;
		// A recurring local task that became a remote child is unpaired and a resync is forced
		// rather than being updated.
		if (desc.recurring && !isSearch && isChild)	{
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
		// A new or unchanged remote id is paired normally. Any other remote id drops the record
		// and forces a resync.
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
		Cursor notes_query = null;
		try {
			Uri listUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, item.id);
			notes_query = context.getContentResolver().query(listUri,
					Task.projection, null, null, null);			
			if (notes_query.getCount() == 0) {
				return null;
			}
			Task loadedNote = new Task();
			if (!loadedNote.loadFromCursor(notes_query, true)) {
				return null;
			}
			return client.setTask(syncId, item, loadedNote);
		
		}
		finally {
			if (notes_query != null)
				notes_query.close();
		}
	
	}

}
