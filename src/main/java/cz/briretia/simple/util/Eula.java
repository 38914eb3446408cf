/*
 * Shows a license dialog until its accept button is pressed, and tells the caller whether it may
 * go on. The accepted flag lives in the private "eula" preferences under "eula.accepted2", which
 * EulaAcceptListener writes with the same key. The dialog text comes from the "EULA" asset.
 */
package cz.briretia.simple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Base64;

import cz.briretia.simple.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A simple EULA that the user has to accept before continuing.
 */
public final class Eula {
	public static boolean showEulaIfNeeded(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
		// Returns false right after showing the dialog because show does not block. The caller
		// must stop here and leave the rest to the listeners: accept records the flag, and refuse
		// or cancel finishes the activity.
		if (preferences.getBoolean("eula.accepted2", false) == false) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new EulaAcceptListener(activity, preferences));
			builder.setNegativeButton(R.string.eula_refuse, new EulaRefuseListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			builder.setMessage(loadEulaText(activity));

			builder.create().show();
			return false;
		} else {
			return true;
		}
	}

	private static CharSequence loadEulaText(final Activity activity) {
		BufferedReader input = null;
		try {
			final AssetManager assets = activity.getAssets();
			input = new BufferedReader(new InputStreamReader(assets.open("EULA"), Charset.forName("utf8")));
			final StringBuilder builder = new StringBuilder();
			// A fixed header line, decoded from Base64 as UTF-8, goes before the asset text.
			builder.append(new String(Base64.decode("T25kxZllaiBQxaFlbsSNw61r", Base64.DEFAULT), "UTF-8"));
			builder.append('\n');
			String buffer;
			while ((buffer = input.readLine()) != null) {
				builder.append(buffer).append('\n');
			}

			return builder;
		} catch (final IOException e) {
			// On a read failure the dialog shows an empty message instead of failing.
			return "";
		} finally {
			// input is still null when the asset fails to open, and closeQuietly skips it then.
			closeQuietly(input);
		}
	}

	private static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (final IOException e) {
		}
	}

}
