/*
 * Applies each animated float as both the X and Y scale of TaskEdit's four tab buttons, so they
 * grow or shrink together, frame by frame, with the animator.
 */
package cz.briretia.simple.tasks;

import android.animation.ValueAnimator;

final class TaskEditAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final TaskEdit edit;

    TaskEditAnimationListener(TaskEdit edit) {
        this.edit = edit;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The cast expects a float animator; other value types throw ClassCastException.
        float scale = (Float) animation.getAnimatedValue();
        this.edit.mainTabButton.setScaleX(scale);
        this.edit.noteTabButton.setScaleX(scale);
        this.edit.categoriesTabButton.setScaleX(scale);
        this.edit.recurTabButton.setScaleX(scale);
        this.edit.mainTabButton.setScaleY(scale);
        this.edit.noteTabButton.setScaleY(scale);
        this.edit.categoriesTabButton.setScaleY(scale);
        this.edit.recurTabButton.setScaleY(scale);
    }
}
