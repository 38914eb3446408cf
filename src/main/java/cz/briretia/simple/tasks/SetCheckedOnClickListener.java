package cz.briretia.simple.tasks;

import android.content.DialogInterface;
import android.widget.CompoundButton;

/**
 * Dialog button listener which applies the checked state to the task whose id
 * is stored in the check box tag.
 *
 */
final class SetCheckedOnClickListener implements DialogInterface.OnClickListener {
        final TaskCursorAdapter owner;
        final CompoundButton checkBox;
        final boolean checked;

        SetCheckedOnClickListener(TaskCursorAdapter owner, CompoundButton cb, boolean checked) {
            this.owner = owner;
            checkBox = cb;
            this.checked = checked;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The tag must hold the task id as a Long; any other tag type throws
            // ClassCastException.
            owner.updateStatus((Long) checkBox.getTag(), checked);
        }
    }
