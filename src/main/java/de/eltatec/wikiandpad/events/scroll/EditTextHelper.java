package de.eltatec.wikiandpad.events.scroll;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.method.Touch;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Touch helpers for an EditText that shares its touches with a scroll bar handle and a pinch zoom.
 */
public final class EditTextHelper {

    private EditTextHelper() {
    }

    /**
     * Drops the text view's own state of the current gesture (pending long press, the drag state
     * that the framework's Touch keeps as a span on the text), once another handler took it over.
     */
    public static void resetTouchState(final EditText edit, final Editable text) {
        edit.cancelLongPress();
        if (text == null)
            return;
        for (NoCopySpan span : text.getSpans(0, text.length(), NoCopySpan.class)) {
            if (span.getClass().getEnclosingClass() == Touch.class)
                text.removeSpan(span);
        }
    }

    /**
     * Takes the touches of a gesture with more than one finger (a pinch), so that they neither move
     * the cursor nor scroll the text; returns true when it took the event.
     */
    public static boolean handleTouch(final EditText edit, final Editable text, final MotionEvent event) {
        if (event.getPointerCount() < 2)
            return false;
        resetTouchState(edit, text);
        return true;
    }
}
