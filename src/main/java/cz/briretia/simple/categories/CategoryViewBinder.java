/*
 * Binds the cursor columns of CategoryView's rows: column 1 is the name text, and any other bound
 * column is a color index for the RectC swatch.
 */
package cz.briretia.simple.categories;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;

final class CategoryViewBinder
	implements SimpleCursorAdapter.ViewBinder
{
	CategoryViewBinder (final Context context)
	{
		this.context = context;
	}


	@Override
	public final boolean setViewValue (final View view, final Cursor cursor, final int column)
	{
		switch (column)
		{
			case 1:
			{
				String text = cursor.getString(column);
				// An empty name is shown as the R.string.empty text, so the row is not left blank.
				if (text.length() == 0)
				{
					text = context.getString(R.string.empty);
				}
				((TextView)view).setText(text);
				break;
			}

			default:
			{
				int color = cursor.getInt(column);
				((RectC)view).setColorIndex(color);
				break;
			}
		}

		// Returning true tells SimpleCursorAdapter the view is already bound, so it skips its
		// default binding.
		return true;
	}

	private Context context;
}
