/*
 * Shows a station's sync directories in a list and lets the user change each directory's sync
 * type. The station id comes from the fragment arguments, and a loader fills the adapter through
 * SyncDirCursorSource. The binder fills each row and routes its type button to onClick here, which
 * stores the row id and opens the type dialog. SyncTypeClickListener then writes the chosen type
 * for that stored id.
 */
package cz.briretia.simple.sync;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import cz.briretia.simple.R;

public class SyncDirFragment extends ListFragment implements LoaderCallbacks<Cursor>, View.OnClickListener {
	AlertDialog typeDialog;
	SyncDirFragmentBinder binder;
	SimpleCursorAdapter adapter;

	long stationId;

	/**
	 * Row id of the directory whose type button was tapped last; the type dialog's listener reads
	 * it, so it must be set before the dialog is shown.
	 */
	long selectedDirId;

	/* loader manager callbacks */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new DirCursorLoader(this.getActivity(),
				new SyncDirCursorSource(this));
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.adapter.swapCursor(data);

		/*
		 * Empty text is set only after loading, so the "loading" text is shown
		 * at the beginning instead of the "Empty view" text.
		 */
		this.setEmptyText(getString(R.string.empty_list));
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		this.adapter.swapCursor(null);
	}
	
	/* activity callbacks */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this
				.getActivity());

		String[] types = this.getResources().getStringArray(R.array.syncdirtypes);
		builder.setItems(types, new SyncTypeClickListener(this));
		builder.setTitle(this.getString(R.string.synctypeselection));
		this.typeDialog = builder.create();

		// Read before the loader restarts, because the cursor source filters rows by this id.
		this.stationId = this.getArguments().getLong("_id");
		this.binder = new SyncDirFragmentBinder(this);
		this.adapter = new SimpleCursorAdapter(this.getActivity(),
				R.layout.dirlistitem, null, new String[] {
						"dir",
						"typ" }, new int[] {
						R.id.dirtext, R.id.dirtype });
		this.adapter.setViewBinder(this.binder);

		this.setListAdapter(this.adapter);
		this.getLoaderManager().restartLoader(0, null, this);

		this.setEmptyText(this.getString(R.string.loading_data));
	}

	/* OnClickListener */
	public void onClick(View view) {
		this.selectedDirId = (Long) view.getTag();
		this.typeDialog.show();
	}
}
