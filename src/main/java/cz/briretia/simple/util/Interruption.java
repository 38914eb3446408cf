/*
 * Turns a pending thread interrupt into an unchecked InterruptionException, and Thread.interrupted
 * also clears the flag.
 */
package cz.briretia.simple.util;

public final class Interruption {
	public static void checkInterrupted() {
		if (Thread.interrupted()) {
			throw new InterruptionException();
		}
	}
}
