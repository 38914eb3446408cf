/*
 * Pairs a local id with a task; insertTasks sends the id and the task's toMap() output.
 */
package cz.briretia.simple.localsync;

import cz.briretia.simple.tasks.Task;

public final class TaskItem {
	public long id;
	public Task task;
	
	public TaskItem(long id, Task task) {
		this.id = id;
		this.task = task;
	}
}
