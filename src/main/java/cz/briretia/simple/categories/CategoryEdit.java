/*
 * Adds or edits one category: its name and its color index from CategoryColors. Without an "_id"
 * extra the save item inserts a new category, with one it updates that row; both go through
 * CategoriesProvider. Tapping a color thumb copies its index into the picker.
 */
package cz.briretia.simple.categories;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;
import cz.briretia.simple.util.ThemeHelper;

public class CategoryEdit extends ActionBarActivity implements View.OnClickListener
{
	EditText nameEdit;
	RectC colorPicker;
	/** 0 for a new category. */
	long categoryId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		ThemeHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categoryedit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		nameEdit = (EditText)findViewById(R.id.ced_name);
		nameEdit.setOnKeyListener(new EditKeyListener(this));
		colorPicker = (RectC)findViewById(R.id.ced_color);
		LinearLayout gal = (LinearLayout)findViewById(R.id.ced_gal);

		final int size = (int)((40 * getResources().getDisplayMetrics().density) + 0.5f);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(0, 0, size / 5, 0);
		// Index 0 is "no color" (white); the thumbs after it run up to the last index with a color.
		for (int i = 0; i == 0 || CategoryColors.colorFor(i) != Color.WHITE; i++) {
			RectC rectc = new RectC(this);
			rectc.setOnClickListener(this);
			rectc.setLayoutParams(params);
			rectc.setColorIndex(i);
			gal.addView(rectc);
		}

		categoryId = getIntent().getLongExtra("_id", 0);
		if (savedInstanceState != null) {
			colorPicker.setColorIndex(savedInstanceState.getInt("colid"));
		} else if (categoryId > 0) {
			Cursor c = getContentResolver().query(
					ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, categoryId),
					new String[] { "ctext", "colid" }, null, null, null);
			if (c.moveToFirst()) {
				nameEdit.setText(c.getString(0));
				colorPicker.setColorIndex(c.getInt(1));
			}
			c.close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof RectC) {
			colorPicker.setColorIndex(((RectC)v).getColorIndex());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("colid", colorPicker.getColorIndex());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.categoryeditmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		if (itemId == R.id.ced_save) {
			ContentValues values = new ContentValues();
			values.put("ctext", nameEdit.getText().toString());
			values.put("colid", colorPicker.getColorIndex());
			if (categoryId > 0) {
				Uri uri = ContentUris.withAppendedId(CategoriesProvider.CONTENT_URI, categoryId);
				getContentResolver().update(uri, values, null, null);
			} else {
				getContentResolver().insert(CategoriesProvider.CONTENT_URI, values);
			}
			finish();
			return true;
		}
		return false;
	}
}
