package com.tordetix.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache.ResourceCache;
import com.tordetix.cache2.EtfBuilder;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.GameClock;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.engine.core.SteppedLoop;
import com.tordetix.map.render.MapFixture;
import com.tordetix.util.DownloadQueue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import shaft.control.Ally;
import shaft.control.AutoMoveController;
import stubs.server.StandInServer;

/**
 * The client against the stand-in game server on loopback: the game's scripts connect to the
 * address of the jad key ServerUrl, and the frames of GameLoop run the rest.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest {

	@Rule
	public TemporaryFolder content = new TemporaryFolder();

	private StandInServer server;
	private SteppedLoop loop;
	private long serverStart;

	/** A second client, speaking the format itself. */
	static class Peer {
		final Socket socket;
		final DataInputStream input;
		final DataOutputStream output;

		Peer(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(5000);
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
		}

		/** One value goes as an int, more as shorts. */
		void send(int type, int... values) throws IOException {
			Packet packet = new Packet(type);
			if (values.length == 1) {
				packet.putInt(values[0]);
			}
			for (int i = 0; values.length > 1 && i < values.length; i++) {
				packet.putShort((short) values[i]);
			}
			packet.finish();
			output.writeInt(packet.data.length);
			output.write(packet.data);
		}

		Packet receive() throws IOException {
			byte[] data = new byte[input.readInt()];
			input.readFully(data);
			return new Packet(data);
		}
	}

	@Before
	public void startTheGameAndTheServer() throws Exception {
		// The game world script keeps the last packet type its packet entry saw; the avatar is its own.
		EtfBuilder world = new EtfBuilder();
		world.fn(0).push(1).str("me").sys(20677, 2, false);
		world.fn(2).str("varPacket").sys(2084, 0, true).sys(2049, 1, true).sys(54, 2, false);
		// game_init connects to the jad key's address, opens the game world and makes it the screen's
		EtfBuilder init = new EtfBuilder();
		init.fn(0).str("ServerUrl").sys(51, 1, true).sys(69, 1, false)
				.str("game_world").sys(10, 1, false).push(1).sys(20493, 1, false);

		loop = SteppedLoop.create(SteppedLoop::new);
		serverStart = System.currentTimeMillis();
		server = new StandInServer(0, content.getRoot()).start();
		System.setProperty("ServerUrl", "socket://127.0.0.1:" + server.getPort());
		loop.ready(init, "game_world.etf", world);
		assertTrue(loop.frames(() -> NetworkRequest.connection != null));
	}

	@After
	public void stop() throws IOException {
		NetworkRequest.closeConnection();
		server.stop();
		GameCanvas.running = false;
	}

	@Test
	public void heartbeatSyncsTheClockAndClosingEndsTheConnection() throws Exception {
		long connected = System.currentTimeMillis();
		// the first frame with the game world sends the heartbeat, the server's clock comes back
		assertTrue(loop.frames(() -> GameClock.lastSystemTime >= connected));
		assertTrue(GameClock.getGameTicks() >= 0 && GameClock.getGameTicks() <= System.currentTimeMillis() - serverStart);

		// closing it (script command 70) ends the reader
		Connection reader = NetworkRequest.connection;
		NetworkRequest.closeConnection();
		reader.join(2000);
		assertFalse(reader.isAlive());

		// the server going away takes the same path
		reader = NetworkRequest.connect(System.getProperty("ServerUrl"));
		server.stop();
		reader.join(2000);
		assertFalse(reader.isAlive());
		assertNull(NetworkRequest.connection);
	}

	@Test
	public void missingResourcesAreDownloaded() throws Exception {
		byte[] png = MapFixture.png(4, 4, 0xFF0000FF, 0xFF0000FF);
		Files.write(new File(content.getRoot(), "srv_b.pip").toPath(), png);
		byte[] big = new byte[40000];
		Arrays.fill(big, 20000, 40000, (byte) 7);
		Files.write(new File(content.getRoot(), "srv_big.dat").toPath(), big);

		// a .pip waits behind the one before it, which the server lacks: its long path goes and
		// comes back whole, and the next one starts
		char[] name = new char[300];
		Arrays.fill(name, 'x');
		GameLoop.resourceLoader.request(new String(name) + ".pip");
		GameLoop.resourceLoader.request("srv_b.pip");
		// a large file comes in chunks, and those reach the scripts' packet entry
		GameLoop.resourceLoader.request("srv_big.dat");
		assertTrue(loop.frames(() -> ResourceCache.isLoaded("srv_b.pip") && GameLoop.resourceLoader.readBytes("srv_big.dat") != null));
		assertArrayEquals(png, GameLoop.resourceLoader.readBytes("srv_b.pip"));
		assertArrayEquals(big, GameLoop.resourceLoader.readBytes("srv_big.dat"));
		assertEquals(99, ScriptRunner.getIntVariable("varPacket"));
	}

	@Test
	public void clientsInAMapSeeEachOther() throws Exception {
		ObjectRegistry.clearAll();
		// a peer enters map 7 at (200, 220); its heartbeat's answer tells that the server has it
		Peer peer = new Peer(server.getPort());
		peer.send(133, 7);
		peer.send(1638, 200, 220);
		peer.send(102, 0);
		assertEquals(103, peer.receive().type);

		// this client loads map 7 (GameScreen.setLevel) and sees the peer, then reports its position
		DownloadQueue.requestInfo(7);
		assertTrue(loop.frames(() -> ally(200) != null));
		Ally other = ally(200);
		assertEquals(220, other.gridY);
		AutoMoveController.instance.sendPosition(100, 120);
		Packet unit = peer.receive();
		assertEquals(1643, unit.type);
		int self = unit.getInt();
		assertEquals(1, unit.getByte());
		assertEquals(100, unit.getShort());
		assertEquals(120, unit.getShort());

		// each sees the other walk
		peer.send(1638, 300, 320);
		assertTrue(loop.frames(() -> other.gridX == 300 && other.gridY == 320));
		AutoMoveController.instance.sendPosition(150, 160);
		Packet move = peer.receive();
		assertEquals(1639, move.type);
		assertEquals(self, move.getInt());
		assertEquals(150, move.getShort());
		assertEquals(160, move.getShort());

		// walking to a unit that is not there is cancelled at once; to one that leaves, when it goes
		approach(424242);
		assertTrue(loop.frames(() -> AutoMoveController.pendingItemId == 0));
		approach(other.getId());
		peer.socket.close();
		assertTrue(loop.frames(() -> AutoMoveController.pendingItemId == 0 && ObjectRegistry.pendingList.contains(other)));
	}

	/** What AutoMoveController.tryTarget does once it has found a path. */
	private static void approach(int unit) throws IOException {
		AutoMoveController.pendingItemId = unit;
		Packet packet = new Packet(1687);
		packet.putInt(unit);
		NetworkRequest.sendRequest(packet);
	}

	private static Ally ally(int x) {
		for (Enumeration units = ObjectRegistry.byId.elements(); units.hasMoreElements();) {
			Object unit = units.nextElement();
			if (unit instanceof Ally && ((Ally) unit).gridX == x) {
				return (Ally) unit;
			}
		}
		return null;
	}
}
