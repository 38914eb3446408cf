/*
 * Holds full task contents, which TasksSync.queueChange appends straight to the list, and sends
 * them to the server in one insertTasks call.
 */
package cz.briretia.simple.sync;

import android.util.Log;

import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.localsync.TaskItem;

import java.util.ArrayList;

final class TaskBatch {
	final TasksSync owner;
	LocalSyncClient server;
	ArrayList<TaskItem> tasks;
	long syncId;
	public TaskBatch(TasksSync owner, LocalSyncClient server, long syncId) {
		this.owner = owner;
		this.server = server;
		this.syncId = syncId;
		tasks = new ArrayList<TaskItem>();
	}
	
	/**
	 * On failure the list is kept, so a later flush resends it; an empty list succeeds without a
	 * call.
	 */
	public final boolean flush() {
		if (tasks.size() == 0)
			return true;
		try {
			server.insertTasks(syncId, tasks);
		}
		catch (Exception e) {
			Log.e("LocalSync", "SendingBugger, could not insert tasks", e);
			return false;
		}
		tasks.clear();
		return true;
	}
}
