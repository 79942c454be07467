/*
 * Unchecked exception that ShortcutStore.wrapIndex throws when no page position remains.
 */
package app.dock;

public final class NoSpaceException extends RuntimeException {
}
