/*
 * On click, stops DirectSyncService and then finishes the activity that owns this listener.
 */
package cz.briretia.simple.sync;

import android.content.Intent;
import android.view.View;

final class StopSyncClickListener implements View.OnClickListener {	
	
	final AbortSyncActivity activity;

	StopSyncClickListener(AbortSyncActivity act) {
		this.activity = act;
	}
	
	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(activity, DirectSyncService.class);
		activity.stopService(intent);
		activity.finish();
	}

}
