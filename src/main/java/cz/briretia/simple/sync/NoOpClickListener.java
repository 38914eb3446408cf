/*
 * Dialog button listener whose click does nothing, so pressing OK just closes the dialog.
 */
package cz.briretia.simple.sync;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {

	@SuppressWarnings("unused")
	final SyncDirPrefChangeListener owner;
	
	NoOpClickListener(SyncDirPrefChangeListener owner) { this.owner = owner; }

	/* DialogInterface.OnClickListener */
	public final void onClick(DialogInterface dialogInterface, int i) { }
}
