package cz.briretia.simple.util;

/**
 * Unchecked: the sync thread was interrupted while it waited.
 */
public final class SyncInterruptedException extends RuntimeException {
}
