/*
 * Shows the task preference screen from the tasksprefs XML resource, applying the theme before the
 * activity is created.
 */
package cz.briretia.simple.tasks;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class TasksViewPrefs extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tasksprefs);
    }
}
