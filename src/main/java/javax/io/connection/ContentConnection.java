/*
 * A marker extension of StreamConnection that adds no methods of its own.
 */
package javax.io.connection;

public interface ContentConnection extends StreamConnection { }
