/*
 * A connection that can provide a DataInputStream for reading typed values.
 */
package javax.io.connection;

import java.io.DataInputStream;
import java.io.IOException;

public interface DataInputConnection extends Connection {
    public DataInputStream openDataInputStream() throws IOException;
}
