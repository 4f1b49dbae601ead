/*
 * Another StreamConnection marker that declares nothing beyond its parent.
 */
package javax.io.connection;

public interface ControlConnection extends StreamConnection {}
