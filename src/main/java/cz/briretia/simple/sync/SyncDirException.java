/*
 * Checked exception type with no fields or message of its own.
 */
package cz.briretia.simple.sync;

public final class SyncDirException extends Exception {
}
