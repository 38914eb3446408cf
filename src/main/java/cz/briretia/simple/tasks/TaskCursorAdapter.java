/*
 * Binds task rows from a cursor and turns ticking a row's check box into a status update on the
 * task provider. Each check box tag holds the row's task id, or -1 while the row is being bound,
 * so the shared listener can tell user clicks from binding. When completion confirmation is on,
 * ticking asks first and the dialog decides the outcome.
 */
package cz.briretia.simple.tasks;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;

import cz.briretia.controls.RectCs;
import cz.briretia.simple.R;

final class TaskCursorAdapter extends SimpleCursorAdapter implements
		CompoundButton.OnCheckedChangeListener {

	Context context;
	LayoutInflater inflater;
	int layout;

	public TaskCursorAdapter(Context context, int layout, Cursor cursor,
			String[] from, int[] to) {
		super(context, layout, cursor, from, to);
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = layout;
	}

	@Override
	public final View getView(int position, View cView, ViewGroup parent) {
		// A tag of -1 keeps the check listener from updating a task while binding
		View v;
		// A recycled row is tagged -1 both before and after the superclass binds it, so any check
		// change fired during binding is ignored.
		if (cView != null) {
			cView.findViewById(R.id.ti_check).setTag(Long.valueOf(-1));
			v = super.getView(position, cView, parent);
			v.findViewById(R.id.ti_check).setTag(Long.valueOf(-1));
		} else {
			// A new row is inflated and bound by hand, so the cursor must first be moved to the
			// position.
			getCursor().moveToPosition(position);
			v = inflater.inflate(layout, null);
			v.findViewById(R.id.ti_check).setTag(Long.valueOf(-1));
			bindView(v, context, getCursor());
			v.findViewById(R.id.ti_check).setTag(Long.valueOf(-1));

			RectCs color = (RectCs) v.findViewById(R.id.ti_color);
			// Layouts without the fill container get a padded swatch of 50 by 15, and others get
			// none; this runs only for freshly inflated rows.
			if (v.findViewById(R.id.LinearLayoutFill) == null) {
				color.padded = true;
				color.setPaddingX(50);
				color.setPaddingY(15);
			} else {
				color.padded = false;
				color.setPaddingX(0);
				color.setPaddingY(0);
			}
		}

		CheckBox check = ((CheckBox) v.findViewById(R.id.ti_check));
		check.setOnCheckedChangeListener(this);
		// The real id is set last, after binding, so from here on check changes update this task.
		check.setTag(Long.valueOf(getItemId(position)));

		return v;
	}

	protected final void updateStatus(long taskId, boolean checked) {
		Uri contentUri = ContentUris.withAppendedId(
				TasksProvider.CONTENT_URI, taskId);
		ContentValues values = new ContentValues();
		// Checked stores status 2 and unchecked stores status 1.
		values.put("status", checked ? 2 : 1);
		context.getContentResolver()
				.update(contentUri, values, null, null);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			final boolean checked) {
		if (buttonView.getTag() == null)
			return;
		// The -1 set during binding, or any negative id, makes the change a no-op.
		if ((Long) buttonView.getTag() >= 0) {
			if (checked
					&& PreferenceManager.getDefaultSharedPreferences(
							this.context).getBoolean(
							"PREFS_TASKS_CONFIRM_COMPLETION", true)) {
				new AlertDialog.Builder(context)
						.setMessage(
								context.getString(R.string.close_task))
						.setPositiveButton(
								context.getString(R.string.yes),
								new SetCheckedOnClickListener(this,
										buttonView, checked))
						.setNegativeButton(
								context.getString(R.string.no),
								new UncheckOnClickListener(this,
										buttonView))
						.setOnCancelListener(
								new RestoreCheckListener(this,
										buttonView)).show();
				// No status is written here; it is left to the dialog's buttons.
				return;
			}
			// Unchecking, or checking with confirmation turned off, writes at once; the preference
			// defaults to asking.
			updateStatus((Long) buttonView.getTag(), checked);
		}
	}

}
