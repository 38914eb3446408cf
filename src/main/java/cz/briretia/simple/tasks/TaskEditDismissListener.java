/*
 * Handles date dialog buttons in TaskEdit: only the negative button closes the dialog, after
 * marking it as cancelled.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;

final class TaskEditDismissListener implements DialogInterface.OnClickListener {
    final TaskEdit edit;

    TaskEditDismissListener(TaskEdit edit) {
        this.edit = edit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Other buttons leave the dialog as it is.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The flag is set before dismiss, so it is already true when the dialog closes.
            this.edit.dateDialogCancelled = true;
            this.edit.dateDialog.dismiss();
        }
    }
}
