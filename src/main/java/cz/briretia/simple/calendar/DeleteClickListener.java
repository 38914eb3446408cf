/*
 * Handles the "yes" button of CalEdit's delete confirmation, removing related log rows, marking
 * the calendar deleted and closing the editor.
 */
package cz.briretia.simple.calendar;

import android.content.DialogInterface;

import cz.briretia.simple.sync.CalendarSyncFactory;
import cz.briretia.simple.sync.SyncDb;

final class DeleteClickListener implements android.content.DialogInterface.OnClickListener
{
	final CalEdit editor;
	
	DeleteClickListener(CalEdit caledit)
	{
		super();
		editor = caledit;
	}
	
	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
		// Log rows are matched by type "6" and by fldr equal to the name shown in the editor, so
		// this depends on onCreate having filled nameView; logs go first, then the calendar is
		// marked deleted by calendarId.
		SyncDb.deleteLogs(editor, "type=? AND fldr=?", new String[] { "6", editor.nameView.getText().toString() });
		CalendarSyncFactory.getCalendarAdapter(editor).deleteCalendar(editor.calendarId);
		editor.finish();
	}
}
