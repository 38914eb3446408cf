/*
 * Process-wide holder that forwards transfer progress to listeners. Percentages are passed
 * straight through. Text reports are throttled to one per five seconds, and consecutive reports
 * with the same key include a rate computed from the bytes moved since the previous report. reset
 * drops the shared instance, so the next getInstance builds a fresh one with no listeners.
 */
package cz.briretia.simple.sync;

import java.text.DecimalFormat;

public final class TransferProgress {
	static TransferProgress instance;
	static Object lock = new Object();

	ProgressTextListener textListener;
	PercentListener percentListener;
	DecimalFormat percentFormat = new DecimalFormat("##0.0");
	DecimalFormat rateFormat = new DecimalFormat("##0.000");

	long lastReportTime;

	public static TransferProgress getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new TransferProgress();
			}
			return instance;
		}
	}

	public static void reset() {
		synchronized (lock) {
			instance = null;
		}
	}

	protected TransferProgress() {
	}

	public synchronized final void setTextListener(ProgressTextListener textListener) {
		this.textListener = textListener;
		// Resetting the timestamp lets the next report reach the new listener at once.
		lastReportTime = 0;
	}

	public synchronized final void setPercentListener(PercentListener percentListener) {
		this.percentListener = percentListener;
	}

	public final void reportPercent(int perc) {
		if (percentListener != null) {
			percentListener.onPercent(perc);
		}
	}

	public synchronized final void reportProgress(String key, String message, long total, long transferred) {
		long now = System.currentTimeMillis();
		// A zero or negative total is dropped, which also avoids dividing by zero.
		if (textListener == null || total <= 0 || now - lastReportTime <= 5000) {
			return;
		}
		
		StringBuffer s = new StringBuffer();
		s.append(message);
		s.append(": ");
		s.append(percentFormat.format(((double) transferred * 100) / total));
		s.append("%");
		if (key.equals(lastKey)) {
			s.append("   (");
			// Rate in MiB/s: 10485760 more bytes after 5000 ms gives 10485760 / (5000 * 1048576 /
			// 1000) = 2.000.
			s.append(rateFormat.format(((float) (transferred - lastBytes) / ((now - lastReportTime) * 1048576f / 1000f))));
			s.append(" MB/s)");
		} else {
			lastKey = key;
		}

		lastBytes = transferred;
		textListener.onMessage(key, s.toString());
		lastReportTime = now;
	}

	/**
	 * Key and byte count of the last emitted report, used as the base for the next rate.
	 */
	String lastKey = null;
	long lastBytes = 0;
}
