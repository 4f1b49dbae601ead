/*
 * Wraps a platform HttpURLConnection behind the port's HttpConnection interface and forwards
 * header, method, response-code and stream calls to it. Redirect following is turned off when the
 * connection is made, so a 3xx response reaches the caller with its Location header. Output is
 * enabled only when a body stream is opened. The request method and properties must be set before
 * that, because opening a stream connects.
 */
package com.tordetix.android.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP connection over HttpURLConnection. Redirects are handed to the caller, which follows
 * them itself.
 */
public class HttpConnection implements javax.io.connection.HttpConnection {
    private final HttpURLConnection connection;

    public HttpConnection(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow redirects itself, and the caller would only
        // ever see the final response.
        connection.setInstanceFollowRedirects(false);
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public void setRequestProperty(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(connection.getInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        // getOutputStream refuses to open unless doOutput is set, so it is set here rather than
        // left to the caller.
        connection.setDoOutput(true);
        return connection.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        connection.disconnect();
    }
}
