package cz.briretia.simple.tasks;

import android.view.View;
import android.view.WindowManager;

final class SearchFocusListener implements View.OnFocusChangeListener {

	final TaskView view;

	SearchFocusListener(TaskView view) {
		this.view = view;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		// The dialog window shows the keyboard once the field gains focus.
		if (hasFocus)
			view.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

}
