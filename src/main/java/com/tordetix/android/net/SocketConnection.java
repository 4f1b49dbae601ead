/*
 * Connects a TCP socket to host and port when constructed, blocking until connected or throwing on
 * failure. Its raw output stream is exposed, and both streams are also offered wrapped as data
 * streams for the port's StreamConnection interface.
 */
package com.tordetix.android.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.io.connection.StreamConnection;

/**
 * A socket://host:port connection over a TCP socket.
 */
public class SocketConnection implements StreamConnection {
    private final Socket socket;

    public SocketConnection(String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(socket.getInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Closing the socket also closes every stream opened from it.
     */
    public void close() throws IOException {
        socket.close();
    }
}
