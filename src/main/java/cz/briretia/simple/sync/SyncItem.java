package cz.briretia.simple.sync;

/**
 * One SyncDb record: its row _id, the stored mdate, and whether fid is set.
 */
public final class SyncItem {
	public long localId, modifiedDate;
	boolean hasRemoteId;
	public SyncItem(long localId, long modifiedDate, boolean hasRemoteId) {
		this.localId = localId;
		this.modifiedDate = modifiedDate;
		this.hasRemoteId = hasRemoteId;
	}
}
