/*
 * Shows one station's sync directories and lets the user pick a sync type for a tapped directory.
 * onCreate refreshes the station's directory rows, then lists them sorted by path through a
 * SimpleCursorAdapter whose view binder fills each item. A click records the item's row id in
 * selectedDirId and opens the type dialog, whose listener is given this activity.
 */
package cz.briretia.simple.sync;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class SyncDirListView extends CompatListActivity implements View.OnClickListener {

	SyncDirListBinder binder;
	long stationId;
	long selectedDirId;
	AlertDialog typeDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the window is created with it.
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dirlistview);
		setupListView();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(getResources().getStringArray(R.array.syncdirtypes), new DirTypeClickListener(this));
		builder.setTitle(getString(R.string.synctypeselection));
		typeDialog = builder.create();
		
		Bundle extras = getIntent().getExtras();
		// The station id comes from the "_id" extra, so the starting intent must carry extras.
		stationId = extras.getLong("_id");
		
		// This runs before the query, so any rows it writes appear in the cursor.
		SyncDirectory.updateDirectories(this, stationId);
		
		binder = new SyncDirListBinder(this);
		
		Cursor dirCursor = SyncDb.queryDirs(this, SyncDirectory.DIRECTORY_PROJECTION, "staid=?", new String[] {String.valueOf(stationId)}, "dir");
				
		SimpleCursorAdapter syncAdapter = new SimpleCursorAdapter(this,  R.layout.dirlistitem, dirCursor, new String[] { "dir", "typ" }, new int[] { R.id.dirtext, R.id.dirtype } );
		// The activity lifecycle now deactivates and closes the cursor.
		startManagingCursor(dirCursor);
		syncAdapter.setViewBinder(binder);
		setListAdapter(syncAdapter);		
	}

	@Override
	public void onClick(View v) {
		// The clicked view's tag must be a Long row id; it stays in selectedDirId while the dialog
		// is shown.
		selectedDirId = (Long)v.getTag();
		typeDialog.show();
	}
		
}
