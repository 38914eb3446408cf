/*
 * File helpers for sync storage, resolved under a base directory: the PREF_SYNC_BASE_DIR
 * preference, or the external storage root when that is blank. getStorageFile checks availability
 * first, and the directory and deletion helpers build on it. computeChecksum hashes a file while
 * reporting progress, and the prefixed-string pair encodes and decodes a 3-byte length header.
 * Interrupt checks let a thread interrupt surface as InterruptionException.
 */
package cz.briretia.simple.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cz.briretia.simple.sync.TransferProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Stack;

public final class LocalStorage {
	public static File getStorageFile(final String filename, final boolean mustExist, final Context context) {
		Interruption.checkInterrupted();

		if (!isStorageAvailable(context)) {
			return null;
		}

		final File baseDir = getBaseDirectory(context);
		final File file = new File(baseDir, filename);

		// A missing file gives null only when mustExist is true; with mustExist false the handle
		// is returned whether or not the file exists.
		if (!(file.exists() || !mustExist)) {
			return null;
		}

		return file;
	}

	/**
	 * Returns true if the directory exists or mkdirs creates it. A path that exists as a plain
	 * file gives false.
	 */
	public static boolean ensureDirectory(final String pathName, final boolean relative, final Context context) {
		File dir;

		if (!relative) {
			dir = new File(pathName);
			if (!dir.exists()) {
				dir = null;
			}
		} else {
			dir = getStorageFile(pathName, true, context);
		}

		if (dir == null) {
			final File baseDir = getBaseDirectory(context);

			if (relative) {
				dir = new File(baseDir, pathName);
			} else {
				dir = new File(pathName);
			}

			if (!dir.mkdirs()) {
				return false;
			}

			return true;
		}

		return dir.isDirectory();
	}

	/**
	 * Returns the directory under the base directory, creating it and its parents when missing.
	 * Gives null when creation fails or the path names a file.
	 */
	public static File getOrCreateDirectory(final String pathName, final Context context) {
		File dir = getStorageFile(pathName, true, context);

		int stop = 0;
		for (; stop < 100; ++stop) {
			if (dir == null) {
				final File baseDir = getBaseDirectory(context);
				dir = new File(baseDir, pathName);

				if (!dir.mkdirs()) {
					return null;
				}

				return dir;
			} else if (dir.isDirectory()) {
				break;
			} else {
				return null;
			}
		}

		return dir;
	}

	/**
	 * Prepends the UTF-8 byte count as 3 little-endian bytes, so "abc" gives {3, 0, 0, 'a', 'b',
	 * 'c'}. Returns null if encoding fails.
	 */
	public static byte[] encodePrefixedString(final String pathName) {
		try {
			byte[] bytes = pathName.getBytes("UTF-8");
			int length = bytes.length;
			byte[] dst = new byte[3 + bytes.length];
			System.arraycopy(bytes, 0, dst, 3, length);
			// Only the low 24 bits of the length are stored.
			dst[0] = (byte) (length & 0xFF);
			dst[1] = (byte) ((length >> 8) & 0xFF);
			dst[2] = (byte) ((length >> 16) & 0xFF);

			return dst;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Reads the 3-byte little-endian length written by encodePrefixedString, so the buffer must
	 * hold at least those three bytes.
	 */
	public static String decodePrefixedString(final byte[] buffer, final int bufferSize) {
		int length = 0;

		length = buffer[2] & 0xFF;
		length = (length << 8) | (buffer[1] & 0xFF);
		length = (length << 8) | (buffer[0] & 0xFF);

		// Returns "" when the length is zero, above 1021, or differs from bufferSize minus the
		// header. For {3, 0, 0, 'a', 'b', 'c'} with bufferSize 6, the length 3 matches and "abc"
		// is returned.
		if (length == 0 || length > 1021 || length != (bufferSize - 3)) {
			return "";
		}

		try {
			return new String(buffer, 3, length, "UTF-8");
		} catch (final UnsupportedEncodingException e1) {
			return "";
		}
	}

	public static String decodeUtf8(final byte[] buf, final int len) {
		try {
			return new String(buf, 0, len, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Returns the file's MD5 as Base64 with no line breaks, or "" when the file cannot be opened
	 * or read. An interrupt is rethrown instead.
	 */
	public static String computeChecksum(final String filePath) {
		final byte[] buffer = new byte[32768];
		final File file;
		final String filename;
		long fileLength;
		long bytesRead = 0;
		// starts at -1 so that progress is reported on the first pass
		int dots = -1;

		MessageDigest digest;
		final FileInputStream in;
		try {
			file = new File(filePath);
			filename = file.getName();
			fileLength = file.length();
			digest = MessageDigest.getInstance("MD5");
		} catch (final Exception e) {
			return "";
		}

		try {
			in = new FileInputStream(file);
		} catch (final Exception e) {
			return "";
		}

		try {
			while (true) {
				final int read = in.read(buffer, 0, buffer.length);
				if (read < 0) {
					// end of file
					final byte[] digested = digest.digest();
					return Base64.encodeToString(digested, Base64.NO_WRAP);
				}
				if (read > 0) {
					digest.update(buffer, 0, read);
					Interruption.checkInterrupted();

					bytesRead += read;
				}

				// After the first pass, progress is reported once per 101 reads: dots runs from 1
				// to 100 silently, then 101 triggers a report and resets it to 0. With 32768-byte
				// reads, that is about every 3.3 MB.
				if (++dots == 0 || dots > 100) {
					dots = 0;
					TransferProgress.getInstance().reportProgress(filename, "\u03a3", fileLength, bytesRead);
				}
			}
		} catch (final InterruptionException e) {
			// Rethrown so the generic catch below does not turn an interrupt into an empty
			// checksum.
			throw e;
		} catch (final Exception ee) {
			return "";
		} finally {
			try {
				in.close();
			} catch (final IOException e) {
			}
		}

	}

	/**
	 * Nested directories are pushed back under their children, so they are deleted only once
	 * empty. The first failed delete stops with false. A missing path counts as success. Without
	 * absolute, the path is resolved against the base directory.
	 */
	public static boolean deleteRecursively(final String pathName, final boolean absolute, final Context context) {
		File dir;

		if (!absolute) {
			// Relative paths go through getStorageFile, so unavailable storage also returns true,
			// as if nothing existed.
			dir = getStorageFile(pathName, true, context);
		} else {
			dir = new File(pathName);
			if (!dir.exists()) {
				dir = null;
			}
		}

		if (dir == null) {
			return true;
		}

		final Stack<File> stack = new Stack<File>();
		stack.push(dir);

		while (!stack.empty()) {
			final File current = stack.pop();
			final File[] sub = current.listFiles();
			boolean skip = false;
			// isDirectory is tested first, so listFiles results are only used for directories. A
			// file or an empty directory falls through to delete.
			if (current.isDirectory() && sub.length > 0) {
				stack.push(current);
				skip = true;
				for (final File rm : sub) {
					stack.push(rm);
				}
			}
			if (skip) {
				continue;
			}
			if (!current.delete()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Blank or whitespace-only values fall back to the external storage root. The preference is
	 * read on every call, so a change applies at once.
	 */
	public static File getBaseDirectory(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String baseDirName = prefs.getString("PREF_SYNC_BASE_DIR", "").trim();
		if (TextUtils.isEmpty(baseDirName)) {
			return Environment.getExternalStorageDirectory();
		}
		return new File(baseDirName);
	}

	public static boolean isStorageAvailable(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String baseDirName = prefs.getString("PREF_SYNC_BASE_DIR", "").trim();
		if (TextUtils.isEmpty(baseDirName)) {
			final String state = Environment.getExternalStorageState();
			// Both read-write and read-only mounts count as available.
			if (!"mounted".equals(state) && !"mounted_ro".equals(state)) {
				Log.w("LocalSync", "external storage is not available");
				return false;
			}
			return true;
		} else {
			// For a custom base directory the external storage state is not consulted; only the
			// directory itself is checked.
			final File baseDir = new File(baseDirName);
			if (baseDir.exists()) {
				// A custom base directory that exists but is empty, or is not a directory, counts as
				// unavailable.
				if (baseDir.isDirectory() && baseDir.list().length > 0) {
					return true;
				}

				Log.w("LocalSync", "external storage is not available, file list len = 0");
				return false;
			}

			Log.w("LocalSync", "external storage is not available, base directory does not exist");
			return false;
		}
	}
}
