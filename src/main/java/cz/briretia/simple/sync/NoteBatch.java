/*
 * Collects NoteItems for one sync session and sends them together in one insertNotes call when
 * flushed.
 */
package cz.briretia.simple.sync;

import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteItem;

import java.util.ArrayList;

final class NoteBatch {
	public NoteBatch(NotesSync owner, LocalSyncClient connection, long sessionId) {
		this.owner = owner;
		this.connection = connection;
		this.sessionId = sessionId;
		pending = new ArrayList<NoteItem>();
	}
	
	/**
	 * An empty batch counts as success; on any exception the items stay queued, so a later flush
	 * resends them.
	 */
	public final boolean flush() {
		if (pending.size() == 0)
			return true;
		
		try {
			connection.insertNotes(sessionId, pending);
			pending.clear();
			
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	ArrayList<NoteItem> pending;
	long sessionId;
	LocalSyncClient connection;
	final NotesSync owner;
}
