/*
 * Finishes the dialog's context when its button is clicked. The context must be an Activity or the
 * cast fails, so ThemeHelper creates this only for activities.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
	final Context context;

	ExitListener(final Context context) {
		this.context = context;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		((Activity) this.context).finish();
	}
}
