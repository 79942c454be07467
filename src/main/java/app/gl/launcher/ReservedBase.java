/*
 * Empty abstract class with no members; it holds no state and runs no code.
 */
package app.gl.launcher;

public abstract class ReservedBase 
{}
