/*
 * Passes every touch on the note editor to its scale and gesture detectors, first capturing the
 * current text size as the base for a pinch.
 */
package cz.briretia.simple.notes;

import android.view.MotionEvent;
import android.view.View;

/*	OnTouchListener */
final class NoteEditTouchListener implements View.OnTouchListener
{
	final NoteEdit editor;
	
	NoteEditTouchListener(NoteEdit editor)
	{
		this.editor = editor;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
	    // -1 marks that no base is held; lifting the finger resets it, so the next gesture
	    // captures the size again.
	    if(event.getAction()==MotionEvent.ACTION_UP)
	         editor.startTextSize=-1;
	    else {
	        if (editor.startTextSize < 0) { // save textsize and zoom before zoom
	           // getTextSize gives pixels; dividing by density gives dp, e.g. 48px at density 3
	           // gives 16dp, and the scale restarts at 1.
	           editor.startTextSize = editor.textEdit.getTextSize() / editor.getResources().getDisplayMetrics().density;
	           editor.textScale = 1;
	        }
	    }
	    editor.scaleDetector.onTouchEvent(event);
	    editor.gestureDetector.onTouchEvent(event);
	    // Returning false leaves the event to the view, so normal text handling still runs.
	    return false;
	}
};
