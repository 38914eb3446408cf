/*
 * Saves the filter field's text as a shared preference, then reloads the task list and rebuilds
 * the options menu before clearing the stored dialog.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

final class SaveFilterListener implements DialogInterface.OnClickListener {

	final TaskView view;

	SaveFilterListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		PreferenceManager
				.getDefaultSharedPreferences(view)
				.edit()
				.putString("PREFS_CFILTER_VALUE",
						view.filterText.getText().toString())
				.commit();
		view.reloadCursor(true);
		view.invalidateOptionsMenu();
		view.dialog = null;
	}

}
