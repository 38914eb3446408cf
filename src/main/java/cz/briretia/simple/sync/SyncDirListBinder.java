/*
 * Binds directory rows for SyncDirListView in the same way: column 1 as the directory text, column
 * 2 as a type button tagged with column 0's row id, whose clicks go to the list view.
 */
package cz.briretia.simple.sync;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.briretia.simple.R;

final class SyncDirListBinder implements SimpleCursorAdapter.ViewBinder {
	String[] dirTypes = null;
	SyncDirListView listView = null;
	ColorStateList textColors;
	
	SyncDirListBinder(SyncDirListView listView) {
		this.listView = listView;
		this.dirTypes = listView.getResources().getStringArray(R.array.syncdirtypes);
		
		int[] attrs = { android.R.attr.textColorPrimary };
		// The primary text color is read once from the theme and reused for every row.
		TypedArray ta = listView.obtainStyledAttributes(attrs);
		this.textColors = ta.getColorStateList(0);
		ta.recycle();
	}
	
	@Override
	public final boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
		
		if (aColumnIndex == 1) /* dir */ {
			TextView tv = (TextView) aView;
			tv.setTextColor(this.textColors);
			tv.setText(aCursor.getString(aColumnIndex));
		} else if (aColumnIndex == 2) /* typ */ {
			Button b = (Button) aView;
			// Here only types 0 to 2 get a label from syncdirtypes; 3 and above, or negative
			// values, show "?".
			if (aCursor.getInt(2) >= 0 && aCursor.getInt(2) < 3) {
				b.setText(this.dirTypes[aCursor.getInt(2)]);
			} else {
				b.setText("?");
			}
			
			b.setTag(Long.valueOf(aCursor.getLong(0)));
			b.setOnClickListener(this.listView);
		}
		
		return true;
	}
}
