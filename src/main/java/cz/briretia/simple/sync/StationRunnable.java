/*
 * Monitors one sync station on its own thread and writes whether it is reachable into that
 * station's status column. Each pass re-reads the station row and derives a status from
 * connectivity and the enabled flag. It then opens a probe connection that checks the server's
 * uid. When the probe fails, it looks up the address announced for that uid through the service's
 * discovery connection and moves the row there. Passes repeat every 5 seconds, or sooner when
 * wakeingSemaphore gets a permit, and end when the row is gone or the thread is interrupted.
 * isReady and the private status accessors share locker, so other threads read a consistent value.
 */
package cz.briretia.simple.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import cz.briretia.android.discovery.StationInfo;
import cz.briretia.simple.localsync.DeviceInfo;
import cz.briretia.simple.localsync.LocalSyncClient;
import cz.briretia.simple.util.Interruption;
import cz.briretia.simple.util.SyncInterruptedException;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class StationRunnable implements Runnable {

	final StationStatusService service;

	private long stationId = 0;

	/**
	 * -2 before the first pass; afterwards -1 for no Wi-Fi/USB or a disabled station, 0 for an
	 * unreachable station or a uid mismatch, and 1 for a verified station.
	 */
	private int stationStatus = -2;

	/**
	 * Releasing a permit cuts the current 5 s wait between passes short.
	 */
	public Semaphore wakeingSemaphore = new Semaphore(0);

	public Object locker = new Object();

	public StationRunnable(StationStatusService statusService, long stationId) {
		service = statusService;
		this.stationId = stationId;
	}

	public final boolean isReady() {
		synchronized (locker) {
			return stationStatus == 1;
		}
	}

	private void setStatus(int status) {
		synchronized (locker) {
			stationStatus = status;
		}
	}

	private int getStatus() {
		synchronized (locker) {
			return stationStatus;
		}
	}

	@Override
	public final void run() {
		try {
			setStatus(-2);
			{
				ContentValues cv = new ContentValues();
				cv.putNull("status");
				// Clears the stored status so no value from an earlier run remains while the first
				// probe is running.
				SyncDb.updateStation(service, cv, null, null, stationId);
			}
			// set once connecting to a changed station address has failed
			boolean reconnectFailed = false;
			outer: while (true) {
				StationRecord r = null;
				Cursor c = null;
				try {
					c = SyncDb.queryStation(service,
							StationRecord.COLUMNS, null, null, stationId);

					if (c.moveToFirst()) {
						r = new StationRecord();
						r.readFrom(c);
					}

				} catch (Exception e) {
					Log.e("LocalSync",
							"could not read synchronizing station", e);
				} finally {
					if (c != null) {
						c.close();
					}
				}

				if (r == null) {
					// A deleted row or a failed read ends monitoring for this station.
					break;
				}

				Interruption.checkInterrupted();

				int newStatus = SyncUtils.isWifiOrUsbAvailable(service) && r.enabled ? 1
						: -1;

				boolean couldConnect = newStatus == 1;

				boolean tryConnection = true;

				// cleared when the station was moved to a new address
				boolean updateStatus = true;
				
				// This applies only after an earlier pass found the station unreachable. If
				// discovery announces a different address, the probe on the stale one is skipped,
				// and status 0 sends this pass straight to relocation.
				if (couldConnect && getStatus() == 0 && !reconnectFailed) {
					ConcurrentHashMap<String, StationInfo> stations = null;
					synchronized (StationStatusService.lock) {
						if (service.connection != null) {
							stations = service.connection
									.getServices();
						}
					}

					if (stations != null
							&& stations.containsKey(r.uid)) {
						StationInfo i = stations.get(r.uid); 
						
						// the station announces another address, go straight to it
						if (!i.getIp().equals(r.host)
								|| i.getPort() != r.port) {
							tryConnection = false;
							newStatus = 0;
						}
					}
				}

				if (tryConnection && couldConnect) {

					LocalSyncClient client = null;
					try {
						try {
							client = r.openConnection(service, 10000);
							DeviceInfo serverDevice = client.getServerInfo();

							// Reaching some other device at the stored address counts as 0, not 1.
							newStatus = r.uid.equals(serverDevice.uid) ? 1 : 0;
							if (newStatus == 1) {
								Log.v("LocalSync",
										"station available "
												+ r.host);
							}
						} finally {
							if (client != null) {
								client.disconnect();
							}
						}

					} catch (Exception e) {
						Log.v("LocalSync",
								"could not connect station " + r.host, e);
						newStatus = 0;
					}
				}

				if (newStatus == 0) {
					ConcurrentHashMap<String, StationInfo> stations = null;
					synchronized (StationStatusService.lock) {
						if (service.connection != null) {
							stations = service.connection
									.getServices();
						}
					}

					if (stations != null
							&& stations.containsKey(r.uid)) {
						StationInfo i = stations.get(r.uid); 
						
						// The row is relocated only when the announced ip or port differs from the
						// stored one, and the change is committed only if the new address answers
						// with the same uid.
						if (!(i.getIp().equals(r.host)
								&& i.getPort() == r.port)) {
							
							r.host = i.getIp();
							r.port = i.getPort();
							
							// try to connect to new ip 
							LocalSyncClient client = null;
							try {
								client = r.openConnection(service, 5000);
								DeviceInfo serverDevice = client.getServerInfo();

								if (r.uid.equals(serverDevice.uid)) {
									// success commit it
									{
										ContentValues cv = new ContentValues();
										cv.put("host", r.host);
										cv.put("port", r.port);
										SyncDb.updateStation(service, cv, null, null, r.rowId); 
										
										// Skips the status write and the wait, so the next pass
										// immediately probes the newly stored address.
										updateStatus = false;
									}
								}
							}
							catch (Exception e) {
								// This flag is never cleared. From now on every pass probes the
								// stored address first instead of jumping straight to relocation.
								reconnectFailed = true;
							} finally {
								if (client != null) {
									client.disconnect();
								}
							}
						}
					}
				}

				if (updateStatus) {
					if (getStatus() != newStatus) {
						setStatus(newStatus);
						ContentValues cv = new ContentValues();
						// -1 is stored as null, the same as the reset at the start of run.
						if (getStatus() == -1) {
							cv.putNull("status");
						} else {
							cv.put("status", getStatus());
						}

						SyncDb.updateStation(service, cv, null, null, r.rowId);
					}

					try {
						if (wakeingSemaphore.tryAcquire(5000,
								TimeUnit.MILLISECONDS)) {
							// Several wake requests made during one pass collapse into a single
							// early pass.
							wakeingSemaphore.drainPermits();
						}
					} catch (InterruptedException e) {
						break outer;
					}
				}
			}
		}

		catch (SyncInterruptedException e) {
			// monitoring was interrupted, stop quietly
		}

		catch (Exception e) {
			Log.e("LocalSync",
					"exception while monitoring synchronizing station", e);
		} finally {

			// The entry is removed only while it still belongs to this thread, so a newer worker
			// registered under the same id stays listed.
			synchronized (service.stationsLock) {
				if (service.stations != null && service.stations.containsKey(stationId) && service.stations.get(stationId).thread == Thread
						.currentThread()) { 
					service.stations.remove(stationId);
				}
			}
		}
	}
}
