/*
 * Binder that gives bound clients the StationStatusService instance it wraps.
 */
package cz.briretia.simple.sync;

import android.os.Binder;

public final class StatusBinder extends Binder {
	final StationStatusService service;
	
	public StatusBinder(StationStatusService s) {
		service = s;
	}
}
