/*
 * Stands in for the game's server, which cannot be had: a TCP server on loopback that speaks the
 * client's own format (network.Connection's framing, a 4-byte big-endian length and the packet
 * bytes; network.Packet's layout) and does the part of the server that the client's Java code
 * speaks: clock sync, downloads from a folder, the map a client is in, its position, and the
 * other clients of that map as units. What the game's scripts send it only logs.
 */
package stubs.server;

import com.tordetix.network.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

public class StandInServer implements Runnable {

	/** Files larger than this go out as chunks (packet 99) before their return (101). */
	static final int CHUNK_SIZE = 16384;

	private final ServerSocket serverSocket;
	private final File contentDir;
	private final long startTime = System.currentTimeMillis();
	private final Vector clients = new Vector();
	// only the accepting thread counts units; the other state is kept under this server's lock
	private int nextUnitId = 10000;
	private int nextDownloadId;

	/** Listens on 127.0.0.1 at the port (0: any free one); files are served from contentDir. */
	public StandInServer(int port, File contentDir) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.contentDir = contentDir;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public StandInServer start() {
		Thread thread = new Thread(this, "stand-in server");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Closes the listening socket and every client's connection. */
	public void stop() throws IOException {
		synchronized (clients) {
			serverSocket.close();
			for (int i = 0; i < clients.size(); i++) {
				((Client) clients.elementAt(i)).socket.close();
			}
		}
	}

	public void run() {
		log("listening on 127.0.0.1:" + getPort() + ", serving " + contentDir);
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				synchronized (clients) {
					if (serverSocket.isClosed()) {
						socket.close();
					} else {
						Client client = new Client(socket, nextUnitId++);
						clients.addElement(client);
						client.start();
					}
				}
			}
		} catch (IOException e) {
			log("stopped");
		}
	}

	/** The server's own clock: milliseconds since it started. */
	int clock() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	static void log(String message) {
		System.out.println("[stand-in server] " + message);
	}

	class Client extends Thread {
		final Socket socket;
		final DataOutputStream output;
		final int unitId;
		int mapId = -1;
		// set by the first position report after entering a map: only then do others see the unit
		boolean placed;
		short x, y;
		// the unit this client walks to (packet 1687)
		Client target;

		Client(Socket socket, int unitId) throws IOException {
			this.socket = socket;
			this.unitId = unitId;
			output = new DataOutputStream(socket.getOutputStream());
			setDaemon(true);
		}

		public void run() {
			log("client " + unitId + " connected");
			try {
				DataInputStream input = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] data = new byte[input.readInt()];
					input.readFully(data);
					try {
						handle(new Packet(data));
					} catch (RuntimeException e) {
						log("client " + unitId + ": packet of " + data.length + " bytes not understood: " + e);
					}
				}
			} catch (IOException e) {
				// the client closed its connection, or stop() did
			}
			synchronized (StandInServer.this) {
				leaveMap();
				clients.removeElement(this);
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			log("client " + unitId + " disconnected");
		}

		void send(Packet packet) {
			packet.finish();
			try {
				synchronized (output) {
					output.writeInt(packet.data.length);
					output.write(packet.data);
					output.flush();
				}
			} catch (IOException e) {
				// the reader sees the closed socket and ends this client
			}
		}

		void handle(Packet packet) throws IOException {
			switch (packet.type) {
				case 102: {
					// heartbeat with the client's game clock: answered with the server's
					Packet sync = new Packet(103);
					sync.putInt(packet.getInt());
					sync.putInt(clock());
					send(sync);
					break;
				}
				case 100:
					packet.getString(); // the platform
					download(packet.getString());
					break;
				case 133:
					enterMap(packet.getInt());
					break;
				case 1638:
					moveTo(packet.getShort(), packet.getShort());
					break;
				case 1687:
					approach(packet.getInt());
					break;
				case 1688:
					synchronized (StandInServer.this) {
						target = null;
					}
					break;
				default:
					log("client " + unitId + ": packet " + packet.type + " (" + packet.data.length + " bytes) ignored");
			}
		}

		/** Status 0 tells the client that the file is not there. */
		void download(String path) throws IOException {
			File file = new File(contentDir, path);
			Packet done = new Packet(101);
			done.putString(path);
			if (!file.isFile()) {
				log("client " + unitId + ": no file " + path);
				done.putInt(0);
				send(done);
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			done.putInt(1);
			if (data.length > CHUNK_SIZE) {
				int downloadId;
				synchronized (StandInServer.this) {
					downloadId = ++nextDownloadId;
				}
				for (int i = 0; i * CHUNK_SIZE < data.length; i++) {
					Packet chunk = new Packet(99);
					chunk.putString(path);
					chunk.putInt(downloadId);
					chunk.putInt(i);
					chunk.putInt(data.length);
					chunk.putBytes(Arrays.copyOfRange(data, i * CHUNK_SIZE, Math.min(data.length, (i + 1) * CHUNK_SIZE)));
					send(chunk);
				}
				data = new byte[0];
			}
			done.putBytes(data);
			send(done);
		}

		/** The client loaded the map; it sees the units already placed there. */
		void enterMap(int mapId) throws IOException {
			synchronized (StandInServer.this) {
				leaveMap();
				this.mapId = mapId;
				Vector others = othersInMap(true);
				for (int i = 0; i < others.size(); i += 127) {
					int count = Math.min(127, others.size() - i);
					Packet create = new Packet(1644);
					create.putByte((byte) count);
					for (int j = i; j < i + count; j++) {
						((Client) others.elementAt(j)).putUnit(create);
					}
					send(create);
				}
			}
		}

		/** Kept as the client's position; the others of its map see it appear, then walk. */
		void moveTo(short x, short y) throws IOException {
			synchronized (StandInServer.this) {
				boolean appears = !placed;
				this.x = x;
				this.y = y;
				placed = mapId >= 0;
				Vector others = othersInMap(false);
				for (int i = 0; i < others.size(); i++) {
					Packet packet;
					if (appears) {
						packet = new Packet(1643);
						putUnit(packet);
					} else {
						packet = new Packet(1639);
						packet.putInt(unitId);
						packet.putShort(x);
						packet.putShort(y);
					}
					((Client) others.elementAt(i)).send(packet);
				}
			}
		}

		/** Only a unit in the client's map can be walked to; else the walk is cancelled. */
		void approach(int unitId) {
			synchronized (StandInServer.this) {
				target = null;
				Vector others = othersInMap(true);
				for (int i = 0; i < others.size(); i++) {
					if (((Client) others.elementAt(i)).unitId == unitId) {
						target = (Client) others.elementAt(i);
					}
				}
				if (target == null) {
					send(new Packet(1689));
				}
			}
		}

		/** The others of the map see the unit go; walks to it are cancelled. */
		void leaveMap() {
			for (int i = 0; i < clients.size(); i++) {
				Client other = (Client) clients.elementAt(i);
				if (placed && other != this && other.mapId == mapId) {
					Packet remove = new Packet(1641);
					try {
						remove.putInt(unitId);
					} catch (IOException ignored) {
					}
					other.send(remove);
				}
				if (other.target == this) {
					other.target = null;
					other.send(new Packet(1689));
				}
			}
			mapId = -1;
			placed = false;
			target = null;
		}

		/** The other clients in this client's map; placed: only those whose units are shown. */
		Vector othersInMap(boolean placed) {
			Vector others = new Vector();
			for (int i = 0; mapId >= 0 && i < clients.size(); i++) {
				Client other = (Client) clients.elementAt(i);
				if (other != this && other.mapId == mapId && (other.placed || !placed)) {
					others.addElement(other);
				}
			}
			return others;
		}

		/** A unit as PacketHandler.createUnit reads it: an ally at its position, no offsets, no flags. */
		void putUnit(Packet packet) throws IOException {
			packet.putInt(unitId);
			packet.putByte((byte) 1);
			packet.putShort(x);
			packet.putShort(y);
			packet.putByte((byte) 0);
			packet.putByte((byte) 0);
			packet.putInt(0);
		}
	}
}
