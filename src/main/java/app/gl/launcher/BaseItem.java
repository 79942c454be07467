/*
 * Empty abstract base type with no fields or methods of its own.
 */
package app.gl.launcher;

public abstract class BaseItem {
}
