/*
 * Tests the station settings screen SyncConfigTabbed and its folder tab, the stand-alone folder
 * list, the base-directory check in SyncMainPrefs, and the sync account added by AuthMain. Folder
 * tests point PREF_SYNC_BASE_DIR at a temporary tree, because the folder lists read the subfolders
 * found there. Folder types are read back through SyncDirectory.loadDirectories, so each check
 * sees what was stored rather than what is on screen.
 */
package cz.briretia.simple.sync;

import static cz.briretia.simple.sync.SyncTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.briretia.simple.R;
import cz.briretia.simple.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Station settings and folders (SyncConfigTabbed), sync preferences, the sync account. */
@RunWith(RobolectricTestRunner.class)
public class StationSettingsTest {

	/**
	 * Gives each test fresh directories, and deletes them after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void settingsTabShowsAndSavesTheStation() {
		// With "135", notes and files start checked and categories unchecked, and conflicts go to
		// the device.
		long id = addStation("S", "pc.lan", 9680, "PC", true, "135");
		SyncConfigTabbed act = Robolectric.buildActivity(SyncConfigTabbed.class,
				new Intent().putExtra("_id", id)).setup().get();
		assertEquals("pc.lan:9680", ((TextView) act.findViewById(R.id.sc_hostport)).getText().toString());
		CheckBox notes = (CheckBox) act.findViewById(R.id.sc_chnotes);
		CheckBox categories = (CheckBox) act.findViewById(R.id.sc_chcategs);
		assertTrue(notes.isChecked() && ((CheckBox) act.findViewById(R.id.sc_chfiles)).isChecked());
		assertFalse(categories.isChecked());
		assertTrue(((RadioButton) act.findViewById(R.id.sc_rdevice)).isChecked());

		categories.setChecked(true);
		notes.setChecked(false);
		((RadioButton) act.findViewById(R.id.sc_rpc)).setChecked(true);
		((CheckBox) act.findViewById(R.id.sc_chenabled)).setChecked(false);
		shadowOf(act).clickMenuItem(R.id.sc_menusave);
		StationRecord r = new StationRecord(act, id);
		// Unchecking notes removes its "1", and checking categories appends "2", so "135" becomes
		// "352". Choosing the PC radio button stores conflictWin 1.
		assertEquals("352", r.syncEnabled);
		assertEquals(1, r.conflictWin);
		assertFalse(r.enabled);
		assertTrue(act.isFinishing());
	}

	/**
	 * Returns the stored type of the named folder for the station, or -1 when no such folder is
	 * stored.
	 */
	private static int typeOf(long station, String dir) {
		for (SyncDirectory d : SyncDirectory.loadDirectories(app(), station))
			if (d.dirName.equals(dir))
				return d.type;
		return -1;
	}

	private static SyncDirFragment dirs(SyncConfigTabbed act) {
		// The folder tab adds its fragment under the tag "dirs".
		return (SyncDirFragment) act.getSupportFragmentManager().findFragmentByTag("dirs");
	}

	@Test
	public void foldersTabListsTopFoldersAndStoresTheChosenType() throws Exception {
		File base = tmp.newFolder("base");
		new File(base, "Music").mkdir();
		new File(base, "Photos").mkdir();
		new File(base, ".hidden").mkdir();
		new File(base, "note.txt").createNewFile();
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("PREF_SYNC_BASE_DIR", base.getAbsolutePath()).commit();
		long id = addStation("S", "pc.lan", 9680, "PC", true, "5");
		final SyncConfigTabbed act = Robolectric.buildActivity(SyncConfigTabbed.class,
				new Intent().putExtra("_id", id)).setup().get();
		act.getSupportActionBar().getTabAt(1).select();
		// Waits until the fragment and its adapter exist and the adapter has loaded. Of the four
		// entries created above, only Music and Photos count, because the hidden folder and the
		// plain file are left out.
		waitFor(() -> dirs(act) != null && dirs(act).adapter != null && dirs(act).adapter.getCount() == 2);
		SyncDirFragment dirs = dirs(act);
		ListView lv = dirs.getListView();
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("Photos", ((TextView) row.findViewById(R.id.dirtext)).getText().toString());
		Button type = (Button) row.findViewById(R.id.dirtype);
		// A folder with no stored type shows the first entry of syncdirtypes, which is type 0.
		assertEquals(act.getResources().getStringArray(R.array.syncdirtypes)[0], type.getText().toString());

		type.performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(1);
		// Choosing a type for Photos stores both listed folders, so Music also gets a record with
		// type 0.
		assertEquals(2, SyncDirectory.loadDirectories(act, id).length);
		assertEquals(1, typeOf(id, "Photos"));
		assertEquals(0, typeOf(id, "Music"));

		// the stand-alone folder list does the same
		SyncDirListView list = Robolectric.buildActivity(SyncDirListView.class, new Intent().putExtra("_id", id)).setup().get();
		lv = list.getListView();
		assertEquals(2, lv.getAdapter().getCount());
		// Row 0 of the stand-alone list is Music. Choosing item 2 there changes the same stored
		// record.
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.dirtype).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(2, typeOf(id, "Music"));
	}

	@Test
	public void baseDirectoryIsCheckedAndAChangeClearsTheSyncData() throws Exception {
		addStation("S", "pc.lan", 9680, "PC", true, "5");
		SyncMainPrefs prefs = Robolectric.buildActivity(SyncMainPrefs.class).setup().get();
		Preference baseDir = prefs.findPreference("PREF_SYNC_BASE_DIR");
		File empty = tmp.newFolder("empty");
		File file = tmp.newFile("file");
		// Each pair is a path that must be refused and the message its dialog must show: a missing
		// folder, a plain file, and an empty folder.
		String[][] refused = { { new File(empty, "missing").getPath(), prefs.getString(R.string.directory_dne) },
				{ file.getPath(), prefs.getString(R.string.path_is_file) },
				{ empty.getPath(), prefs.getString(R.string.directory_empty) } };
		for (String[] c : refused) {
			assertFalse(c[0], baseDir.getOnPreferenceChangeListener().onPreferenceChange(baseDir, c[0]));
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Refused paths leave the stored station in place.
		assertEquals(1, stationCount());
		new File(empty, "Docs").mkdir();
		// Once the folder contains a subfolder it is accepted. The change deletes the stations, so
		// the count drops from 1 to 0.
		assertTrue(baseDir.getOnPreferenceChangeListener().onPreferenceChange(baseDir, empty.getPath()));
		assertEquals(prefs.getString(R.string.directory_changed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, stationCount());
	}

	@Test
	public void authenticatorAddsTheSingleLocalAccount() {
		AuthMain add = TestHost.launch(AuthMain.class, null).get();
		// The licence dialog has to be accepted before the add-account button is used.
		TestHost.clickEula(AlertDialog.BUTTON_POSITIVE);
		add.findViewById(R.id.aum_baddacc).performClick();
		assertEquals(1, AccountManager.get(add).getAccountsByType("cz.briretia.simple.sync").length);
		assertEquals("Local Sync", AccountManager.get(add).getAccountsByType("cz.briretia.simple.sync")[0].name);
		assertTrue(add.isFinishing());

		AuthMain again = TestHost.launch(AuthMain.class, null).get();
		// A second launch finds the existing account and shows account_already_added instead of
		// adding another one.
		AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.account_already_added), shadowOf(exists).getMessage().toString());
	}
}
