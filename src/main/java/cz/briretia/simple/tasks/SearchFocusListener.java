package cz.briretia.simple.tasks;

import android.view.View;

final class SearchFocusListener implements View.OnFocusChangeListener {

	final TaskView view;

	SearchFocusListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		// Mode 5 is passed straight to the dialog window once the field gains focus.
		if (hasFocus)
			view.dialog.getWindow().setSoftInputMode(5);
	}

}
