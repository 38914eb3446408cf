/*
 * Toggles a category's selection when its row in CategorySelector is tapped.
 */
package cz.briretia.simple.categories;

import android.view.View;
import android.widget.AdapterView;

final class SelectorItemClickListener
	implements AdapterView.OnItemClickListener
{

	SelectorItemClickListener (final CategorySelector selector)
	{
		this.selector = selector;
	}


	@Override
	public final void onItemClick (final AdapterView< ? > parent
		, final View view
		, final int position
		, final long id)
	{
		// The flag lives on the shared Category object, so notifying the adapter redraws the
		// checkbox from it; position indexes selector.categories, which is the same list the
		// adapter shows.
		selector.categories.get(position).selected = !selector.categories.get(position).selected;
		try
		{
			((CategoryCheckAdapter< ? >)selector.getListView().getAdapter())
				.notifyDataSetChanged();
		}
		catch (Exception e)
		{
		}

	}


	final CategorySelector selector;

}
