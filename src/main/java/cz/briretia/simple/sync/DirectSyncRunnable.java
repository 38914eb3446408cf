/*
 * Drains the queue of sync authorities held by DirectSyncService on a worker thread, running one
 * direct sync per authority under a partial wake lock. The queue, the pending delay, syncThread
 * and lastStartId are shared with the service and are read or changed only inside service.lock.
 * When the queue runs empty, the thread waits one more 5-second round before giving up and then
 * stops the service.
 */
package cz.briretia.simple.sync;

import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import cz.briretia.simple.util.SyncAbortedException;

/**
 * Vykonava prime synchronizace.
 * 
 */
final class DirectSyncRunnable implements Runnable
{
    final DirectSyncService service;
    
    /**
     * Konstruktor
     * 
     * @param service
     */
    DirectSyncRunnable(DirectSyncService service)
    {
        this.service = service;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        // One adapter and one SyncResult serve every authority this thread processes, so the
        // result accumulates across runs.
        LocalSyncAdapter sync = new LocalSyncAdapter(service, false);
        SyncResult result = new SyncResult();

        PowerManager pwr = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        WakeLock lock = pwr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Local Sync Direct Sync");
        // -1 stops the service whatever came since; a quit stops it only if no start came after.
        int startId = -1;
        try {
            lock.acquire();
            
            boolean quitting = false;
            String authority;
            // Quitting takes two empty checks. The first sets quitting and loops back without
            // sleeping, the second follows a 5 s sleep, and an authority found in between resets
            // quitting after its sync.
            while(true) {
                long delay;
                if (quitting) {
                    // pred ukoncenim jeste chvili pockame na dalsi pozadavky
                    Thread.sleep(5000L);
                }
                
                synchronized (service.lock) {
                    delay = service.delay;
                
                    if (service.authorities.size() == 0) {
                        if (quitting) {
                            Log.d("LocalSync", "quitting direct sync service");
                            // A later start command starts a new thread and keeps the service.
                            service.syncThread = null;
                            startId = service.lastStartId;
                            break;
                        } else {
                            Log.d("LocalSync", "going to quit direct sync service");
                            quitting = true;
                        }
                        continue;
                    }
                    authority = service.authorities.get(0);
                    service.authorities.remove(0);
                    // The delay is cleared after being read, so it applies only to the authority
                    // taken in this pass; the list is processed from its head.
                    service.delay = 0;
                }
                Log.d("LocalSync", "direct sync - processing authority " + authority);
                PairForce.loadSettings(service);
            
                Bundle params = new Bundle();
                params.putBoolean("DIRECT", true);
                params.putLong("DELAY", delay);
                sync.onPerformSync(null, params, authority, null, result);
                quitting = false;
            }
        } catch (SyncAbortedException e1) {
            // ignorovat
        } catch (Exception e) {
            Log.e("LocalSync", "DirectSyncService", e);
        } finally {
            // Released on every exit path, including SyncAbortedException, which ends the loop
            // without logging. After any exception startId is still -1.
            lock.release();
        }
        
        // zastavit sluzbu
        service.stopSelf(startId);

    }

}
