/*
 * Marks the task shown in a TaskDetail as completed when a dialog button is pressed, then redraws
 * the detail views and rebuilds the options menu to show the new status.
 */
package cz.briretia.simple.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;

final class TaskDetailCompleteListener implements DialogInterface.OnClickListener {
    final TaskDetail detail;

    TaskDetailCompleteListener(TaskDetail detail) {
        this.detail = detail;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Uri taskUri = ContentUris.withAppendedId(TasksProvider.CONTENT_URI, detail.taskId);

        ContentValues values = new ContentValues();
        // 2 is the same value as Task.completedStatus's initial value.
        values.put("status", 2);
        detail.getContentResolver().update(taskUri, values, null, null);

        detail.refreshViews();
        detail.invalidateOptionsMenu();
    }
}
