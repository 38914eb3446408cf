/*
 * One sync log row as reconcile sees it: log id, recorded modification date, and whether a remote
 * id is set.
 */
package cz.briretia.simple.sync;

public final class SyncItem {
	public long syncId, modifiedDate;
	boolean hasRemoteId;
	public SyncItem(long syncId, long modifiedDate, boolean hasRemoteId) {
		this.syncId = syncId;
		this.modifiedDate = modifiedDate;
		this.hasRemoteId = hasRemoteId;
	}
}
