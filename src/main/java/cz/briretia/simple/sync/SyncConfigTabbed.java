/*
 * Activity that shows a station's sync configuration as two action bar tabs, settings and
 * directories. Each tab is backed by a fragment that receives the same "_id" argument, taken from
 * the launching intent. The selected tab position is saved under "seltabkey" and reselected on
 * restore. The home button finishes the activity.
 */
package cz.briretia.simple.sync;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import cz.briretia.simple.R;
import cz.briretia.simple.util.Eula;
import cz.briretia.simple.util.ThemeHelper;

/**
 * Sync service configuration dialog with preferences.
 */
public class SyncConfigTabbed extends ActionBarActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    ThemeHelper.applyTheme(this);
    super.onCreate(savedInstanceState);
    // check eula agreement
    Eula.showEulaIfNeeded(this);

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Bundle args = new Bundle();
    // The launching intent must carry extras with "_id"; the same Bundle instance is handed to
    // both tab listeners.
    args.putLong("_id", getIntent().getExtras().getLong("_id"));

    // Tab for the first tab
    ActionBar.Tab tab = actionBar.newTab().setText(getString(R.string.settings))
        .setTabListener(new TabListener<SettingsFragment>(this, "settings", SettingsFragment.class, args));
    actionBar.addTab(tab);

    // Tab for the second tab
    tab = actionBar.newTab().setText(getString(R.string.directories))
        .setTabListener(new TabListener<SyncDirFragment>(this, "dirs", SyncDirFragment.class, args));
    actionBar.addTab(tab);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("seltabkey", getSupportActionBar().getSelectedTab().getPosition());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Restore runs after onCreate has added both tabs, so the saved position refers to an existing
    // tab.
    getSupportActionBar().getTabAt(savedInstanceState.getInt("seltabkey")).select();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home: {
      finish();
      return true;
    }
    default:
      // Other items return false so that default menu handling continues.
      return false;
    }
  }
}
