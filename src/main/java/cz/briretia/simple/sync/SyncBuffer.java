/*
 * Batches file entries and writes them under the storage id in one insertFileList call. flush
 * returns true when the list is empty or the write succeeds, and a successful write clears the
 * list. Any exception is logged and flush returns false, keeping the entries for another try.
 */
package cz.briretia.simple.sync;

import android.util.Log;

import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.util.Interruption;

import java.util.ArrayList;

final class SyncBuffer {
	ArrayList<FileEntry> pending;
	final LocalSync owner;
	LocalSyncClient writer;	
	long id;
	long lastId;
	
	public SyncBuffer(LocalSync owner, LocalSyncClient writer, long storageId) {
		this.owner = owner;
		lastId = -1;
		this.writer = writer;
		this.id = storageId;
		pending = new ArrayList<FileEntry>();
	}
	
	public final boolean flush() {
		//hand the pending entries over to the writer
		
		if(pending.size() == 0)
			return true;
		
		Interruption.checkInterrupted();
		
		try {
			writer.insertFileList(id, pending);
		} catch(Exception e) {
			Log.e("LocalSync", "could not flush buffer", e);
			return false;
		}
		
		pending.clear();
		return true;
	}
		
}
