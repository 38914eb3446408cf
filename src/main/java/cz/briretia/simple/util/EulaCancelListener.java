/*
 * Finishes the activity when the license dialog is cancelled, for example with the back key, so
 * dismissing it acts like refusing.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnCancelListener {
	final Activity activity;

	EulaCancelListener(final Activity activity) {
		this.activity = activity;
	}

	public final void onCancel(final DialogInterface dialog) {
		this.activity.finish();
	}
}
