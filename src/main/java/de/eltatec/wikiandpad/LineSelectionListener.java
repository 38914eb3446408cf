/*
 * Scroll-bar listener that moves the caret instead of scrolling, placing it at the start of the
 * line chosen by the scroll fraction.
 */
package de.eltatec.wikiandpad;

import android.text.Selection;

import de.eltatec.wikiandpad.events.scroll.ScrollListener;

final class LineSelectionListener implements ScrollListener {
    final ScrollingEditText editor;

    LineSelectionListener(ScrollingEditText editor) {
        this.editor = editor;
    }

    @Override
    public final void scrollToFraction(float fraction) {
        int lineCount = editor.getLineCount();
        int lineIndex = (int) (fraction * lineCount);
        
        int lineOffset = editor.getLayout().getLineStart(lineIndex);
        Selection.setSelection(editor.getText(), lineOffset, lineOffset);
    }
}
