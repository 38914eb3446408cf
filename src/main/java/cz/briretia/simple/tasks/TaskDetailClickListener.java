/*
 * Dialog click handler bound to a TaskDetail; its onClick body is empty, so any button press does
 * nothing here.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;

final class TaskDetailClickListener implements DialogInterface.OnClickListener {
    final TaskDetail detail;

    TaskDetailClickListener(TaskDetail detail) {
        this.detail = detail;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
