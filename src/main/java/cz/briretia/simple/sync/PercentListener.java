/*
 * Callback that receives transfer percentages passed on by TransferProgress.reportPercent.
 */
package cz.briretia.simple.sync;

public interface PercentListener {
	public void onPercent(int percent);
}
