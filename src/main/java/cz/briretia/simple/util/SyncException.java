/*
 * Unchecked exception carrying no message, cause or fields.
 */
package cz.briretia.simple.util;

public final class SyncException extends RuntimeException {
}
