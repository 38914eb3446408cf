/*
 * When the completion confirmation is cancelled, unticks the list row's check box without sending
 * a status update.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;
import android.widget.CompoundButton;

final class RestoreCheckListener implements DialogInterface.OnCancelListener {

	final TaskCursorAdapter adapter;
	final CompoundButton button;

	RestoreCheckListener(TaskCursorAdapter adapter, CompoundButton button) {
		this.adapter = adapter;
		this.button = button;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// The adapter is detached first, or setChecked(false) would call it and write an open
		// status.
		button.setOnCheckedChangeListener(null);
		button.setChecked(false);
		button.setOnCheckedChangeListener(adapter);
	}

}
