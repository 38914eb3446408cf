/*
 * Keeps the soft keyboard visible while the category filter field in the owner's dialog has focus.
 */
package cz.briretia.simple.notes;

import android.view.View;
import android.view.WindowManager;

final class DialogFocusListener implements View.OnFocusChangeListener {
	
	final NotesView owner;
	
	DialogFocusListener(NotesView owner) {
		this.owner = owner;
	}
	
	public final void onFocusChange(View view, boolean hasFocus) {
		// Reads owner.dialog, so the dialog must be assigned before the field can take focus;
		// onOptionsItemSelected assigns it and shows it only after attaching this listener.
		if (hasFocus)
		owner.dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
};
