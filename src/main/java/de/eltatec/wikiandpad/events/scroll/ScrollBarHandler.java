package de.eltatec.wikiandpad.events.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A draggable scroll bar handle along the right edge of a view. It shows only while the text is
 * taller than the visible area; a touch on the bar strip grabs the handle and dragging it reports
 * the position to the ScrollListener as a fraction of the bar.
 */
public final class ScrollBarHandler {
    private final View view;
    private final Paint paint = new Paint();
    private final float stripWidth, handleWidth, handleHeight;
    private ScrollListener listener;
    private int width;
    private float fraction;
    private boolean visible, dragging;

    public ScrollBarHandler(final Context context, final View view) {
        this.view = view;
        float density = context.getResources().getDisplayMetrics().density;
        stripWidth = 32 * density;
        handleWidth = 8 * density;
        handleHeight = 48 * density;
        paint.setColor(0xA0808080);
    }

    public final void setScrollListener(final ScrollListener listener) {
        this.listener = listener;
    }

    public final void setWidth(final int width) {
        this.width = width;
    }

    public final boolean isVisible() {
        return visible;
    }

    /** scrollY of the view, height of its visible text area and height of the whole text layout. */
    public final void updateScrollPosition(final int scrollY, final int visibleHeight, final int layoutHeight) {
        visible = layoutHeight > visibleHeight;
        fraction = visible ? Math.max(0f, Math.min(1f, scrollY / (float) (layoutHeight - visibleHeight))) : 0f;
    }

    /** Draws the handle; the canvas is in the view's scrolled coordinates. */
    public final void draw(final Canvas canvas) {
        if (!visible)
            return;
        float top = view.getScrollY() + fraction * (view.getHeight() - handleHeight);
        float right = view.getScrollX() + width;
        canvas.drawRect(right - handleWidth, top, right, top + handleHeight, paint);
    }

    /** A press on the bar strip grabs the handle and jumps there. */
    public final boolean handleTouch(final MotionEvent event) {
        if (!visible || event.getActionMasked() != MotionEvent.ACTION_DOWN || event.getX() < width - stripWidth)
            return false;
        dragging = true;
        scrollTo(event.getY());
        return true;
    }

    /** Moves while the handle is held; lifting the finger lets it go. */
    public final boolean handleDrag(final MotionEvent event) {
        if (!dragging)
            return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            scrollTo(event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        }
        return true;
    }

    private void scrollTo(final float y) {
        float f = view.getHeight() > 0 ? Math.max(0f, Math.min(1f, y / view.getHeight())) : 0f;
        if (listener != null)
            listener.scrollToFraction(f);
        view.invalidate();
    }
}
