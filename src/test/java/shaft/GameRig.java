package shaft;

import android.graphics.Bitmap;

import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.EtfBuilder;
import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.SteppedLoop;
import com.tordetix.map.render.MapFixture;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.ui.Picture;

import org.junit.After;
import org.junit.Before;

import shaft.control.Avatar;
import shaft.control.AutoMoveController;

/**
 * The game started with a loopback peer as the game server: it serves downloads from files and
 * keeps the other packets the client sends for the test to read.
 * <p>
 * game_init opens the "game_world" script, binds it as the world (20493) and creates the avatar,
 * id 1 (20677). Both leave the keys and the screen to the game (13059, 13063). On the GameCommand
 * 10122 (a map entered) the world counts it in the variable varEntered and makes the avatar active
 * (20651, 12357); its export "Enter"(map, x, y) changes the map (20629).
 */
public class GameRig extends SteppedLoop {
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final LinkedBlockingQueue<Packet> sent = new LinkedBlockingQueue<Packet>();
	private ServerSocket server;
	private DataOutputStream out;

	/** A test on the game: the rig starts before each test and closes after it. */
	public abstract static class Case {
		protected GameRig rig;

		@Before
		public void startTheGame() throws Exception {
			rig = start();
		}

		@After
		public void closeTheGame() throws Exception {
			rig.close();
		}
	}

	private GameRig(GameCanvas midlet) {
		super(midlet);
	}

	private static GameRig start() throws Exception {
		GameRig rig = create(GameRig::new);
		ObjectRegistry.clearAll();
		ObjectRegistry.pendingList.removeAllElements();
		Avatar.instance = null;
		AutoMoveController.instance.lastX = AutoMoveController.instance.lastY = 0;
		AutoMoveController.instance.cancelPending(false);

		EtfBuilder init = new EtfBuilder();
		init.fn(0).push(0).sys(13059, 1, false).push(1).sys(13063, 1, false).str("game_world").push(0)
				.sys(13057, 2, false).push(1).sys(20493, 1, false).push(1).str("me").sys(20677, 2, false);
		EtfBuilder world = new EtfBuilder();
		world.fn(0).push(0).sys(13059, 1, false).push(1).sys(13063, 1, false);
		world.fn(7).load(1).push(10122).op(EtfBuilder.EQ);
		int p = world.fn(7).jump(EtfBuilder.JZ);
		world.fn(7).loadGlobal(1).push(1).op(EtfBuilder.ADD).storeGlobal(1).str("varEntered").loadGlobal(1)
				.sys(54, 2, false).sys(20651, 0, true).push(1).sys(12357, 2, false).land(p);
		world.fn(8).load(0).push(0).load(1).load(2).push(0).sys(20629, 5, false);
		world.export("GameCommand", 7).export("Enter", 8);
		ScriptRunner.setVariable("varEntered", 0);
		rig.ready(init, "game_world.etf", world);
		rig.show(rig.midlet);
		rig.connect();
		return rig;
	}

	public SceneManager world() {
		return CacheManager.findByKey("game_world");
	}

	/** The world script changes to MapFixture's map, downloaded from the peer, with the avatar at x, y. */
	public void enterMap(int x, int y) throws Exception {
		files.put("1.pkg", MapFixture.pkg());
		final int entered = ScriptRunner.getIntVariable("varEntered");
		world().invoke("Enter", new Object[] { MapFixture.MAP_ID, x, y });
		if (!frames(() -> ScriptRunner.getIntVariable("varEntered") > entered)) {
			throw new AssertionError("the map did not load");
		}
	}

	/** The frame that the game draws now. */
	public Bitmap shot() {
		Picture frame = Picture.createBlank(MapRenderer.viewWidth, MapRenderer.viewHeight);
		draw(frame.createCanvas());
		return frame.getBitmap();
	}

	/** Opens the game connection to the peer, as script command 69 does. */
	private void connect() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		NetworkRequest.connect("socket://127.0.0.1:" + server.getLocalPort());
		final Socket peer = server.accept();
		out = new DataOutputStream(peer.getOutputStream());
		Thread reader = new Thread() {
			public void run() {
				try {
					DataInputStream in = new DataInputStream(peer.getInputStream());
					while (true) {
						byte[] data = new byte[in.readInt()];
						in.readFully(data);
						Packet packet = new Packet(data);
						if (packet.type == 100) {
							serve(packet);
						} else {
							sent.add(packet);
						}
					}
				} catch (Exception closed) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void serve(Packet request) throws Exception {
		request.getString();
		String path = request.getString();
		Packet reply = new Packet(101);
		reply.putString(path);
		byte[] data = files.get(path);
		reply.putInt(data == null ? 0 : 1);
		if (data != null) {
			reply.putBytes(data);
		}
		send(reply);
	}

	/** Sends a packet as the server would: its fields are written as their types tell (int, short, byte, string). */
	public void send(int type, Object... fields) throws Exception {
		Packet packet = new Packet(type);
		for (Object field : fields) {
			if (field instanceof Integer) {
				packet.putInt((Integer) field);
			} else if (field instanceof Short) {
				packet.putShort((Short) field);
			} else if (field instanceof Byte) {
				packet.putByte((Byte) field);
			} else {
				packet.putString((String) field);
			}
		}
		send(packet);
	}

	private synchronized void send(Packet packet) throws Exception {
		packet.finish();
		out.writeInt(packet.data.length);
		out.write(packet.data);
		out.flush();
	}

	/**
	 * The next packet of the type that the client sent, read past its type, running frames until
	 * it comes; null after three seconds.
	 */
	public Packet receive(int type) throws Exception {
		for (int i = 0; i < 150; i++) {
			for (Packet p; (p = sent.poll()) != null;) {
				if (p.type == type) {
					return p;
				}
			}
			frame();
			Thread.sleep(20);
		}
		return null;
	}

	public void close() throws Exception {
		// the loader thread ends, as the game's does
		GameCanvas.running = false;
		Thread.sleep(200);
		NetworkRequest.closeConnection();
		if (server != null) {
			server.close();
		}
	}
}
