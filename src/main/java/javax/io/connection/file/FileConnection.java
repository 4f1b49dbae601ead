/*
 * A connection marker type for files that declares no methods of its own.
 */
package javax.io.connection.file;

import javax.io.connection.Connection;

public interface FileConnection extends Connection { }
