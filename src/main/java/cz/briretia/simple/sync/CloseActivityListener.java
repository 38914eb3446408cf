/*
 * Dialog button listener that finishes the given AuthMain activity whichever button of the dialog
 * is clicked.
 */
package cz.briretia.simple.sync;

import android.content.DialogInterface;

final class CloseActivityListener implements DialogInterface.OnClickListener
{
    final AuthMain activity;
    
    CloseActivityListener(AuthMain activity)
    {
    	this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {
	    activity.finish();
    }
}
