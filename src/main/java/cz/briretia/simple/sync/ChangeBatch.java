/*
 * Collects change items and sends them to the server through insertChangeItems, flushing by itself
 * once 20 are pending; ItemSync.uploadChanges adds the items and flushes whatever remains at the
 * end.
 */
package cz.briretia.simple.sync;

import cz.briretia.simple.localsync.ChangeItem;
import cz.briretia.simple.localsync.LocalSyncClient;

import java.util.ArrayList;

@SuppressWarnings("unused")
final class ChangeBatch {
	final ItemSync owner;
	LocalSyncClient server;
	ArrayList<ChangeItem> pending;
	long syncId;
	public ChangeBatch(ItemSync owner, LocalSyncClient server, long syncId) {
		this.owner = owner;
		this.server = server;
		this.syncId = syncId;
		pending = new ArrayList<ChangeItem>();
	}
	
	/**
	 * On failure the list is kept, so a later flush resends the same items; an empty list succeeds
	 * without a call.
	 */
	public final boolean flush() {
		if (pending.size() == 0)
			return true;
		try {
			server.insertChangeItems(syncId, pending);
		}
		catch (Exception e) {
			return false;
		}
		pending.clear();
		return true;
	}
	
	public final boolean addChange(ChangeItem item) {
		pending.add(item);
		if (pending.size() >= 20)
			return flush();
		return true;	
	}
}
