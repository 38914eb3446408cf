/*
 * Checks a new sync directory entered in preferences before it is accepted. A blank value or an
 * existing non-empty directory is accepted: a notice is shown, sync data is cleared and a
 * temporary directory is deleted. A missing path, a plain file or an empty directory only shows an
 * error message, and the change is rejected.
 */
package cz.briretia.simple.sync;

import android.app.AlertDialog;
import android.os.Environment;
import android.preference.Preference;
import android.text.TextUtils;

import cz.briretia.simple.R;

import java.io.File;

final class SyncDirPrefChangeListener implements
		Preference.OnPreferenceChangeListener {
	final SyncMainPrefs prefs;

	SyncDirPrefChangeListener(SyncMainPrefs prefs) {
		this.prefs = prefs;
	}

	public final boolean onPreferenceChange(Preference pref, Object newVal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.prefs)
				.setCancelable(false).setPositiveButton(R.string.ok,
						new NoOpClickListener(this));

		String newDir = ((String) newVal).trim();
		String oldDirraw = pref.getSharedPreferences()
				.getString(pref.getKey(), "");
		String oldDir = oldDirraw.trim();

		// Both values are trimmed before comparing, so a change that only adds spaces is rejected
		// without any message.
		if (oldDir.equals(newDir)) {
			return false;
		}

		File file = new File(newDir);

		String oldDirForDeletion;
		if (TextUtils.isEmpty(newDir)) {
			builder.setMessage(R.string.directory_changed);
			builder.show();

			SyncDb.clearSyncData(this.prefs);
			TempFileManager.deleteTempDirectory(Environment
					.getExternalStorageDirectory().getAbsolutePath());
			return true;
		} else if (!file.exists()) {
			builder.setMessage(R.string.directory_dne);
		} else if (file.isFile()) {
			builder.setMessage(R.string.path_is_file);
		} else if (file.list() == null || file.list().length == 0) {
			builder.setMessage(R.string.directory_empty);
		} else {
			builder.setMessage(R.string.directory_changed);
			builder.show();

			SyncDb.clearSyncData(this.prefs);
			// If there was no previous directory, the external storage root is used as the old
			// location.
			oldDirForDeletion = TextUtils.isEmpty(oldDir) ? Environment
					.getExternalStorageDirectory().getAbsolutePath() : oldDir;
			TempFileManager.deleteTempDirectory(oldDirForDeletion);
			return true;
		}

		/* invalid directory - show the message and reject the change */
		builder.show();
		return false;
	}
}
