/*
 * Opens the note editor for a new note when the add button is tapped, passing id 0, which openNote
 * treats as a new note in edit mode.
 */
package cz.briretia.simple.notes;

import android.view.View;

final class NewNoteClickListener  implements View.OnClickListener
{
	final NotesView owner;
	
	NewNoteClickListener(NotesView owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View v) {
		owner.openNote(0);
	}
};
