/*
 * Shows the tasks preference screen from the taskmainprefs XML, applying the app theme before
 * super.onCreate builds the window.
 */
package cz.briretia.simple.tasks;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class TaskMainPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.taskmainprefs);
	}
}
