/*
 * Opens CategoryEdit from CategoryView's add button; unlike a row tap, it passes no "_id" extra.
 */
package cz.briretia.simple.categories;

import android.content.Intent;
import android.view.View;

final class AddCategoryClickListener
	implements View.OnClickListener
{

	AddCategoryClickListener (final CategoryView categoryView)
	{
		this.view = categoryView;
	}


	@Override
	public final void onClick (final View v)
	{
		view.startActivity(new Intent(view, CategoryEdit.class));
	}


	final CategoryView view;

}
