/*
 * Base for note filters: each subclass builds a Selection on demand, and a filter counts as
 * unfiltered when that selection is null or has an empty clause.
 */
package cz.briretia.simple.data;

import android.text.TextUtils;

public abstract class NoteFilter {

	public abstract Selection createSelection();
	
	/**
	 * Holds one shared instance of each filter that takes no constructor arguments, in a fixed
	 * order.
	 */
	public static NoteFilter[] filters  = new NoteFilter[] {
			new NoFilter(),
			new OpenFilter(),
			new ActiveFilter(),
			new NextWeekFilter(),
			new OverdueFilter(),
			new DoneFilter(),
			new BeforeTomorrowFilter(),
			new OverdueOrUndatedFilter()
	};

	/** Returns true if this filter filters out none of notes */
	public final boolean isUnfiltered() {
		// createSelection runs again on every call, so date-based filters use the current day each
		// time.
		Selection sel = createSelection();
		return sel == null || TextUtils.isEmpty(sel.selection);
	}
}
