/*
 * Handles the "no" button of CalEdit's delete confirmation by cancelling the dialog, leaving the
 * calendar untouched.
 */
package cz.briretia.simple.calendar;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener
{
	final CalEdit editor;
	
	CancelClickListener(CalEdit caledit)
	{
		super();
		editor = caledit;
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		dialoginterface.cancel();
	}
}
