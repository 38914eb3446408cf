/*
 * Opens a second dialog asking whether to delete a whole recurring series or only one occurrence.
 * It passes itself to both button handlers so they can reach the task view and the ids.
 */
package cz.briretia.simple.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cz.briretia.simple.R;

final class DeleteChoiceListener implements DialogInterface.OnClickListener {

	final TaskView view;

	/**
	 * The series and occurrence handlers read only the first id.
	 */
	final long[] ids;

	DeleteChoiceListener(TaskView view, long[] ids) {
		this.view = view;
		this.ids = ids;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AlertDialog.Builder builder = new AlertDialog.Builder(view);
		builder.setMessage(view.getString(R.string.delete_series_or_occ));
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				view.getString(R.string.series), new DeleteSeriesListener(
						this));
		alert.setButton(AlertDialog.BUTTON_NEGATIVE,
				view.getString(R.string.occurence),
				new DeleteOccurrenceListener(this));
		alert.show();
		// The new alert is not stored in the view's dialog field, which is simply cleared.
		view.dialog = null;
	}

}
