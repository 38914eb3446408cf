/*
 * Android service that keeps a MulticastDiscovery connection and one status thread per station row
 * read from SyncDb. Creating the service publishes it as the singleton, starts a StatusRefresher
 * worker thread and registers a ConnectivityReceiver. Destroying it interrupts the helper threads,
 * stops the connection and unregisters the receiver, all under the static lock. That lock guards
 * the instance, connection and thread fields shared with the receiver, while stationsLock guards
 * the stations map. monitorStations loads the stations, starts an ObserverLooper thread and then
 * blocks on monitorLock.
 */
package cz.briretia.simple.sync;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cz.briretia.android.discovery.MulticastDiscovery;
import cz.briretia.android.discovery.StationInfo;
import cz.briretia.simple.util.SyncAbortedException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Station status checking service.
 */
public class StationStatusService extends Service {

  /**
   * Class-wide monitor, also taken by ConnectivityReceiver, so connection and notifierThread are
   * changed from one side at a time.
   */
  static Object lock = new Object();
  private static StationStatusService instance = null;
  private final IBinder binder = new StatusBinder(this);
  Thread workerThread = null;
  Thread shortRunThread = null;
  /**
   * Set by a normal start command; while true, a STARTSHORTRUN request does not start a short run.
   */
  boolean running = false;
  /**
   * Keyed by station row id, with one holder and thread per station; read and changed only under
   * stationsLock.
   */
  protected HashMap<Long, StationHolder> stations = new HashMap<Long, StationHolder>();
  protected Object stationsLock = new Object();
  SyncDbObserver listener = null;
  Looper looper = null;
  protected Object monitorLock = new Object();
  MulticastDiscovery connection;
  ConnectivityReceiver receiver;
  Thread notifierThread;

  /**
   * Singleton access to station status service.
   *
   * @return instance or null if not started
   */
  public static StationStatusService getInstance() {
    synchronized (lock) {
      return instance;
    }
  }

  /**
   * Returns current stations availability map.
   *
   * @return stations map
   */
  public final ConcurrentHashMap<String, StationInfo> getStationMap() {
    // Returns the connection's own map when a connection exists, otherwise a new empty map rather
    // than null.
    synchronized (lock) {
      if (connection != null) {
        return connection.getServices();
      } else {
        return new ConcurrentHashMap<String, StationInfo>();
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // STOPSERVICE=true clears running and restarts the short-run thread. Otherwise any short run
    // is interrupted, and a new one starts only for STARTSHORTRUN=true while not running; every
    // other intent sets running. Example: a STARTSHORTRUN after a normal start only interrupts the
    // short run and leaves running true.
    if (intent.getExtras() != null && intent.getExtras().containsKey("STOPSERVICE")
        && intent.getExtras().getBoolean("STOPSERVICE")) {
      running = false;
      if (shortRunThread != null) {
        shortRunThread.interrupt();
      }
      shortRunThread = new Thread(new ShortRunRunnable(this));
      shortRunThread.start();
    } else {
      if (shortRunThread != null) {
        shortRunThread.interrupt();
      }
      if (intent.getExtras() != null && intent.getExtras().containsKey("STARTSHORTRUN")
          && intent.getExtras().getBoolean("STARTSHORTRUN") && !running) {
        shortRunThread = new Thread(new ShortRunRunnable(this));
        shortRunThread.start();
      } else {
        running = true;
      }
    }
    // START_REDELIVER_INTENT asks the system to recreate the service with the last intent if it is
    // killed.
    return START_REDELIVER_INTENT;
  }

  /**
   * Creates new discovery connection.
   *
   * @return discovery connection
   */
  protected final MulticastDiscovery createConnection() {
    MulticastDiscovery ret = new MulticastDiscovery("232.77.77.77",
        "232.77.77.78", "LOCALSYNMUCASTREQUEST");
    ret.setListener(new StatusBroadcaster(this));
    return ret;
  }

  /**
   * Starts connection if not yet started.
   */
  protected final void startConnection() {
    synchronized (lock) {
      // The null check and the assignment share the lock with the receiver, which can also create
      // the connection, so only one gets created.
      if (connection == null && SyncUtils.isNetworkAvailable(this)) {
        connection = createConnection();
        connection.start(this);
        connection.triggerSend();
      }
    }
  }

  @Override
  public void onCreate() {
    synchronized (lock) {
      instance = this;
      // station status thread
      if (workerThread == null) {
        workerThread = new Thread(new StatusRefresher(this));
        workerThread.start();
      }
      // The receiver is registered once here; onDestroy unregisters it and clears the field.
      if (receiver == null) {
        receiver = new ConnectivityReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
      }
    }
  }

  @Override
  public IBinder onBind(final Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    synchronized (lock) {
      instance = null;
      if (shortRunThread != null) {
        shortRunThread.interrupt();
      }
      if (notifierThread != null) {
        notifierThread.interrupt();
      }
      if (connection != null) {
        connection.stop();
        connection = null;
      }
      if (workerThread != null) {
        workerThread.interrupt();
        workerThread = null;
      }
      if (receiver != null) {
        unregisterReceiver(receiver);
        receiver = null;
      }
    }
  }

  /**
   * True if any of the stations are online.
   *
   * @return true if any is online
   */
  public final boolean isAnyStationOnline() {
    // Scans under stationsLock and returns false for an empty map.
    synchronized (stationsLock) {
      for (StationHolder holder : stations.values()) {
        if (holder.worker.isReady()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Loads all stations and creates status checking thread for each.
   */
  protected final void loadStations() {
    Cursor c = null;
    try {
      c = SyncDb.queryStations(this, StationRecord.COLUMNS, null,
          null);
      if (c.moveToFirst()) {
        while (!c.isAfterLast()) {
          StationRecord record = new StationRecord();
          record.readFrom(c);
          // Locks stationsLock, as the other methods that use the map do.
          synchronized (stationsLock) {
            // Row ids already in the map are skipped, so repeated loads only add threads for new
            // stations.
            if (!stations.containsKey(record.rowId)) {
              StationRunnable r = new StationRunnable(this, record.rowId);
              Thread t = new Thread(r);
              stations.put(record.rowId, new StationHolder(this, t, r));
              t.start();
            }
          }
          c.moveToNext();
        }
      }
    } catch (Exception e) {
      // Any failure is logged instead of thrown, and the cursor is still closed in finally.
      Log.e("LocalSync", "cannot load stations", e);
    } finally {
      if (c != null) {
        c.close();
      }
    }
  }

  /**
   * Monitors all stations status and enables service create / and status
   * checking threads.
   */
  protected final void monitorStations() {
    try {
      loadStations();
      Thread observerThread = new Thread(new ObserverLooper(this));
      observerThread.start();
      // On an interrupt during this first wait, the observer thread is stopped and the method
      // returns at once without quitting the looper. The outer finally still interrupts the
      // station threads.
      synchronized (monitorLock) {
        try {
          monitorLock.wait();
        } catch (InterruptedException e) {
          observerThread.interrupt();
          return;
        }
      }
      // However this second wait ends, a non-null looper is quit and cleared and the observer
      // thread is interrupted.
      try {
        synchronized (monitorLock) {
          monitorLock.wait();
        }
      } catch (InterruptedException e) {
        // interrupted while waiting, shutting down
      } finally {
        if (looper != null) {
          looper.quit();
          looper = null;
        }
        observerThread.interrupt();
      }
    } catch (SyncAbortedException e1) {
      // finishing
    } catch (Exception e) {
      Log.e("LocalSync", "cannot monitor stations status", e);
    } finally {
      // Runs on every exit path, so each station thread in the map is interrupted; the map itself
      // is not cleared.
      synchronized (stationsLock) {
        // stopping all station threads
        for (StationHolder holder : stations.values()) {
          try {
            holder.thread.interrupt();
          } catch (Exception e) {
          }
        }
      }
    }
  }
}
