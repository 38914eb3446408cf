package cz.briretia.simple.sync;

import android.content.Context;

public final class TasksSyncSet extends DirEntrySource {

	public TasksSyncSet(Context context, long accountId) {
		super(context, accountId);
	}

	@Override
	final ItemSync[] getEntries() {
		// The one entry is a TasksSync for stationId.
		return new ItemSync[]{new TasksSync(context, stationId)};
	}

}
