/*
 * Toggles clickable auto-links in the note editor's text on a long press. It acts only outside
 * edit mode and while no pinch is running; every other gesture callback returns false and does
 * nothing.
 */
package cz.briretia.simple.notes;

import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class NoteEditGestureListener implements GestureDetector.OnGestureListener
{
	final NoteEdit editor;
	
	NoteEditGestureListener(NoteEdit editor)
	{
		this.editor = editor;
	}
	
	@Override
	public final boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {return false;}
	@Override
	public final void onLongPress(MotionEvent e) {
		// The scale detector checked here is the one NoteEditTouchListener feeds, so a long press
		// during a pinch leaves the link state alone.
		if (!editor.isEditMode() && !editor.scaleDetector.isInProgress()) {
			// Current clickability decides the direction: clickable text loses all links, plain
			// text gets every Linkify kind (web, email, phone, map).
			if (editor.textEdit.getLinksClickable()) {

				editor.textEdit.setLinksClickable(false);
				editor.textEdit.setAutoLinkMask(0);
			} else {
				editor.textEdit.setLinksClickable(true);
				editor.textEdit.setAutoLinkMask(Linkify.ALL);
			}
			// Setting the same text again makes the view apply the new auto-link mask, which it
			// does only when text is set; it also fires NoteEditWatcher, marking the note changed.
			editor.textEdit.setText(editor.textEdit.getText().toString()); // Force reformat
		}
	} // dis/enable linkify
	
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
	@Override
	public final void onShowPress(MotionEvent e) {}
	@Override
	public final boolean onSingleTapUp(MotionEvent e) {return false;}
};
