/*
 * Keeps a TaskEdit's percent label and task status in step with a seek bar: each change rewrites
 * the text, then picks the status from the progress value.
 */
package cz.briretia.simple.tasks;

import android.widget.SeekBar;

final class TaskEditSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final TaskEdit edit;

    TaskEditSeekBarListener(TaskEdit edit) {
        this.edit = edit;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // For example, progress 40 is shown as "40%".
        this.edit.progressText.setText(String.format("%1d%%", progress));

        // statusChanging blocks re-entry while setStatus runs, so a nested progress change only
        // updates the text.
        if (!this.edit.statusChanging) {
            this.edit.statusChanging = true;

            // Progress 100 gives status 2, 1 to 99 give 1, and 0 gives 0. setStatus is called only
            // when the status differs.
            if (progress == 100 && this.edit.task.status != 2) {
                this.edit.setStatus(2);
            }
            if (progress < 100 && progress > 0 && this.edit.task.status != 1) {
                this.edit.setStatus(1);
            }
            if (progress == 0 && this.edit.task.status != 0) {
                this.edit.setStatus(0);
            }

            this.edit.statusChanging = false;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
