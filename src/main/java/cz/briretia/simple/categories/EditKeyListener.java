/*
 * Blocks the semicolon and comma keys in the view it is attached to; semicolons separate the names
 * in the category selection strings.
 */
package cz.briretia.simple.categories;

import android.view.KeyEvent;
import android.view.View;

final class EditKeyListener
	implements View.OnKeyListener
{

	EditKeyListener (final CategoryEdit categoryEdit)
	{
		this.edit = categoryEdit;
	}


	@Override
	public final boolean onKey (final View view, final int keyCode, final KeyEvent event)
	{

		// swallow semicolon and comma keys
		 if (event.getKeyCode() == KeyEvent.KEYCODE_SEMICOLON ||
		     event.getKeyCode() == KeyEvent.KEYCODE_COMMA) return true;

		// Returning true consumes both the down and up events of those keys, so the character
		// never reaches the field; all other keys pass through.
		return false;
	}


	final CategoryEdit edit;

}
