package com.tordetix.engine.core;

import android.telephony.TelephonyManager;

import com.tordetix.android.GameActivity;
import com.tordetix.motion.Navigator;
import com.tordetix.motion.Sprite;
import com.tordetix.network.NetworkRequest;
import com.tordetix.network.Packet;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Texture;
import com.tordetix.engine.GameScreen;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.tilemap.TileMap;

import java.util.Vector;

import javax.ui.Graphics;
import javax.ui.ScreenManager;

public class GameCanvas extends javax.a.host.ActivityHost implements GameCallbacks {
	
	public static ScreenManager session;
	public static GameCanvas instance2;

	public GameCanvas() {
		instance2 = this;
	}

	final public static Vector messageLog = new Vector();

	/**
	 * Appends one entry to the log vector. When the vector holds more than
	 * five entries the oldest record is discarded.
	 */
	public static void log(String str) {
		// The size check runs before the add, so the log settles at six entries, not five.
		if (messageLog.size() > 5)
			messageLog.removeElementAt(0);

		messageLog.addElement(str);
	}

	public static void shutdown() {
		try {
			instance2.setEnabledState(true);
			instance2.finishActivity();
			instance2 = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the running flag and closes the network connection.
	 */
	@Override
	protected void setEnabledState(boolean enabled) {
		// Clearing running ends the while loop in GameLoop.run, which then calls shutdown.
		running = false;
		NetworkRequest.closeConnection();
	}

	/**
	 * Returns a MapRenderer for the supplied TileMap. The base implementation
	 * simply returns null.
	 */
	public MapRenderer createRenderer(TileMap engine) {
		return null;
	}

	@Override
	protected void onPause() {
		if (gameLoop != null)
			gameLoop.pauseView();
	}

	/**
	 * Called after the game loop has been started and after each game
	 * refresh. Subclasses override this to trigger resource loading.
	 */
	@Override
	public void onReady() {
	}

	public void onEvent(Packet event) {
	}

	/**
	 * Resolves a ScriptRunner associated with the given target object. The base
	 * implementation always returns null; subclasses may return a real
	 * handler depending on the supplied object.
	 */
	public ScriptRunner createRunner(Object obj) {
		return null;
	}

	/**
	 * Called when the game loop is constructed. The base implementation is a
	 * no-op and exists so subclasses can override the behaviour.
	 */
	@Override
	public void onStart() {
	}

	/**
	 * Called for the sixth kind of pending input event. The default
	 * implementation performs no work.
	 */
	@Override
	public void onSizeChanged(int width, int height) {
	}

	@Override
	protected void onResume() {
		// This runs on every call, but the running guard below creates the loop and thread only
		// once.
		if (gameLoop != null)
			gameLoop.resumeView();

		if (running) {
			return;
		} else {
			running = true;
			gameLoop = new GameLoop(this);
			// Subclass setup runs before the session and loop thread exist, so it finishes before
			// the first frame.
			initialize();
			
			TelephonyManager tm = (TelephonyManager)GameActivity.instance.getSystemService("phone");
			String deviceId = tm.getDeviceId();
			// A null or empty device id leaves varClientSerial unset.
			if(null != deviceId && deviceId.length() > 0) {
				ScriptRunner.setVariable("varClientSerial", deviceId);
			}
			session = ScreenManager.forActivity(this);
			session.navigateTo(gameLoop);
			loopThread = new Thread(gameLoop);
			loopThread.start();
			// The loop thread is already started, so onReady can run alongside the first frames.
			onReady();
		}
	}

	public static GameLoop gameLoop;
	public static Thread loopThread;

	@Override
	public GameScreen getCurrentScreen() {
		return null;
	}

	@Override
	public void onPointerPressed(int x, int y) {
	}

	@Override
	public void onSecondPointerPressed(int x, int y) {
	}

	@Override
	public void onPointerReleased(int x, int y) {
	}

	@Override
	public void onSecondPointerReleased(int x, int y) {
	}

	@Override
	public void onPointerDragged(int x, int y) {
	}

	@Override
	public void paint(Graphics g) {
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void paintOverlay(Graphics g) {
	}

	/**
	 * Returns the current Navigator. Subclasses override this method to
	 * provide an active instance.
	 */
	public Navigator createNavigator() {
		return null;
	}

	/**
	 * Returns the current Sprite. Subclasses override this method to
	 * supply it.
	 */
	public Sprite getActor() {
		return null;
	}

	/**
	 * Returns the current Texture object. Subclasses override this method
	 * to expose it.
	 */
	public Texture createMapTexture() {
		return null;
	}

	public void initialize() {
	}

	/**
	 * Static so the loop thread sees it; only onResume() sets it and only setEnabledState(boolean) clears it.
	 */
	public static boolean running = false;
}
