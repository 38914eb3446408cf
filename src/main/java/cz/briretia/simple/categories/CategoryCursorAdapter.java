/*
 * Supplies category names as one-line dropdown suggestions and filters them by the typed text.
 * Each row shows column 1 of the cursor, which is ctext in SUMMARY_PROJECTION. convertToString
 * returns that same name, so choosing a suggestion inserts it. Filtering uses a
 * FilterQueryProvider when one is set and otherwise queries CategoriesProvider directly.
 */
package cz.briretia.simple.categories;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

public final class CategoryCursorAdapter
	extends CursorAdapter
	implements Filterable
{


	public CategoryCursorAdapter (final Context context,
		final Cursor cursor)
	{
		super(context, cursor);
		contentResolver = context.getContentResolver();
	}


	@Override
	public final View newView (final Context context,
		final Cursor cursor,
		final ViewGroup parent)
	{
		final LayoutInflater inflater = LayoutInflater.from(context);
		final TextView view =
			(TextView)inflater.inflate(
				android.R.layout.simple_dropdown_item_1line, parent, false);
		view.setText(cursor.getString(1));
		return view;
	}


	@Override
	public final void bindView (final View view,
		final Context context,
		final Cursor cursor)
	{
		((TextView)view).setText(cursor.getString(1));
	}


	@Override
	public final Cursor runQueryOnBackgroundThread (final CharSequence constraint)
	{
		if (getFilterQueryProvider() != null)
		{
			return getFilterQueryProvider().runQuery(constraint);
		}
		StringBuilder buffer = null;
		String[] args = null;
		// A null constraint leaves the selection and args null, so every category comes back;
		// otherwise "ab" becomes the pattern "%ab%", which matches names that contain it anywhere.
		if (constraint != null)
		{
			buffer = new StringBuilder();
			buffer.append("ctext");
			buffer.append(" LIKE ?");
			args = new String[] {
				"%" + constraint.toString() + "%"
			};
		}
		return contentResolver.query(CategoriesProvider.CONTENT_URI,
			SUMMARY_PROJECTION,
			buffer == null ? null : buffer.toString(),
			args,
			"ctext");
	}


	@Override
	public final CharSequence convertToString (final Cursor cursor)
	{
		return cursor.getString(1);
	}


	private ContentResolver contentResolver;

	private static final String[] SUMMARY_PROJECTION = {
		"_id", "ctext"
	};
}
