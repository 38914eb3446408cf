/*
 * Runs a Relay on its own thread while the service lives, and broadcasts when it starts and stops.
 * Each start command ensures one relay thread exists and is started, and returns START_STICKY so
 * the system restarts a killed service. onDestroy stops DirectSyncService if the static running
 * flag is set, then interrupts the relay and worker threads and stops the relay. isUsbRunning is
 * true only when the system lists this service and the flag is set.
 */
package cz.briretia.simple.sync;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cz.briretia.simple.localsync.Relay;

import java.util.ArrayList;
import java.util.List;

public class UsbService extends Service {
	
	Thread usbThread = null;
	Relay usbTask = null;
	Object usbLock = new Object();
	
	Thread workerThread = null;
	Object workerLock = new Object();
	
	List<String> deviceNames = new ArrayList<String>();
	
	public static String createdAction = "cz.briretia.simple.sync.usbservice.created";
	public static String stoppedAction = "cz.briretia.simple.sync.usbservice.stopped";	
	
	/**
	 * Written through setRunning from outside; every read and write goes through runningLock.
	 */
	private static boolean running;
	private static Object runningLock = new Object();
	public static void setRunning(boolean val) {
		synchronized(runningLock) {
			running = val;
		}
	}
	
	private static boolean isRunning() {
		synchronized(runningLock) {
			return running;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// Only attempted while the flag is set; a failure is swallowed so the rest of shutdown
			// still runs.
			if(isRunning())
				stopService(new Intent(this, DirectSyncService.class));			
		} catch(Exception ex) {
			
		}
			
		// Each cleanup step has its own try, so one failure can't skip the stoppedAction
		// broadcast.
		try{
			synchronized(usbLock) {
				if(usbThread != null) {
					usbThread.interrupt();
					usbThread = null;
				}
				if(usbTask != null) {
					usbTask.stop();
					usbTask = null;
				}
			}
		} catch (Exception ex) {
			Log.e("LocalSync", "usb stop", ex);
		}
		
		try{
			synchronized(workerLock) {
				if(workerThread != null)
					workerThread.interrupt();
				workerThread = null;
			}
		} catch (Exception ex) {
			Log.e("LocalSync", "thr stop", ex);
		}
		sendBroadcast(new Intent(UsbService.stoppedAction));
		Log.i("LocalSync", "USB Service Stopped");
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {	
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (usbLock) {
	   	 	// A start command builds a new Relay and thread only when none is running; a running
	   	 	// one is kept.
	   	 	if(usbThread == null || !usbThread.isAlive()) {
	   	 		usbTask = new Relay(this);
	   	 		usbThread = new Thread(usbTask);
	   	 	}
	   	}
	   	synchronized(usbLock) {
	   		// Only a thread still in NEW state is started, so a repeated start command never calls
	   		// start on a live thread, which Thread forbids.
	   		if(usbThread != null && usbThread.getState() == Thread.State.NEW)
	   			usbThread.start();
	   		
	   		sendBroadcast(new Intent(UsbService.createdAction));
	   	}
	   	Log.i("LocalSync", "USB Service Started");
	   	return Service.START_STICKY;
	}
	
	/**
	 * Checks if this service is running
	 * 
	 */
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by the fully qualified class name string, so moving or renaming this class needs
		// this string changed too.
		for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
			if("cz.briretia.simple.sync.UsbService".equals(service.service.getClassName()))
				return true;	
		}
		return false;
	}
	
	public static boolean isUsbRunning(Context context) {
		if(!isServiceRunning(context))
			return false;
		else
			return isRunning();	
	}

}
