/*
 * Dialog cancel handler bound to a TaskDetail; its onCancel body is empty, so cancelling runs
 * nothing here.
 */
package cz.briretia.simple.tasks;

import android.content.DialogInterface;

final class TaskDetailCancelListener implements DialogInterface.OnCancelListener {
    final TaskDetail detail;

    TaskDetailCancelListener(TaskDetail detail) {
        this.detail = detail;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
    }
}
