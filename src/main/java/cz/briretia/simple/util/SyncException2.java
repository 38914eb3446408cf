package cz.briretia.simple.util;

/**
 * Unchecked: ends a running sync, with the reason shown to the user when there is one.
 */
public final class SyncException2 extends RuntimeException {
	public SyncException2() {
	}
	public SyncException2(final String message) {
		super(message);
	}
}
