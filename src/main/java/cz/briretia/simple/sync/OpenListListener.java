/*
 * Dialog button listener that starts the AuthList screen and then finishes the AuthMain activity,
 * so the back key does not return to it.
 */
package cz.briretia.simple.sync;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenListListener implements DialogInterface.OnClickListener
{
    final AuthMain activity;
    
    OpenListListener(AuthMain activity)
    {
    	this.activity = activity;
    }
    
    public final void onClick(DialogInterface dialog, int which)
    {
	    Intent intent = new Intent(activity, AuthList.class);
	    activity.startActivity(intent);
	    activity.finish();
    }
}
