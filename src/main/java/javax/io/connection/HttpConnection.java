/*
 * A content connection with HTTP operations: reading header fields and the response code, and
 * setting the request method and properties.
 */
package javax.io.connection;

import java.io.IOException;

public interface HttpConnection extends ContentConnection {
    String getHeaderField(String name) throws IOException;
    void setRequestProperty(String name, String value) throws IOException;
    void setRequestMethod(String s) throws IOException;
    int getResponseCode() throws IOException;
}
