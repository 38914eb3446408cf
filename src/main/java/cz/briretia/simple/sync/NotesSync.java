/*
 * Adapts the notes content provider to ItemSync as type 1. Outgoing changes are read from the
 * provider and queued in a NoteBatch, incoming notes are fetched over the connection and inserted
 * or updated locally, and local ids and modified dates come from queries with idMdateColumns.
 * beginSync must run before queueChange or flushPending, because it creates the batch they use,
 * and each call to it replaces that batch.
 */
package cz.briretia.simple.sync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.NoteItem;
import cz.briretia.simple.localsync.NoteKey;
import cz.briretia.simple.notes.NoteData;
import cz.briretia.simple.notes.NotesProvider;

import java.util.HashSet;
import java.util.Set;

public final class NotesSync extends ItemSync {

	/**
	 * Column order matters: queueChange and getRemoteId read index 0 as text and index 1 as cats.
	 */
	private static final String[] projection = new String[] {
		"text",
		"cats"
	};
	
	public NotesSync(Context context, long accountId) {
		super(context, accountId);
	}

	@Override
	public final int getType() {
		return 1;
	}

	@Override
	public final int queueChange(LocalSyncClient connection, long sessionId, long id) {
		Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id);
		Cursor c = null;
		boolean status = false;
		try {
			c = context.getContentResolver().query(uri, projection, null, null, null);
			// A missing note returns -1 without touching the batch.
			if (c.getCount() == 0)
				return -1;
			
			c.moveToFirst();
			batch.pending.add(new NoteItem(id, c.getString(0), c.getString(1)));
			status = true;
			// send the queued notes once the batch is full
			if (batch.pending.size() >= 20)
				status = batch.flush();
			
			// Below 20 items this returns 0 without any network call; at 20, a failed flush
			// returns -1 and the items stay pending.
			return status ? 0 : -1;
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	@Override
	public final boolean beginSync(LocalSyncClient connection, long sessionId) {
		batch = new NoteBatch(this, connection, sessionId);
		return true;
	}
	
	@Override
	public final int flushPending() {
		return batch.flush() ? 0 : -1;
	}

	@Override
	public final Cursor queryLocal() {
		return context.getContentResolver().query(NotesProvider.CONTENT_URI, idMdateColumns, null, null, null);
	}

	@Override
	public final long saveItem(LocalSyncClient connection, long sessionId, NoteKey nk) {
		NoteData note = connection.getNote(sessionId, nk.remoteId);
		// A null reply returns -1 and leaves the provider unchanged.
		if (note == null)
			return -1L;
		
		ContentValues cv = new ContentValues();
		cv.put("text", note.text);
		cv.put("cats", note.cats);
		
		// A non-positive local id means a new note. Its id is parsed from the second path segment
		// of the inserted URI, so a path /x/42 gives 42; otherwise the existing row is updated and
		// its id returned.
		if (nk.id <= 0) {
			Uri uri = context.getContentResolver().insert(NotesProvider.CONTENT_URI, cv);
			return Long.valueOf(uri.getPathSegments().get(1));
		} else {
			Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, nk.id);
			context.getContentResolver().update(uri, cv, null, null);
			return nk.id;			
		}
	}

	@Override
	public final long getModifiedDate(long id) {
		Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, id);
		Cursor c = context.getContentResolver().query(uri, idMdateColumns, null, null, null);
		long mdate = 0;
		// An unknown id returns 0; column 1 of idMdateColumns is read as the modified date.
		if (c.getCount() > 0) {
			c.moveToFirst();
			mdate = c.getLong(1);
		}
		
		c.close();
		return mdate;
	}

	@Override
	public final String getRemoteId(LocalSyncClient connection, long sessionId,	NoteKey nk) {
		// Notes without a local id, or whose row no longer exists, return null and are not sent.
		if (nk.id <= 0)
			return null;
		
		Cursor c = null;
		try {
			Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, nk.id);
			c = context.getContentResolver().query(uri, projection, null, null, null);
			if (c.getCount() == 0)
				return null;
			
			c.moveToFirst();
			// The string setNote returns becomes the result unchanged.
			return connection.setNote(sessionId, nk, c.getString(0), c.getString(1));
		} finally {
			if (c != null)
				c.close();
		}
	}

	@Override
	public final void deleteLocal(NoteKey nk) {
		Uri uri = ContentUris.withAppendedId(NotesProvider.CONTENT_URI, nk.id);
		context.getContentResolver().delete(uri, null, null);
	}
	
	@Override
	public final boolean pushItem(LocalSyncClient connection, long sessionId, NoteKey key) {
		// Pushing here asks the server to delete the note by key; no local data is read.
		return connection.deleteNote(sessionId, key);
	}

	@Override
	public final Set<Long> getLocalIds() {
		Set<Long> result = new HashSet<Long>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(NotesProvider.CONTENT_URI, idMdateColumns, null, null, null);
			// On an empty provider moveToFirst leaves the cursor after the last row, so the loop
			// is skipped and an empty set is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				result.add(c.getLong(0));
				c.moveToNext();
			}
		} finally {
			if (c != null)
				c.close();
		}
		
		return result;
	}

	/**
	 * Set by beginSync; holds the current session's unsent items.
	 */
	NoteBatch batch;
}
