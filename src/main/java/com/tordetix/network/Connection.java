package com.tordetix.network;

import com.tordetix.util.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.io.connection.Connector;
import javax.io.connection.StreamConnection;

/**
 * The game-server connection, opened on a socket://host:port URL. On the socket every packet is
 * a 4-byte big-endian length followed by that many bytes of Packet.data (its u16 type first).
 * The thread reads packets and hands them to PacketDispatcher until the socket closes.
 */
public class Connection extends Thread {

	/**
	 * Flipped by a key sequence; while set, every packet sent or received is logged.
	 */
	public static boolean debugToggle;

	private final StreamConnection stream;
	private final DataInputStream input;
	private final DataOutputStream output;

	public Connection(String serverUrl) throws IOException {
		stream = (StreamConnection) Connector.open(serverUrl);
		input = stream.openDataInputStream();
		output = stream.openDataOutputStream();
	}

	@Override
	public void run() {
		try {
			while (true) {
				byte[] data = new byte[input.readInt()];
				input.readFully(data);
				Packet packet = new Packet(data);
				if (debugToggle) {
					DebugLog.logMessage("received packet " + packet.type + ", " + data.length + " bytes");
				}
				PacketDispatcher.enqueue(packet);
			}
		} catch (IOException e) {
			// The server closed the connection, or close() did.
		}
		if (NetworkRequest.connection == this) {
			NetworkRequest.closeConnection();
		}
	}

	/**
	 * Sends on the open connection; a failure is only logged, and the reader ends the connection.
	 */
	public static void send(Packet packet) {
		Connection connection = NetworkRequest.connection;
		if (connection == null) {
			return;
		}
		packet.finish();
		if (debugToggle) {
			DebugLog.logMessage("sent packet " + packet.type + ", " + packet.data.length + " bytes");
		}
		try {
			synchronized (connection.output) {
				connection.output.writeInt(packet.data.length);
				connection.output.write(packet.data);
				connection.output.flush();
			}
		} catch (IOException e) {
			DebugLog.logException(e);
		}
	}

	public void close() throws IOException {
		stream.close();
	}
}
