/*
 * Dialog button handler whose only effect is clearing the task view's stored dialog reference.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener {

	final TaskView view;

	CloseDialogListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		view.dialog = null;
	}

}
