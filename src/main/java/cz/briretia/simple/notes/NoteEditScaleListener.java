/*
 * Resizes the note editor's text during a pinch by multiplying a running scale into a base size
 * captured by NoteEditTouchListener.
 */
package cz.briretia.simple.notes;

import android.util.TypedValue;
import android.view.ScaleGestureDetector;

final class NoteEditScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	final NoteEdit editor;
	
	
	NoteEditScaleListener(NoteEdit editor)
	{
		this.editor = editor;
	}
	
	@Override
	public final boolean onScale(ScaleGestureDetector detector) { // change text size when pinch and zoom
        editor.textScale *= detector.getScaleFactor();
        // Clamps the accumulated scale to 0.1–10, so with a base of 16dp the text stays between
        // 1.6dp and 160dp.
        editor.textScale = Math.max(0.1f, Math.min(editor.textScale, 10.0f));
        // startTextSize is already in dp, which is why the DIP unit is used here.
        editor.textEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, editor.startTextSize * editor.textScale);
        return true;
	}
	
	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the detector go on to call onScale.
		return true;
	}
}
