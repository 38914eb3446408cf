/*
 * Lists all stored categories, sorted by name with localized collation, and lets the user add,
 * open or delete them. A managed cursor over CategoriesProvider feeds a SimpleCursorAdapter, and
 * CategoryViewBinder draws each row's name and color swatch. Tapping a row opens CategoryEdit with
 * the row id, and the floating button opens it with no id. The action mode deletes every checked
 * row through the content resolver. The scroll position is captured in onPause and
 * onSaveInstanceState and applied again in onResume, so the list stays where it was after
 * returning from the editor.
 */
package cz.briretia.simple.categories;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class CategoryView extends CompatListActivity
{

	/**
	 * This column order fixes the indices CategoryViewBinder switches on: _id is 0, ctext is 1 and
	 * colid is 2.
	 */
	private static final String[] PROJECTION = {
		"_id",
		"ctext",
		"colid"
	};

	/**
	 * Row index and pixel offset of the topmost visible row; onPause writes them or they come back
	 * from the bundle, and onResume applies them.
	 */
	int firstVisiblePosition = 0;
	int firstVisibleTop = 0;


	@Override
	protected void onCreate (final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.categlist);

		setupListView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		final String sort = "ctext" + " COLLATE LOCALIZED";

		final Cursor cursor =
			managedQuery(CategoriesProvider.CONTENT_URI, PROJECTION, null, null, sort);

		final ListAdapter adapter =
			new SimpleCursorAdapter(this,
				R.layout.categoryitem,
				cursor,
				new String[] {
					"ctext", "colid"
				},
				new int[] {
					R.id.ci_text1, R.id.ci_color
				});

		startManagingCursor(cursor);

		((SimpleCursorAdapter)adapter).setViewBinder(new CategoryViewBinder(this));

		setListAdapter(adapter);

		enableActionMode(true, R.menu.categorycontextmenu);

		findViewById(R.id.fab).setOnClickListener(new AddCategoryClickListener(this));
	}


	@Override
	protected final boolean onActionItemClicked (final long[] selected,
		final int action)
	{
		// Each checked row id is appended to the provider URI and deleted with a separate call.
		if (action == R.id.ccm_delete)
		{
			for (long row : selected)
			{
				Uri uri = ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, row);
				getContentResolver().delete(uri, null, null);
			}
			return true;
		}
		return false;
	}


	@Override
	protected void onResume ()
	{
		super.onResume();

		getListView().setSelectionFromTop(firstVisiblePosition, firstVisibleTop);
	}


	@Override
	protected void onPause ()
	{
		super.onPause();

		firstVisiblePosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// When no rows are drawn, the offset falls back to 0.
		firstVisibleTop = (v == null) ? 0 : v.getTop();
	}


	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("POSITEM", getListView().getFirstVisiblePosition());
		View v = getListView().getChildAt(0);
		outState.putInt("POSTOP", (v == null) ? 0 : v.getTop());
	}


	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// A missing key leaves the value set in onPause, or the initial zero.
		if (savedInstanceState.containsKey("POSITEM"))
		{
			firstVisiblePosition = savedInstanceState.getInt("POSITEM");
		}
		if (savedInstanceState.containsKey("POSTOP"))
		{
			firstVisibleTop = savedInstanceState.getInt("POSTOP");
		}
	}


	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categsmenu, menu);

		return true;
	}


	@Override
	public boolean onOptionsItemSelected (final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finish();
				return true;
			}

			default:
			{
				return false;
			}
		}
	}


	@Override
	protected final void onListItemClick (final int position, final long id)
	{
		Intent i = new Intent(this, CategoryEdit.class);
		i.putExtra("_id", id);
		startActivity(i);
	}

}
