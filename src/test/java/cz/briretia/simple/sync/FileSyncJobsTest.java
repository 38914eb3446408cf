/*
 * Runs two-way file sync between a temporary phone folder and a local Station serving another
 * temporary folder. Each test writes files with set modification times, starts the station with
 * extra options, registers it in SyncDb with one typed folder, and runs the sync adapter on the
 * file authority either directly or through the bound sync service. Results are checked as file
 * contents, existence and times on both sides. A Robolectric shadow replaces the media scanner and
 * records each path that sync hands to it.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import cz.briretia.simple.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import station.Station;

/** File sync (type 5) with the stand-in station: files and folders both ways, changes, deletes, checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileSyncJobsTest.MediaScanner.class)
public class FileSyncJobsTest {

	/** The system's media scanner: notes each path and reports it scanned, as it does when done. */
	@Implements(MediaScannerConnection.class)
	public static class MediaScanner {
		/**
		 * Static, so paths add up across tests in one run; the checks only test membership.
		 */
		static final List<String> scanned = new ArrayList<String>();

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			for (String path : paths) {
				scanned.add(path);
				// The completion callback runs at once on the calling thread, so sync code waiting
				// for it goes on without delay.
				if (callback != null)
					callback.onScanCompleted(path, null);
			}
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File phone, pcFiles;
	Station pc;
	long stationRow;
	/**
	 * Current time cut to a whole second and then one hour back, e.g. 1234567 ms gives 1234000 -
	 * 3600000; later edits at +60000 are then still in the past and compare at whole seconds.
	 */
	final long old = System.currentTimeMillis() / 1000 * 1000 - 3600000;

	@Before
	public void setUp() throws Exception {
		TestHost.preparePhone();
		phone = tmp.newFolder("sdcard");
		pcFiles = tmp.newFolder("pc");
		// Points the phone's sync root at the temporary folder, so only files under it take part.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("PREF_SYNC_BASE_DIR", phone.getPath()).commit();
	}

	@After
	public void tearDown() {
		if (pc != null)
			pc.stop();
	}

	/**
	 * Port 0 lets the station take a free port; extra options are appended after the fixed ones,
	 * and the station must be started before it can be paired.
	 */
	void startStation(String... extra) throws Exception {
		String[] args = { "--port", "0", "--uid", "PC-F", "--name", "Files", "--discovery", "off", "--files", pcFiles.getPath() };
		String[] all = java.util.Arrays.copyOf(args, args.length + extra.length);
		System.arraycopy(extra, 0, all, args.length, extra.length);
		pc = new Station(Station.parse(all)).start();
		// Pairing with the phone's uid lets the station accept this phone; without it sync would
		// be refused.
		pc.addPairedPhone(SyncDb.getUid(app()));
		// Stores the station with its real port and the type string "5", giving the SyncDb row
		// that the folder and sync use.
		stationRow = addStation("PC-F", "127.0.0.1", pc.getPort(), "Files", true, "5");
		// the folder "Docs" is typed for sync in the station's settings
		ContentValues cv = new ContentValues();
		cv.put("dir", "Docs");
		cv.put("typ", 1);
		cv.put("staid", stationRow);
		// Only folders listed for the station are synced below the root; staid links this entry to
		// the station row.
		SyncDb.insertDir(app(), cv);
	}

	static File put(File root, String path, String text, long time) throws Exception {
		File f = new File(root, path);
		// Parent folders are made first, so nested paths such as "Docs/p2.txt" can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(time);
		return f;
	}

	static String text(File root, String path) throws Exception {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	static void sync() {
		SyncResult result = new SyncResult();
		// Index 4 is the fifth authority, matching sync type 5; the adapter runs on this thread,
		// so results are ready when it returns.
		new LocalSyncAdapter(app(), false).onPerformSync(null, new Bundle(), LocalSyncAdapter.AUTHORITIES[4], null, result);
		assertFalse(result.toDebugString(), result.hasError());
	}

	@Test
	public void syncsFilesAndFoldersBothWaysWithChangesDeletesAndAResend() throws Exception {
		put(phone, "p1.txt", "phone one", old);
		put(phone, "Docs/p2.txt", "phone two", old);
		new File(phone, "Docs/pdir").mkdirs();
		put(phone, "Private/secret.txt", "not typed", old);
		put(pcFiles, "s1.txt", "station one", old + 5000);
		put(pcFiles, "Docs/s2.txt", "station two", old);
		new File(pcFiles, "Docs/sdir").mkdirs();
		// the first sending of Docs/s2.txt arrives damaged: the phone's MD5 check makes it come again
		startStation("--corrupt", "Docs/s2.txt");

		sync();
		assertEquals("phone one", text(pcFiles, "p1.txt"));
		assertEquals("phone two", text(pcFiles, "Docs/p2.txt"));
		assertTrue(new File(pcFiles, "Docs/pdir").isDirectory());
		// Files in the root go across, and so does the listed Docs folder; the unlisted Private
		// folder does not.
		assertFalse(new File(pcFiles, "Private").exists());
		assertEquals("station one", text(phone, "s1.txt"));
		assertEquals("station two", text(phone, "Docs/s2.txt"));
		assertTrue(new File(phone, "Docs/sdir").isDirectory());
		// The station's time travels with the file and is compared in whole seconds.
		assertEquals((old + 5000) / 1000, new File(phone, "s1.txt").lastModified() / 1000);
		// Each received file is handed to the media scanner by its absolute path.
		assertTrue(MediaScanner.scanned.contains(new File(phone, "s1.txt").getAbsolutePath()));

		// The second round edits and deletes on both sides with times 60 s later than the first
		// copies.
		put(phone, "p1.txt", "phone one, changed", old + 60000);
		assertTrue(new File(phone, "Docs/p2.txt").delete());
		put(pcFiles, "s1.txt", "station one, changed", old + 60000);
		assertTrue(new File(pcFiles, "Docs/s2.txt").delete());

		sync();
		assertEquals("phone one, changed", text(pcFiles, "p1.txt"));
		assertFalse(new File(pcFiles, "Docs/p2.txt").exists());
		assertEquals("station one, changed", text(phone, "s1.txt"));
		assertFalse(new File(phone, "Docs/s2.txt").exists());
		// Deleting the files leaves the synced empty folders on both sides.
		assertTrue(new File(phone, "Docs/sdir").isDirectory());
		assertTrue(new File(pcFiles, "Docs/pdir").isDirectory());
	}

	@Test
	public void systemSyncOfTheFilesAuthorityRunsThroughTheBoundService() throws Exception {
		put(phone, "p1.txt", "phone one", old);
		put(pcFiles, "s1.txt", "station one", old);
		startStation();
		// Binds the service as the framework would, with the SyncAdapter action, and wraps its
		// binder as an ISyncAdapter.
		ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncDeadService2.class)
				.create().get().onBind(new Intent("android.content.SyncAdapter")));
		final SyncResult[] finished = new SyncResult[1];
		// The call then appears to come from the system uid, as a sync started by the framework
		// does.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		adapter.startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished[0] = result;
			}
		}, "cz.briretia.simple.providers.deadprovider2", new Account("Local Sync", "cz.briretia.simple.sync"), new Bundle());
		// The sync runs off this thread and reports through onFinished, so the test polls until
		// the result is set.
		waitFor(() -> finished[0] != null);
		assertFalse(finished[0].toDebugString(), finished[0].hasError());
		assertEquals("phone one", text(pcFiles, "p1.txt"));
		assertEquals("station one", text(phone, "s1.txt"));
	}

	@Test
	public void pairForceTypesAreComparedBySizeOthersByContent() throws Exception {
		// With pair-force on, files of the listed types (mp3 and avi) are compared by size only.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("PREF_SYNC_PAIRFORCE", true)
				.putString("PREF_SYNC_PAIRFORCETYPES", "mp3, avi").commit();
		put(phone, "song.mp3", "AAAA", old + 9000);
		put(pcFiles, "song.mp3", "BBBB", old);
		put(phone, "note.txt", "AAAA", old + 9000);
		put(pcFiles, "note.txt", "BBBB", old);
		startStation();

		sync();
		// same size: the pair-force file is left as it is on both sides
		assertEquals("AAAA", text(phone, "song.mp3"));
		assertEquals("BBBB", text(pcFiles, "song.mp3"));
		// the newer phone version of the other file is sent
		assertEquals("AAAA", text(pcFiles, "note.txt"));
	}
}
