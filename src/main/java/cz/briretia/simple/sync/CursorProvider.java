/*
 * Supplies a cursor on demand, so a loader can query without knowing its source.
 */
package cz.briretia.simple.sync;

import android.database.Cursor;

public interface CursorProvider {
	Cursor getCursor();
}
