/*
 * Lists categories as rows, each with a check box and a colour swatch, and writes every check box
 * change straight into that category's selected flag. Rows are bound by indexing the edit screen's
 * categories list with the adapter position, so that list must be in the same order as the
 * adapter's own list.
 */
package cz.briretia.simple.tasks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cz.briretia.controls.RectC;
import cz.briretia.simple.R;
import cz.briretia.simple.categories.Category;

import java.util.List;

final class CategoryListAdapter<T> extends ArrayAdapter<T> implements
		CompoundButton.OnCheckedChangeListener {

	final TaskEdit edit;

	public CategoryListAdapter(TaskEdit edit, Context context, List list) {
		super(context, R.layout.categsellistitem, R.id.teci_text, list);
		this.edit = edit;
	}

	@Override
	public final View getView(int position, View convertView,
			ViewGroup parent) {
		// Detach the recycled check box from its previous category
		if (convertView != null)
			convertView.findViewById(R.id.teci_check).setTag(null);

		View v = super.getView(position, convertView, parent);

		Category cat = edit.categories.get(position);

		CheckBox check = (CheckBox) v.findViewById(R.id.teci_check);
		check.setTag(cat);
		check.setChecked(cat.selected);

		RectC color = (RectC) v.findViewById(R.id.teci_color);
		color.setColorIndex(cat.color);

		// setChecked may fire a listener left over from an earlier bind, but the tag already
		// points at this category and the value equals its flag, so nothing changes.
		check.setOnCheckedChangeListener(this);
		return v;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// A null tag means the row is being recycled, so the change is dropped and not written to
		// another category.
		if (buttonView.getTag() != null) {
			Category cat = (Category) buttonView.getTag();
			cat.selected = isChecked;
		}
	}

}
