/*
 * Finishes the activity when the license refuse button is pressed, leaving the accepted flag unset
 * so the dialog appears again next time.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRefuseListener implements DialogInterface.OnClickListener {
	final Activity activity;

	EulaRefuseListener(final Activity activity) {
		this.activity = activity;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
