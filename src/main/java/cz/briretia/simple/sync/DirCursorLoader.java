/*
 * Loads a cursor from a CursorProvider on a background thread and holds at most one current
 * cursor, closing each cursor it replaces or can't use. deliverResult and onStartLoading both pass
 * through swapCursor. loadInBackground registers a content observer, so a change to the data
 * forces a new load.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

public final class DirCursorLoader extends AsyncTaskLoader<Cursor> {

	final ForceLoadContentObserver forceLoadObserver = new ForceLoadContentObserver();
	Cursor cursor;
	CursorProvider source;
	
	@Override
	public final void deliverResult(Cursor data) {
		swapCursor(data);
	}
	
	@Override
	public final void onCanceled(Cursor data) {
		if(data != null && !data.isClosed()) {
			data.close();
		}
	}
	
	private void swapCursor(Cursor newCursor) {
		if(isReset()) {
			if(newCursor != null)
				newCursor.close();
			return;
		}
		Cursor oldCursor = cursor;
		cursor = newCursor;
		
		if(isStarted()) {
			super.deliverResult(newCursor);
		}
		
		// The new cursor is delivered before the old one is closed, so the receiver never holds a
		// closed cursor. Re-delivering the same object skips the close.
		if(oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
		
	}

	public DirCursorLoader(Context context, CursorProvider source) {
		super(context);
		this.source = source;
	}

	@Override
	protected final void onStartLoading() {
		if(cursor != null) {
			swapCursor(cursor);
		}
		if(takeContentChanged() || cursor == null)
			forceLoad();		
	}
	
	@Override
	protected final void onStopLoading() {
		cancelLoad();
	}
	
	@Override
	protected final void onReset() {
		super.onReset();

		onStopLoading();
		
		if(cursor != null && !cursor.isClosed())
			cursor.close();
		
		cursor = null;
	}

	@Override
	public final Cursor loadInBackground() {
		if(source != null) {
			Cursor c = source.getCursor();
			
			if(c != null) {
				// Counting rows runs the query here on the background thread rather than when the
				// UI first reads the cursor.
				c.getCount();
				c.registerContentObserver(forceLoadObserver);
			}												
			return c;
		} else {
			return null;
		}
		
		
	}

	
}
