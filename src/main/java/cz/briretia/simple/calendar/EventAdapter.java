/*
 * Renders CalView's calendar list, one row per calendar with its title and a color thumb. Rows
 * come from CalView's calendars field by position, not from the adapter's own items. The color index
 * is found through CalView's color-to-index map.
 */
package cz.briretia.simple.calendar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;

import java.util.List;

final class EventAdapter<T> extends ArrayAdapter<T> implements CompoundButton.OnCheckedChangeListener{
	final CalView view;
	
	public EventAdapter(CalView view, Context context, List<T> list) {
		super(context, R.layout.calenitem, R.id.cai_text1, list);
		this.view = view;
	}

	@Override
	public final View getView(int i, View view, ViewGroup viewgroup) {
		// A recycled row's text view has its tag cleared first, so onCheckedChanged cannot act on
		// a stale tag.
		if (view != null) {
			View v = view.findViewById(R.id.cai_text1);
			v.setTag(null);
		}
		
		view = super.getView(i, view, viewgroup);

		// Reads CalView.calendars rather than getItem; the two agree only because CalView passes that
		// same list to the constructor.
		CalendarInfo calInfo = this.view.calendars.get(i);

		//set text
		TextView textView = (TextView)view.findViewById(R.id.cai_text1);
		textView.setText(calInfo.name);

		//set category
		Integer colorIndex = this.view.colorToCategory.get(Integer.valueOf(calInfo.color));
		// A category color with no reverse entry is shown as index 0.
		if (colorIndex == null)
			((RectC)view.findViewById(R.id.cai_color)).setColorIndex(0);
		else
			((RectC)view.findViewById(R.id.cai_color)).setColorIndex(colorIndex.intValue());
		
		return view;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean flag) {
		// Buttons without a tag are ignored; a tag, when present, must be a Category.
		if (compoundButton.getTag() != null) {
			Category category = (Category)compoundButton.getTag();
			category.selected = flag;
		}
	}
}
