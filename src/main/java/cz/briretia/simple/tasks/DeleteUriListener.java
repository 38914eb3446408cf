/*
 * Confirmation button handler that deletes whatever provider content the given URI names, then
 * clears the task view's stored dialog reference.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;
import android.net.Uri;

final class DeleteUriListener implements DialogInterface.OnClickListener {

	final TaskView view;
	final Uri uri;

	DeleteUriListener(TaskView view, Uri uri) {
		this.view = view;
		this.uri = uri;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		view.getContentResolver().delete(uri, null, null);
		view.dialog = null;
	}

}
