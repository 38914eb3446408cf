/*
 * Binds cursor columns to list cells. Column 5 toggles a view's visibility, column 4 shows a
 * formatted timestamp and column 6 tints text by a flag. Every other column returns false so
 * SimpleCursorAdapter binds it by default. Date and time formats and the theme's primary text
 * color are read once in the constructor.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.simple.R;

import java.text.DateFormat;
import java.util.Date;

final class StationCellBinder implements SimpleCursorAdapter.ViewBinder
{
	private DateFormat df;
	private DateFormat tf;
	private ColorStateList textColors;
	private Context context;
	
	StationCellBinder(Context context)
	{
		df = android.text.format.DateFormat.getDateFormat(context);
		tf = android.text.format.DateFormat.getTimeFormat(context);
		
		// Kept so a null column 6 restores the theme color on a recycled view that was tinted
		// before.
		TypedArray attrs = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        textColors = attrs.getColorStateList(0);
        attrs.recycle();
		
		this.context = context;
	}
	
	@Override
	public final boolean setViewValue(View view, Cursor cursor,
			int columnIndex) 
	{
		switch (columnIndex)
		{
			case 5:
			{
				if (cursor.getInt(columnIndex) == 0) 
	    			view.setVisibility(View.VISIBLE);
	    		else
	    			view.setVisibility(View.GONE);
				
				return true;
			}
			case 4:
			{
				Date date = new Date(cursor.getLong(columnIndex));
				((TextView)view).setText(cursor.isNull(columnIndex) ? context.getString(R.string.none) : df.format(date).replace(" ", "") + " " + tf.format(date));
				
				return true;
			}
			case 6:
			{
				// Values other than null, 0 or 1 leave the color unchanged.
				if (cursor.isNull(columnIndex))
					((TextView)view).setTextColor(textColors);
				else if (cursor.getInt(columnIndex) == 0)
					((TextView)view).setTextColor(Color.RED);
				else if (cursor.getInt(columnIndex) == 1)
					((TextView)view).setTextColor(Color.GREEN);
				
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

}
