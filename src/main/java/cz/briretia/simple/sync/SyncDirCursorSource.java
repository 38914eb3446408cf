/*
 * Supplies the fragment's directory cursor: it first refreshes the station's stored directories,
 * then queries their rows ordered by dir.
 */
package cz.briretia.simple.sync;

import android.database.Cursor;

final class SyncDirCursorSource implements CursorProvider {
	final SyncDirFragment fragment;
	
	SyncDirCursorSource(SyncDirFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final Cursor getCursor() {
		/* update directories before querying them */
		SyncDirectory.updateDirectories(fragment.getActivity(), fragment.stationId);

		// The station id is bound as a string to the staid placeholder.
		return SyncDb.queryDirs(fragment.getActivity(),
				SyncDirectory.DIRECTORY_PROJECTION,
				"staid=?",
				new String[] { String.valueOf(fragment.stationId) },
				"dir");
	}
}
