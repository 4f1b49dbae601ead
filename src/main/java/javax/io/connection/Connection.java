package javax.io.connection;

import java.io.IOException;

/**
 * The base type of every connection that Connector opens.
 */
public interface Connection {
    public void close() throws IOException;
}
