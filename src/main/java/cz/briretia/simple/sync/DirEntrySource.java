package cz.briretia.simple.sync;

import android.content.Context;

/**
 * Supplies the sync entries of one station, given its id.
 */
public abstract class DirEntrySource {
	protected Context context;
	protected long    stationId;
	
	public DirEntrySource(Context context, long stationId) {
		this.context = context;
		this.stationId = stationId;
	}

	abstract ItemSync[] getEntries();
}
