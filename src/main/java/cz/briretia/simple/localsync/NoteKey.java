package cz.briretia.simple.localsync;

/**
 * One item of a change list: the phone's id (0 or less when the phone has none yet), the station's
 * id (fid) and the action.
 */
public final class NoteKey {
	public long id;
	public String remoteId;
	public int action;

	public NoteKey(long id, String remoteId, int action) {
		this.id = id;
		this.remoteId = remoteId;
		this.action = action;
	}
}
