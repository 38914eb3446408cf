/*
 * Keeps a sync log table, reached through SyncDb, in step with the local items of one type and
 * account, and drives both directions of a sync against a LocalSyncClient. reconcile compares
 * local items with the log and marks rows as changed (act 1) or removed (act 2). uploadChanges
 * then sends those rows, and item contents through queueChange, in batches when beginSync opens
 * them. doChanges has the server compute its change list, waits for it and applies each entry
 * through pairItem, createRemoteItem, updateItem or removeItem. Subclasses supply item storage and
 * remote calls through the abstract methods.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cz.briretia.simple.R;
import cz.briretia.simple.localsync.ChangeItem;
import cz.briretia.simple.localsync.Command;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteKey;
import cz.briretia.simple.util.Interruption;
import cz.briretia.simple.util.SyncAbortedException;
import org.xmlrpc.client.XmlRpcException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class ItemSync {
	/**
	 * Projection for local item queries; reconcile reads column 0 as the local id and column 1 as
	 * the modification date.
	 */
	public static final String[] idMdateColumns = new String[] {"_id", "mdate"};
	/**
	 * Log rows are read by index, so this order matters: 0 log id, 2 local item id, 3 modification
	 * date, 4 remote id, 5 action.
	 */
	public static final String[] fullColumns = new String[] {"_id", "type", "iid", "mdate", "fid", "act", "accid"};
	public static final String[] localColumns = new String[] {"_id", "type", "iid", "mdate", "fid", "act", "accid"};
	protected Context context;
	protected long accountId;

	/**
	 * Set by doChanges when a SyncDirException asks for the whole sync to be repeated.
	 */
	public boolean resyncNeeded = false;
	public ItemSync(Context c, long accountId) {
		this.context = c;
		this.accountId = accountId;
	}

	/**
	 * Works in two passes. First each local item is matched by local id against the log: with no
	 * row a new row with act 1 is inserted, with a different date the row gets the new date and
	 * act 1, and with an equal date nothing changes. Then each logged id that no longer exists
	 * locally is dropped from the log if it never got a remote id, or is set to act 2 so the
	 * upload removes it remotely.
	 */
	public void reconcile() {
		long type = getType();
		Cursor local = queryLocal();
		local.moveToFirst();
		HashMap<Long, SyncItem> sync = new HashMap<Long, SyncItem>();
		Cursor records = null;
		try	{
			records = SyncDb.queryLogs(context, 
				fullColumns,
				"type=" + String.valueOf(type) + " AND accid=" + String.valueOf(accountId),
				null);
			records.moveToFirst();
			while (!records.isAfterLast())
			{
				// Keyed by local item id (iid); hasRemoteId is true when fid is not null.
				sync.put(records.getLong(2), new SyncItem(records.getLong(0), records.getLong(3), !records.isNull(4)));
				records.moveToNext();
			}			
		}
		finally {
			if (records != null)
				records.close();
		}
		long localId, modifiedDate, syncId;
		while (!local.isAfterLast()) {
			localId = local.getLong(0);
			modifiedDate = local.getLong(1);
			int mode = 0;
			// Example: local item 5 with date 100 and a log row for item 5 with date 90 gives mode
			// 2, so that row gets date 100 and act 1.
			if (!sync.containsKey(localId))
				{ mode = 1; syncId = 0;	}
			else {
				SyncItem si = sync.get(localId);
				syncId = si.syncId;
				if (si.modifiedDate != modifiedDate)
					{ mode = 2; }
				else 
					mode = 0;
			}
			if (mode > 0) {
				ContentValues cv = new ContentValues();
				cv.put("mdate", modifiedDate);
				cv.put("act", 1);
				if (mode == 1) {
					cv.put("type", type);
					cv.put("iid", localId);
					cv.put("accid", accountId);
					SyncDb.insertLogEntry(context, cv);
				}
				else
					SyncDb.updateLog(context, cv, null, null, syncId);
			}
			local.moveToNext();
		}
		local.close();
		try {
			Set<Long> localIds = getLocalIds();
			
			Set<Long> syncItems = sync.keySet();
			for (long v : syncItems) {
				SyncItem item = sync.get(v);
				syncId = item.syncId;
				if (!localIds.contains(v)) {
					if (!item.hasRemoteId) {
						SyncDb.deleteLog(context, syncId);
					}
					else {
						ContentValues cv = new ContentValues();			
						cv.put("act", 2);
						SyncDb.updateLog(context, cv, null, null, syncId);
					}
				}
			}
		}
		finally {
			local.close();
		}

	}

	/**
	 * Sends every logged row of this type and account with a nonzero date and action. Each row's
	 * local id and action go to the server directly, or through a ChangeBatch when beginSync
	 * returns true. Rows that are not removals (action other than 2) also queue the item's content
	 * through queueChange. Returns true only if the loop ends without an XmlRpcException and both
	 * the change batch and flushPending succeed.
	 */
	boolean uploadChanges(LocalSyncClient client, long syncId) {
		ChangeBatch batch = null;
		if (beginSync(client, syncId))
			batch = new ChangeBatch(this, client, syncId);
		Cursor changed = null;
		boolean added = false;
		int flushed;
		try {
			changed = SyncDb.queryLogs(context, fullColumns, 
				"type=" + String.valueOf(getType()) + " AND accid=" + String.valueOf(accountId) + " AND mdate<>0 AND act<>0", 
				null);
			changed.moveToFirst();
			int command, companionId;
			long localId;
			while (!changed.isAfterLast()) {
				localId = changed.getLong(2);
				command = changed.getInt(5);
				if (batch == null) {
					client.insertChangeItem(syncId, localId, command);
				}
				else {
					batch.addChange(new ChangeItem(localId, command));
				}
				if (command != 2) {
					companionId = queueChange(client, syncId, localId);
					// A negative result ends the upload with false, and the finally block still
					// sends what was batched.
					if (companionId < 0)
						return false;
				}
				changed.moveToNext();
			}
			added = true;
		}
		catch (XmlRpcException ex) {
			Log.e("LocalSync", "error while sending changes", ex);
		}
		finally {
			if (changed != null)
				changed.close();
			// pending batched changes are always sent; a failed send fails the upload
			if (batch != null && !batch.flush())
				return false;
			// Runs after the change batch is sent, so the server gets the change items before the
			// subclass's pending content.
			flushed = flushPending();
		}
		return added && flushed >= 0;
	}

	/**
	 * The default has nothing pending; a negative value makes uploadChanges fail.
	 */
	public int flushPending() {
		return 0;
	}

	public void endSync(LocalSyncClient client, long syncId) throws XmlRpcException {
	}

	/**
	 * Returning true makes uploadChanges batch change items; the default sends each one in its own
	 * call.
	 */
	public boolean beginSync(LocalSyncClient client, long syncId) {
		return false;
	}

	/**
	 * Unpairs the item on the server by sending its local id with an empty remote id. A reply id
	 * of 0 counts as success and deletes the item's log rows. An XmlRpcException becomes a reply
	 * with id -1, so it fails.
	 */
	boolean removeRemoteItem(LocalSyncClient client, long syncId, NoteKey item) {
		if (item.id <= 0)
			return false;
		Command newItem;
		try{
			newItem = client.pairItem(syncId, new NoteKey(item.id, "", item.action));
		}
		catch (XmlRpcException e) {
			newItem = new Command(-1, e.getMessage());
		}
		boolean successfull = (newItem.id == 0);
		if (successfull)
			SyncDb.deleteLogs(context, "iid=" + item.id + " AND accid=" + accountId + " AND type=" + getType(),
					null);
		return successfull;
	}

	/**
	 * Records the link between a local id and a remote id, then reports it to the server. With
	 * save a log row is inserted, otherwise the existing rows for the item are updated; either way
	 * act becomes 0 and the date is the item's current one. The server gets the local id only when
	 * clientChanged, else 0. A negative reply id, including a failed call, clears fid and sets act
	 * back to 1, so the next upload sends the item again.
	 */
	boolean pairItem(LocalSyncClient client, long syncId, NoteKey item, boolean save, boolean clientChanged) {
		if (item.id <= 0 || TextUtils.isEmpty(item.remoteId))
			return false;
		else {
			ContentValues cv = null;
			if (save) {
				cv = new ContentValues();
				cv.put("act", 0);
				cv.put("accid", accountId);				
				cv.put("fid", item.remoteId);
				cv.put("iid", item.id);
				cv.put("type", getType());
				cv.put("mdate", getModifiedDate(item.id));
				SyncDb.insertLogEntry(context, cv);
			}
			else {
				cv = new ContentValues();
				cv.put("fid", item.remoteId);
				cv.put("act", 0);
				cv.put("mdate", getModifiedDate(item.id));
				SyncDb.updateLogs(context, cv,
						"iid=" + item.id + " AND type=" + getType() + " AND accid=" + String.valueOf(accountId),
						null);
			}
			Command newItem;
			try {
				newItem = client.pairItem(syncId, new NoteKey(clientChanged ? item.id : 0, item.remoteId, item.action));
			}
			catch (XmlRpcException e) {
				Log.e("LocalSync", "could not pair item", e);
				newItem = new Command(-1, e.getMessage());
			}
			boolean failed = (newItem.id < 0);
			if (failed) {
				cv.clear();
				cv.putNull("fid");
				cv.put("act", 1);
				SyncDb.updateLogs(context, cv,
						"iid=" + item.id + " AND type=" + getType() + " AND accid=" + String.valueOf(accountId),
						null);
				return false;
			}
			return true;
		}
	}

	/**
	 * Stores the remote item locally through saveItem, and a result of 0 or less fails. A new item
	 * (id 0 or less) is paired under its freshly saved local id with a new log row, while an
	 * existing item updates its row. The pairing result does not change the return value.
	 */
	boolean createRemoteItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException {
		//save item
		long localId = saveItem(client, syncId, item);
		//why did that fail? returning
		if (localId <= 0)	
			return false;
		pairItem(client, syncId, new NoteKey(item.id > 0 ? item.id : localId, item.remoteId, 1), item.id <= 0, item.id <= 0);
		return true;
		
	}

	/**
	 * Sends the local item through getRemoteId. A null result fails, and so does an empty one when
	 * the change carried no remote id either. The pairing reports the local id to the server only
	 * when the returned remote id differs from the one in the change.
	 */
	boolean updateItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException {
		//save item and return its remote id
		String remoteId = getRemoteId(client, syncId, item);
		if (remoteId == null) {
			//why did that fail? returning
			return false;
		}
		if (TextUtils.isEmpty(remoteId) && TextUtils.isEmpty(item.remoteId))
			return false;
		boolean fixId = !item.remoteId.equals(remoteId);
		return pairItem(client, syncId, new NoteKey(item.id, remoteId, 1), false, fixId);
	}

	/**
	 * The server removal comes first, and a failure there stops before anything local is deleted.
	 */
	boolean removeItem(LocalSyncClient client, long syncId, NoteKey item) {
		//the item has a remote id, so remove it remotely first
		if (!TextUtils.isEmpty(item.remoteId)) {
			//lets try to remove it
			if (!pushItem(client, syncId, item))	{
				//why did that fail? returning
				return false;
			}
		}
		//delete the local item and its sync record
		if (item.id > 0) {
			deleteLocal(item);
			SyncDb.deleteLogs(context, "iid=" + item.id + " AND accid=" + accountId + " AND type=" + getType(), null);
		}
		return true;
	}

	/**
	 * Has the server compute its change list, then polls getRequestStatus once a second while the
	 * status equals the value calculateChangeList returned, for at most 1200 polls (about 20
	 * minutes). A negative status fails; a status still unchanged after the limit aborts the sync.
	 * The list is then read page by page, and each entry is applied by its action: 1 pair, 2
	 * create locally, 3 update, 4 remove. Any entry that is not processed, including an unknown
	 * action, ends the method with false.
	 */
	public boolean doChanges(LocalSyncClient client, long syncId) {
		int calcSyncId;
		try {
			calcSyncId = client.calculateChangeList(syncId);
		}
		catch (XmlRpcException e) {
			Log.e("LocalSync", "calculate change list", e);
			return false;
		}
		try {
			int status = -1;
			int waitCounter = 0;
			for (; waitCounter < 1200; waitCounter++) {
				try {
					status = client.getRequestStatus(syncId);
					if (status == calcSyncId)
						Thread.sleep(1000);
					else 
						break;
					// Reached only after a sleep, because a changed status breaks out of the loop
					// first.
					Interruption.checkInterrupted();
				}
				catch (XmlRpcException e) {
					Log.e("LocalSync", "waiting calc response", e);
					return false;
				}
				catch (InterruptedException x) {
					Log.e("LocalSync", "doChanges has been interrupted");
					throw new SyncAbortedException();
				}
			}
			if (status < 0) {
				Log.e("LocalSync", "returning because response failed, status=" + status);
				return false;
			}
			if (status == calcSyncId) {
				throw new SyncAbortedException(context.getString(R.string.outlook_slow));
			}
			//now we can get item count
			int count = client.getChangeListSize(syncId);
			Log.d("LocalSync", "changes list size is " + count);
			if (count == 0)
				return true;
			// Example: the first request passes 0 and 99; if 99 items come back, i becomes 99 and
			// the next request passes 99 and 198.
			int takeCount = 99;
			for (int i = 0; i < count;) {
				try {
					ArrayList<NoteKey> items = client.getChangeList(syncId, i, takeCount);
					
					for (NoteKey itemChanged : items) {
						boolean processed;
						switch (itemChanged.action) {
							case 1:
								processed = pairItem(client, syncId, itemChanged, false, true);
								break;
							case 2:
								processed = createRemoteItem(client, syncId, itemChanged);
								break;
							case 3:
								processed = updateItem(client, syncId, itemChanged);
								break;
							case 4:
								processed = removeItem(client, syncId, itemChanged);
								break;
							default:
								processed = false;
								break;
						}
						if (!processed)	{
							Log.e("LocalSync", "could not process change, action=" + itemChanged.action);
							return false;
						}
						Interruption.checkInterrupted();
					}
					i += items.size();
					takeCount = i + 100 - 1;
				}
				catch (SyncDirException e) {
					Log.w("LocalSync", "protocol resync");
					try { Thread.sleep(1000); } catch (InterruptedException x) { throw new SyncAbortedException(); }
					resyncNeeded = true;
					return true;
				}
			}
			return true;

		}
		catch (XmlRpcException e) {
			Log.e("LocalSync", "do changes", e);
			return false;
		}

	}

	//Abstract methods
	public abstract int getType();
	/**
	 * All local ids of this type; reconcile uses them to find logged items that were deleted
	 * locally.
	 */
	public abstract Set<Long> getLocalIds();
	public abstract Cursor queryLocal();
	public abstract long getModifiedDate(long localId);
	/**
	 * Must return a negative value on failure, which stops uploadChanges.
	 */
	public abstract int queueChange(LocalSyncClient client, long syncId, long localId);
	/**
	 * Returns the local id of the stored item, or 0 or less on failure; SyncDirException makes
	 * doChanges ask for a resync.
	 */
	public abstract long saveItem(LocalSyncClient client, long syncId, NoteKey item) throws SyncDirException;
	public abstract void deleteLocal(NoteKey item);
	/**
	 * Returns null on failure; otherwise updateItem takes the result as the item's remote id.
	 */
	public abstract String getRemoteId(LocalSyncClient client, long syncId, NoteKey item);
	public abstract boolean pushItem(LocalSyncClient client, long syncId, NoteKey item);
}
