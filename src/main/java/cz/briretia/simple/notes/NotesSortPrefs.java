/*
 * Shows the preference screen from the notesprefs XML resource, applying the app theme before
 * super.onCreate so it takes effect.
 */
package cz.briretia.simple.notes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class NotesSortPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.notesprefs);
	}

}
