/*
 * Runs one network job per instance on its own thread, chosen by method: 0 fetches an HTTP
 * resource into response, following 302 redirects; 1 opens the shared server Connection; 2 sends
 * an SMS text. The headers and postData fields must be set before run starts. When the job ends,
 * state records the outcome and the ScriptVm listener is resumed with 1 or 0 unless quiet is set.
 * The static methods manage the one shared Connection: connect creates and starts it, sendRequest
 * passes packets to it, and closeConnection drops it and clears the DownloadQueue.
 */
package com.tordetix.network;

import com.tordetix.cache2.ScriptVm;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.DownloadQueue;
import com.tordetix.util.ObjectStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.io.connection.Connector;
import javax.io.connection.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class NetworkRequest implements Runnable {

	public ObjectStore headers;
	public byte[] postData;
	public byte[] response;
	public ScriptVm listener;
	/**
	 * 1 while pending (set by the constructor), 2 after success, 0 after any Throwable in run.
	 */
	public int state;
	private String url;
	private int method;
	private boolean quiet;
	public static Connection connection = null;

	public NetworkRequest(String url, int method, ScriptVm listener, boolean quiet) {
		this.url = url;
		this.method = method;
		this.listener = listener;
		this.quiet = quiet;
		state = 1;
	}

	/**
	 * Returns the packet's requestId even when nothing was sent; this is -1 for a packet built
	 * without an id.
	 */
	public static int sendRequest(Packet packet) {
		if (connection != null) {
			Connection.send(packet);
		} else {
			System.out.println("==============warning: connection is null. request not sent");
		}
		return packet.requestId;
	}

	/**
	 * Creates and starts a Connection only when none exists, so repeated calls return the same
	 * instance.
	 */
	public static Connection connect(String serverUrl) throws IOException {
		if (connection == null) {
			connection = new Connection(serverUrl);
			connection.start();
		}
		return connection;
	}

	public static void disconnect() {
		closeConnection();
	}

	public static void closeConnection() {
		if (connection != null) {
			try {
				// The static field is cleared before close so sendRequest already sees null while
				// the old connection shuts down; any exception from close or sleep is ignored.
				Connection old = connection;
				connection = null;
				old.close();
				Thread.sleep(1L);
			} catch (Exception ignored) {
			}
			// The download queue is cleared only when a connection existed; gc runs in both cases.
			DownloadQueue.clearQueue();
		}
		System.gc();
	}

	@Override
	public void run() {
		boolean success = true;
		try {
			if (method == 0) {
				// Follows 302 redirects until a 2xx response; any other status fails the request
				while (true) {
					HttpConnection conn = null;
					try {
						boolean routed = false;
						// A leading "p" marks a routed URL: it is stripped before opening, and
						// re-added to a redirect target at the 302 branch so the next pass is
						// routed too.
						if (url.startsWith("p")) {
							conn = Packet.openConnection(url.substring(1), true);
							routed = true;
						} else {
							conn = Packet.openConnection(url, false);
						}
						if (postData != null) {
							conn.setRequestMethod("POST");
						} else {
							conn.setRequestMethod("GET");
						}
						// Every header key is cast to String, and its value must be a String too
						// or the cast fails and the request fails.
						if (headers != null) {
							Object[] keys = headers.keys();
							for (int i = 0; i < keys.length; ++i) {
								String key = (String) keys[i];
								conn.setRequestProperty(key, (String) headers.get(key));
							}
						}
						if (postData != null) {
							OutputStream out = conn.openOutputStream();
							out.write(postData);
							out.close();
						}
						int code = conn.getResponseCode();
						if (code >= 200 && code < 300) {
							DataInputStream din = conn.openDataInputStream();
							response = ByteStreams.readAll((InputStream) din);
							din.close();
							break;
						}
						// For example, a 302 replaces url with its Location header and loops; the
						// finally block closes this connection before the next pass.
						if (code == 302) {
							url = conn.getHeaderField("Location");
							if (routed) {
								url = "p" + url;
							}
							continue;
						}
						// Any status other than 2xx or 302 ends here and is caught below, giving
						// state 0 and a listener result of 0.
						throw new IOException();
					} finally {
						try {
							if (conn != null) {
								conn.close();
							}
						} catch (IOException ignored) {}
					}
				}
			} else if (method == 1) {
				connect(url);
			} else if (method == 2) {
				// url holds "<address>\n<message text>"
				int idx = url.indexOf('\n');
				// Without a newline idx is -1 and substring throws, which is caught as a failed
				// request.
				String address = url.substring(0, idx);
				String body = url.substring(idx + 1);
				MessageConnection conn = (MessageConnection) Connector.open("sms://" + address);
				try {
					TextMessage msg = conn.newMessage("text");
					msg.setPayloadText(body);
					conn.send(msg);
				} finally {
					conn.close();
				}
			}
			state = 2;
		} catch (Throwable t) {
			success = false;
			state = 0;
		}
		if (listener != null && !quiet) {
			listener.resumeWith(success ? 1 : 0);
		}
	}

}
