package cz.briretia.simple.util;

/**
 * Unchecked: ends a running sync, with the reason shown to the user when there is one.
 */
public final class SyncAbortedException extends RuntimeException {
	public SyncAbortedException() {
	}
	public SyncAbortedException(final String message) {
		super(message);
	}
}
