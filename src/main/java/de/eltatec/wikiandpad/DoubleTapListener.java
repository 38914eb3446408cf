package de.eltatec.wikiandpad;

import android.text.Layout;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final ScrollingEditText editor;

    DoubleTapListener(ScrollingEditText editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        final Layout layout = editor.getLayout();
        if (layout != null) {
            // Maps the tap point, moved from view to layout coordinates (padding off, scroll on), to
            // a character offset via its line; without a layout the tap is ignored.
            int line = layout.getLineForVertical((int) event.getY() - editor.getTotalPaddingTop() + editor.getScrollY());
            int textOffset =  layout.getOffsetForHorizontal(line, (int) event.getX() - editor.getTotalPaddingLeft() + editor.getScrollX());
            
            return editor.handleTapAt(textOffset);
        }
        
        return false;
    }
}
