/*
 * Unchecked exception that Interruption throws when the current thread was interrupted.
 */
package cz.briretia.simple.util;

public final class InterruptionException extends RuntimeException {
	public InterruptionException(final String message) {
		super(message);
	}
	public InterruptionException() {
	}
}
