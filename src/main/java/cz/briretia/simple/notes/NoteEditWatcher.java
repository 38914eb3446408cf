/*
 * Marks the editor as changed whenever its text changes by setting textChanged; the before and
 * after hooks do nothing.
 */
package cz.briretia.simple.notes;

import android.text.Editable;
import android.text.TextWatcher;

/*	TextWatcher */
final class NoteEditWatcher implements TextWatcher 
{
	final NoteEdit editor;
	
	NoteEditWatcher(NoteEdit editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any change sets the flag, including programmatic setText calls such as the link
		// reformat.
		editor.textChanged = true;
	}
	@Override
	public final void afterTextChanged(Editable s) {}
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
};
