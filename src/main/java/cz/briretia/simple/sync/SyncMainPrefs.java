/*
 * Shows the sync preferences from syncprefs and attaches a change listener to the base-directory
 * preference; the theme is applied before the activity is created.
 */
package cz.briretia.simple.sync;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class SyncMainPrefs extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
				
		addPreferencesFromResource(R.xml.syncprefs);
		
		Preference basedir = findPreference("PREF_SYNC_BASE_DIR");
		basedir.setOnPreferenceChangeListener(new SyncDirPrefChangeListener(this));
	}

}
