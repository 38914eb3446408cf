package cz.briretia.simple.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A SQL where clause together with the arguments for its ? placeholders, in the same order.
 */
public final class Selection {

	public Selection(String selection, String[] selectionArgs) {
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}
	
	public String selection;
	public String[] selectionArgs;
	
	/** Merges this selection with other selection using AND clause */
	public final void andWith(Selection other) {
		// An other selection with no clause is ignored; one without arguments is merged all the same.
		if (other == null || TextUtils.isEmpty(other.selection)) {
			return;
		}
		
		if (!TextUtils.isEmpty(this.selection)) {
			selection = selection + " AND " + other.selection; //$NON-NLS-1$
			ArrayList<String> args = new ArrayList<String>();
			if (selectionArgs != null) {
				Collections.addAll(args, selectionArgs);
			}
			if (other.selectionArgs != null) {
				Collections.addAll(args, other.selectionArgs);
			}
			// This side's arguments come first, then the other side's, matching the order of the
			// clauses joined by AND.
			selectionArgs = args.toArray(new String[] {});
			return;
		}
		
		// This selection is empty, so the other one is taken as it is
		selection = other.selection;
		selectionArgs = other.selectionArgs;	
	}
}
