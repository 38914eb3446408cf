/*
 * Dialog listener that sets a check box back to unchecked.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;
import android.widget.CompoundButton;

/**
 * Dialog button listener which unchecks the check box without triggering
 * its change listener.
 *
 */
final class UncheckOnClickListener implements DialogInterface.OnClickListener {
        /**
         * Put back as the check box's change listener after the silent uncheck.
         */
        final TaskCursorAdapter listener;
        final CompoundButton checkBox;

        UncheckOnClickListener(TaskCursorAdapter adapter, CompoundButton cb) {
            listener = adapter;
            checkBox = cb;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // Detaching first keeps setChecked(false) from firing the adapter's checked-change
            // handling again.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(listener);
        }
    }
