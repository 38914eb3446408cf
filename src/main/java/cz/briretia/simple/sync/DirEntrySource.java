package cz.briretia.simple.sync;

import android.content.Context;

/**
 * Supplies the sync entries of one directory, given its id.
 */
public abstract class DirEntrySource {
	protected Context context;
	protected long    dirId;
	
	public DirEntrySource(Context context, long dirId) {
		this.context = context;
		this.dirId   = dirId;
	}

	abstract ItemSync[] getEntries();
}
