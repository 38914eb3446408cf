/*
 * Shows CategorySelector's categories as rows with a name, a color swatch and a checkbox, and
 * writes checkbox changes back to the Category objects. ArrayAdapter fills the row text through
 * Category.toString. Each checkbox's tag carries its row's Category, so the one shared listener
 * knows which category to update.
 */
package cz.briretia.simple.categories;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;

import java.util.List;

final class CategoryCheckAdapter< T >
	extends ArrayAdapter< T >
	implements CompoundButton.OnCheckedChangeListener
{

	public CategoryCheckAdapter (final CategorySelector selector,
		final Context context,
		final List< T > objs)
	{
		super(context, R.layout.categsellistitem, R.id.teci_text, objs);
		this.selector = selector;
	}


	@Override
	public final View getView (final int position,
		final View convertView,
		final ViewGroup parent)
	{
		// Clearing the tag first means a checked-change fired while a recycled row is rebound
		// cannot write into the Category that row showed before.
		if (convertView != null)
		{
			final CheckBox c = (CheckBox)convertView.findViewById(R.id.teci_check);
			c.setTag(null);
		}

		final View view = super.getView(position, convertView, parent);
		final Category currentObject = selector.categories.get(position);

		final CheckBox box = (CheckBox)view.findViewById(R.id.teci_check);
		box.setTag(currentObject);
		box.setChecked(currentObject.selected);

		((RectC)view.findViewById(R.id.teci_color)).setColorIndex(currentObject.color);
		box.setOnCheckedChangeListener(this);

		return view;
	}

	@Override
	public final void onCheckedChanged (final CompoundButton button, final boolean isChecked)
	{
		// A null tag marks a row that is being rebound, and changes from it are ignored.
		if (button.getTag() != null)
		{
			((Category)button.getTag()).selected = isChecked;
		}
	}


	final CategorySelector selector;

}
