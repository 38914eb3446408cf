/*
 * Deletes the whole recurring task by removing the provider row for the first id held by the
 * choice handler, with no further confirmation.
 */
package cz.briretia.simple.tasks;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.net.Uri;

final class DeleteSeriesListener implements DialogInterface.OnClickListener {

	final DeleteChoiceListener parent;

	DeleteSeriesListener(DeleteChoiceListener parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Uri uri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI,
				parent.ids[0]);
		parent.view.getContentResolver().delete(uri, null, null);
	}

}
