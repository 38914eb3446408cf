/*
 * Lists the sync work for one station: a single NotesSync built from the inherited context and
 * station id.
 */
package cz.briretia.simple.sync;

import android.content.Context;

public final class StationSyncTasks extends DirEntrySource{
    
	public StationSyncTasks(Context context, long stationId){
		super(context, stationId);
	}
	
	@Override
	final ItemSync[] getEntries() {
		return new ItemSync[] {
			new NotesSync(context, stationId)
		};
	}

}
