/*
 * Click handler that starts creating a new task from the task view.
 */
package cz.briretia.simple.tasks;

import android.view.View;

final class TaskViewClickListener implements View.OnClickListener {

	final TaskView view;

	TaskViewClickListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final void onClick(View v) {
		view.startNewTask();
	}

}
