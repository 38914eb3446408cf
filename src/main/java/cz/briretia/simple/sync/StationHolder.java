/*
 * Pairs a station monitor worker with the thread running it, so an entry's owning thread can be
 * checked.
 */
package cz.briretia.simple.sync;

final class StationHolder {
        final StationStatusService service;

		public Thread thread;
		public StationRunnable worker;
		
		public StationHolder(StationStatusService service, Thread t, StationRunnable r)
		{
			this.service = service;
			thread = t;
			worker = r;
		}
    }
