/*
 * Callback that receives throttled, keyed progress text from TransferProgress.
 */
package cz.briretia.simple.sync;

public interface ProgressTextListener {
	public void onMessage(String key, String message);
}
