/*
 * Applies the user's chosen theme to a context. Then, for activities only, it shows a
 * non-cancelable dialog when no calendar adapter is available.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.briretia.simple.R;
import cz.briretia.simple.sync.CalendarSyncFactory;

public final class ThemeHelper {
	public static void applyTheme(final Context context) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());

		// The preference is stored as a string. Ids other than 0 and 2 get theme 1, and a
		// non-numeric value makes parseInt throw NumberFormatException.
		final String themeStr = prefs.getString("PREFS_TASKS_CURRENT_THEME", "1");
		final int themeId = Integer.parseInt(themeStr);
		switch (themeId) {
		default:
		case 1:
			context.setTheme(R.style.Theme_AppCompat_Fixed);
			break;

		case 0:
			context.setTheme(R.style.Theme_AppCompat_Light_Custom);
			break;

		case 2:
			context.setTheme(R.style.Theme_AppCompat_Light_DarkActionBar_Custom);
			break;
		}

		if (!(context instanceof Activity)) {
			return;
		}

		// The dialog's only button finishes the activity through ExitListener, and
		// setCancelable(false) keeps the back key from dismissing it.
		if (CalendarSyncFactory.getCalendarAdapter(context) == null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.eula_accept, new ExitListener(context));
			builder.setMessage(context.getString(R.string.bad_android_version));

			builder.create().show();
		}
	}
}
