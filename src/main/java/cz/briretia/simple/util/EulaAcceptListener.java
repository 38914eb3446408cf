/*
 * Handles the license accept button by storing "eula.accepted2" as true in the preferences passed
 * from Eula, then setting up the local account for the activity.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import cz.briretia.simple.sync.account.AccountSetup;

final class EulaAcceptListener implements DialogInterface.OnClickListener {
	final Activity activity;
	final SharedPreferences preferences;

	EulaAcceptListener(final Activity activity, final SharedPreferences prefs) {
		this.activity = activity;
		this.preferences = prefs;
	}

	public final void onClick(final DialogInterface dialog, final int which) {
		// commit writes synchronously, so the flag is stored before account setup starts.
		preferences.edit().putBoolean("eula.accepted2", true).commit();
		AccountSetup.ensureLocalAccount(activity);
	}
}
