/*
 * Dialog button handler that closes the task edit screen by finishing its activity; nothing is
 * saved here.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;

final class FinishEditListener implements DialogInterface.OnClickListener {

	final TaskEdit edit;

	FinishEditListener(TaskEdit edit) {
		this.edit = edit;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		edit.finish();
	}

}
