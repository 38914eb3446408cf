package cz.briretia.simple.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Locale;

/**
 * Pair force settings and matching of files against the configured types.
 *
 */
public final class PairForce {

	static boolean pairForceEnabled;
	static String pairForceTypes;
	
	/**
	 * Loads settings from preferences.
	 * @param context context
	 */
	public static synchronized void loadSettings(final Context context) {
		
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		 
		pairForceEnabled = prefs.getBoolean("PREF_SYNC_PAIRFORCE", false);
		// Spaces are stripped and a trailing comma added so each entry ends in a comma, e.g.
		// "mp3,avi," matches "mp3,".
		pairForceTypes = prefs.getString("PREF_SYNC_PAIRFORCETYPES", "mp3,wma,3gp,3g2,avi,mov,mp4,mpg,wmv").toLowerCase().replace(" ", "");
		
		pairForceTypes += ",";
	}
	
    
	/**
	 * Indicates whether pair force applies to the file.
	 * @param file the file to be inspected
	 * @return <code>true</code> if pair force is enabled and the file's
	 *     extension is listed, <code>false</code> otherwise
	 */
	public static synchronized boolean needsPairForce(File file) {
		
		if (!pairForceEnabled) {
			return false;
		}
		
		if (file.isDirectory()) {
			return false;
		}
		
		String filename = file.getName();
		int ext_pos = filename.lastIndexOf('.');
		String ext = null;
		// Names without a dot or ending in a dot, such as "song.", have no extension and never
		// match.
		if (ext_pos != -1 && ext_pos != filename.length() - 1) {
			ext = filename.substring(ext_pos + 1).toLowerCase(Locale.getDefault());
		}
		if (ext == null) {
			return false;
		}

		ext += ",";
		
		// Matched as a whole entry: a leading comma keeps "3," from matching inside "mp3,".
		if (("," + pairForceTypes).contains("," + ext)) {
			return true;
		}
		
		return false;
	}
}
