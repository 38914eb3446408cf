/*
 * Lets the user tick categories and hands the ticked names back to the caller. The caller passes a
 * semicolon-separated name string in the "ctext" extra. Each onResume reloads all stored
 * categories, maps those names to ids with CategoryStore.namesToIds, marks the matches as
 * selected, appends names with no stored category as extra entries, and shows the list through
 * CategoryCheckAdapter. The adapter and SelectorItemClickListener write ticks straight onto the
 * shared Category objects, and collectSelection rebuilds the name and id strings from them. The
 * confirm menu item returns the names as a result only when the screen was started with
 * ACTION_PICK.
 */
package cz.briretia.simple.categories;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import cz.briretia.android.app.CompatListActivity;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;
import cz.briretia.util.DateUtils;

import java.util.ArrayList;

public class CategorySelector
	extends CompatListActivity
	implements View.OnClickListener
{

	/**
	 * Semicolon-joined names of the selected categories; onSaveInstanceState keeps them under the
	 * "cats" key so onResume can mark them again after the activity is recreated.
	 */
	String selectedNames;

	String selectedIds;

	/**
	 * Rebuilt on every onResume; the adapter and the item click listener read and change these
	 * objects by list position.
	 */
	ArrayList<Category> categories;


	@Override
	protected void onCreate (final Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.categs_select);

		setupListView();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("ctext"))
		{
			selectedNames = getIntent().getExtras().getString(
				"ctext");
		}
	}


	@Override
	protected void onResume ()
	{

		super.onResume();

		// Reloading here picks up categories added or edited in CategoryView while this screen was
		// paused.
		categories = CategoryStore.loadAll(this);
		selectedIds = CategoryStore.namesToIds(selectedNames, categories);

		String[] selectedNamesA = new String[ 0 ];
		String[] selectedIdsA = new String[ 0 ];
		// The two arrays line up by position because namesToIds gives one id per split name, with
		// -1 for a name that no stored category has.
		if (!TextUtils.isEmpty(selectedNames))
		{
			selectedNamesA = DateUtils.splitNonEmpty(selectedNames, ";");
			selectedIdsA = DateUtils.splitNonEmpty(selectedIds, ";");
		}

		// mark categories selected by id, or by name when the id is not known
		for (Category categ : categories)
		{
			int idx = 0;
			for (String id : selectedIdsA)
			{
				if (categ.id == Long.parseLong(id))
				{
					categ.selected = true;
				}
				else if (categ.name.equals(selectedNamesA[ idx ]))
				{
					// A name match replaces the id in place, so the second pass below finds the
					// real category and does not append a duplicate.
					selectedIdsA[ idx ] = String.valueOf(categ.id);
					categ.selected = true;
				}
				idx++;
			}
		}

		// add selected entries that have no stored category
		int idx = 0;
		// Worked case: names "Work;Trip" where only Work exists, as id 4, give ids "4" and "-1";
		// no stored id matches -1, so Trip is appended as a selected entry with id -1 and color
		// -1.
		for (String id : selectedIdsA)
		{
			boolean found = false;
			for (Category categ : categories)
			{
				if (categ.id == Long.parseLong(id) && categ.id >= 0)
				{
					found = true;
					break;
				}
			}
			if (!found && !TextUtils.isEmpty(id))
			{
				categories
					.add(new Category(Long.parseLong(id), selectedNamesA[ idx ].trim(), -1, true));
			}
			idx++;
		}

		final ListAdapter adapter =
			new CategoryCheckAdapter<Category>(this, this, categories);

		getListView().setAdapter(adapter);
		getListView().setItemsCanFocus(false);
		getListView().setOnItemClickListener(new SelectorItemClickListener(this));
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		collectSelection();
	}


	@Override
	protected void onSaveInstanceState (final Bundle state)
	{
		super.onSaveInstanceState(state);
		if (selectedNames != null)
		{
			state.putString("cats", selectedNames);
		}
	}


	@Override
	protected void onRestoreInstanceState (final Bundle savedInstanceState)
	{

		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("cats"))
		{
			selectedNames = savedInstanceState.getString("cats");
		}
	}


	/**
	 * Collects the selected entries in list order into "; "-joined names and ids and overwrites
	 * both fields; appended entries with no stored category are included.
	 */
	private void collectSelection ()
	{
		boolean first = true;
		StringBuilder bu = new StringBuilder();
		StringBuilder bu2 = new StringBuilder();
		for (Category categ : categories)
		{
			if (categ.selected)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					bu.append("; ");
					bu2.append("; ");
				}
				bu.append(categ.name);
				bu2.append(categ.id);
			}
		}
		selectedNames = bu.toString();
		selectedIds = bu2.toString();
	}


	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categselectmenu, menu);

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

			case R.id.cs_menu1:
			{
				startActivity(new Intent(this, CategoryView.class));
				return true;
			}

			case R.id.cs_menu2:
			{

				// When the screen was not started to pick, this item just closes it without
				// setting a result.
				if (Intent.ACTION_PICK.equals(getIntent().getAction()))
				{
					collectSelection();
					final Intent irz = new Intent();
					irz.putExtra("ctext", selectedNames);
					setResult(RESULT_OK, irz);
				}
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
	public void onClick (final View v)
	{

	}

}
