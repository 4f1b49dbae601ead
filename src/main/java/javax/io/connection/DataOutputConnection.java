/*
 * A connection that offers both a raw OutputStream and a DataOutputStream for writing typed
 * values.
 */
package javax.io.connection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public interface DataOutputConnection extends Connection {
    public OutputStream openOutputStream() throws IOException;
    public DataOutputStream openDataOutputStream() throws IOException;
}
