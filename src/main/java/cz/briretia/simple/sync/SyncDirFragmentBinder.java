/*
 * Binds directory rows to list items for SyncDirFragment: column 1 becomes the directory text and
 * column 2 the type button label. Each button is tagged with the row id from column 0 and sends
 * its clicks to the fragment.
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

final class SyncDirFragmentBinder implements SimpleCursorAdapter.ViewBinder {
	String[] dirTypes = null;
	SyncDirFragment fragment = null;
	ColorStateList textColors;
	
	SyncDirFragmentBinder(SyncDirFragment fragment) {
		this.fragment = fragment;
		this.dirTypes = fragment.getResources().getStringArray(R.array.syncdirtypes);
		
		int[] attrs = { android.R.attr.textColorPrimary };
		TypedArray ta = fragment.getActivity().obtainStyledAttributes(attrs);
		this.textColors = ta.getColorStateList(0);
		ta.recycle();
	}
	
	/* ViewBinder */
	@Override
	public final boolean setViewValue(View aView, Cursor aCursor, int aColumnIndex) {
		
		if (aColumnIndex == 1) /* dir */ {
			TextView tv = (TextView) aView;
			tv.setTextColor(this.textColors);
			tv.setText(aCursor.getString(aColumnIndex));
		} else if (aColumnIndex == 2) /* typ */ {
			Button b = (Button) aView;
			// Type values 0 to 3 pick a label from the syncdirtypes array; any other value shows
			// "?".
			if (aCursor.getInt(aColumnIndex) >= 0
					&& aCursor.getInt(aColumnIndex) < 4) {
				b.setText(this.dirTypes[aCursor.getInt(aColumnIndex)]);
			} else {
				b.setText("?");
			}

			b.setTag(Long.valueOf(aCursor.getLong(0)));
			b.setOnClickListener(this.fragment);
		}
		// Returning true for every column tells the adapter to skip its own binding.
		return true;
	}
}
