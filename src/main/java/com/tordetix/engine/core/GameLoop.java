/*
 * Runs the game on its own thread, where each pass of run() either applies a pending mode change
 * through refreshGame() and onReady, or calls update(), then draws if showing and sleeps to fill
 * an 80 ms frame. UI-side touch and key handlers only store packed coordinates in KeyState, also
 * recording them in the render Sequence while a cache entry plays. update() later hands those
 * values to the GameCallbacks listener through dispatchPendingEvents(). Most state is static and
 * shared with GameCanvas, whose running flag ends the loop and leads to shutdown.
 */
package com.tordetix.engine.core;

import com.tordetix.android.opengl.TextureCache;
import com.tordetix.cache.ResourceCache;
import com.tordetix.network.NetworkRequest;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.engine.AppConfig;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.GameClock;
import com.tordetix.engine.GameScreen;
import com.tordetix.engine.ScriptContext;
import com.tordetix.cache2.CacheManager;
import com.tordetix.sprite.PlayerManager;
import com.tordetix.store.RequestWorker;
import com.tordetix.store.ResourceLoader2;
import com.tordetix.ui.RenderContext;
import com.tordetix.ui.midi.Sequence;
import com.tordetix.util.DrawHelper;
import com.tordetix.util.KeyState;

import javax.ui.Graphics;

public class GameLoop extends javax.a.b.sprite.Sprite implements Runnable {
	public static RequestWorker requestWorker = new RequestWorker();
	public static PlayerManager playerManager = new PlayerManager();
	public static int frameCounter;
	public static int frameTimeSum = 0;
	public static int[] frameTimes = new int[1000];
	public static int frameIndex = 0;
	public static boolean profiling = false;
	public static boolean flag = false;
	public static long updateTime; // game logic update time
	public static long renderTime; // time spent rendering
	public static int pendingMask; // which pending input events to dispatch
	private static boolean modeChangePending = false;
	public static int mode = 0;
	final public static int[] debugKeyOrder = { 4, 3, 2, 1, '1', '2', '3' };
	private GameCallbacks listener;
	public static int debugKeyIndex = 0;
	public static int pendingCount = 0;
	public static int queuedCount = 0;

	/**
	 * Sets current and the view size before calling onStart, so the listener can read both from
	 * that callback.
	 */
	public GameLoop(GameCallbacks listener) {
		super(false);
		setActive(true);
		this.listener = listener;
		current = this;
		updateScreenSize();
		resetFrameTimes();
		listener.onStart();
	}

	/**
	 * Only raises a flag, which run() reads at the start of its next pass, so the refresh happens
	 * on the loop thread rather than the caller's.
	 */
	public static void setMode(int i) {
		modeChangePending = true;
		mode = i;
	}

	/**
	 * Fills all 1000 slots with 80, which makes frameTimeSum 80000 and the average derived in
	 * recordFrameTime 80 ms.
	 */
	public static void resetFrameTimes() {
		try {
			frameTimeSum = 0;
			frameCounter = 0;
			for (int i = 0; i < frameTimes.length; i++) {
				frameTimes[i] = 80;
				frameTimeSum += 80;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void refreshGame() {
		requestWorker.clear();
		resourceLoader.reset();

		// Mode 0 also resets CacheManager and later closes the network connection; other modes
		// keep both.
		if (mode == 0) {
			ResourceCache.reset();
			CacheManager.reset();
		} else
			ResourceCache.reset();
		ScriptContext.clear();
		EventScheduler.clearAll();
		KeyState.reset();

		// getCurrentScreen is null until the game's MIDlet has built its first screen in onReady.
		if (GameCanvas.instance2.getCurrentScreen() != null) GameCanvas.instance2.getCurrentScreen().release();

		if (mode == 0)
			NetworkRequest.closeConnection();

		if(javax.ui.GameView.useGlSurface){
			TextureCache.unload("map");
		}
		playerManager.clear();
	}

	public static ResourceLoader2 resourceLoader = new ResourceLoader2();

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Deltas outside 80..240 ms are ignored. Example after a reset: a delta of 100 goes into slot
	 * 0, the sum becomes 80100, the index moves to 1, and slot 1's 80 is subtracted, giving 80020.
	 * Integer division by 1000 then sets frameMillis to 80, and the result is capped at 160.
	 */
	private static void recordFrameTime(int frameDelta) {
		if (frameDelta > 240 || frameDelta < 80)
			return;
		frameTimes[frameIndex] = frameDelta;
		frameTimeSum += frameTimes[frameIndex];
		frameIndex++;
		if (frameIndex >= 1000)
			frameIndex = 0;
		frameTimeSum -= frameTimes[frameIndex];

		AppConfig.frameMillis = frameTimeSum / 1000;
		if (AppConfig.frameMillis > 160)
			AppConfig.frameMillis = 160;
	}

	// Pending events pack x into the low 15 bits and y above them; a set
	// sign bit means nothing is pending.
	private void dispatchPendingEvents() {

		// A clear sign bit means an event is waiting. A kind is dispatched when its bit is set in
		// pendingMask or when bit 64 is clear, so a mask without 64 lets every kind through.
		if (KeyState.pressPoint >> 31 == 0
				&& ((pendingMask & 1) == 1 || (pendingMask & 64) == 0)) {
			// Example: x=100 and y=20 are stored as (20<<15)|100 = 655460, which decodes back to x
			// 100 and y 20.
			int p1 = KeyState.pressPoint & 0x3fffffff;
			int x = p1 & 0x7FFF;
			int y = p1 >> 15;

			// Only presses above the map view height are also scheduled, repacked with x in the
			// high 16 bits; the listener still gets every press.
			if (y < MapRenderer.viewHeight) {
				EventScheduler.schedule(6, (x << 16) | y, false);
			}
			listener.onPointerPressed(x, y);
			// Resetting the value to the sign bit marks the slot empty, so the same press is not
			// dispatched again next frame.
			KeyState.pressPoint = 0x80000000;
		}

		if (KeyState.secondPressPoint >> 31 == 0
				&& ((pendingMask & 8) == 8 || (pendingMask & 64) == 0)) {
			int p1 = KeyState.secondPressPoint & 0x3fffffff;
			listener.onSecondPointerPressed(p1 & 0x7FFF, p1 >> 15);
			KeyState.secondPressPoint = 0x80000000;

		}

		if (KeyState.dragPoint >> 31 == 0
				&& ((pendingMask & 2) == 2 || (pendingMask & 64) == 0)) {
			int p1 = KeyState.dragPoint & 0x3fffffff;
			int x = p1 & 0x7FFF;
			int y = p1 >> 15;

			if (y < MapRenderer.viewHeight) {
				EventScheduler.schedule(8, (x << 16) | y, false);
			}

			listener.onPointerDragged(x, y);

			KeyState.dragPoint = 0x80000000;
		}

		if (KeyState.sizeChange >> 31 == 0
				&& ((pendingMask & 16) == 16 || (pendingMask & 64) == 0)) {
			int p1 = KeyState.sizeChange & 0x3fffffff;
			listener.onSizeChanged(p1 & 0x7FFF, p1 >> 15);
			KeyState.sizeChange = 0x80000000;
		}

		if (KeyState.releasePoint >> 31 == 0
				&& ((pendingMask & 4) == 4 || (pendingMask & 64) == 0)) {
			int p1 = KeyState.releasePoint & 0x3fffffff;
			int x = p1 & 0x7FFF;
			int y = p1 >> 15;

			if (y < MapRenderer.viewHeight) {
				EventScheduler.schedule(7, (x << 16) | y, false);
			}
			listener.onPointerReleased(x, y);

			KeyState.releasePoint = 0x80000000;
		}

		if (KeyState.secondReleasePoint >> 31 == 0
				&& ((pendingMask & 32) == 32 || (pendingMask & 64) == 0)) {
			int p1 = KeyState.secondReleasePoint & 0x3fffffff;
			// Cleared before the callback, so a value stored during onSecondPointerReleased is kept.
			KeyState.secondReleasePoint = 0x80000000;
			listener.onSecondPointerReleased(p1 & 0x7FFF, p1 >> 15);
		}

		// The mask is cleared on every pass, so selective flags apply to one update only.
		pendingMask = 0;

	}

	/**
	 * Each UI-side handler records into the Sequence only while CacheManager reports a playing
	 * entry and clears it otherwise; noEvents skips that step, but the KeyState store always runs.
	 */
	@Override
	protected void onTouchMove(int x, int y) {
		super.onTouchMove(x, y);
		if (!noEvents) {
			Sequence sq = RenderContext.getInstance().getSequence();
			if (CacheManager.hasPlayingEntry())
				sq.addEvent(176, x, y);
			else
				sq.clear();
		}
		KeyState.setDragPoint(x, y);
	}

	@Override
	protected void onKeyDown(int keyCode) {
		super.onKeyDown(keyCode);
		if (!noEvents) {
			Sequence sq = RenderContext.getInstance().getSequence();
			if (CacheManager.hasPlayingEntry())
				sq.addEvent(9, KeyState.keyToIndex(Math.abs(keyCode)), -1);
			else
				sq.clear();
		}
		KeyState.updateKeyState(keyCode);
	}

	@Override
	protected void onTouchDown(int x, int y) {
		super.onTouchDown(x, y);
		if (!noEvents) {
			Sequence sq = RenderContext.getInstance().getSequence();

			if (CacheManager.hasPlayingEntry())
				sq.addEvent(144, x, y);
			else
				sq.clear();
		}

		KeyState.setPressPoint(x, y);
	}

	@Override
	protected void onKeyUp(int keyCode) {
		super.onKeyUp(keyCode);
		if (!noEvents) {
			Sequence sq = RenderContext.getInstance().getSequence();
			if (CacheManager.hasPlayingEntry())
				sq.addEvent(10, KeyState.keyToIndex(Math.abs(keyCode)), -1);
			else
				sq.clear();
		}
		KeyState.clearKey(keyCode);

	}

	/**
	 * Second-pointer press and release bypass the Sequence and only store the point.
	 */
	@Override
	protected void onPointerDown(int x, int y) {
		KeyState.setSecondPressPoint(x, y);
	}

	@Override
	protected void onTouchUp(int x, int y) {
		super.onTouchUp(x, y);
		if (!noEvents) {
			Sequence sq = RenderContext.getInstance().getSequence();
			if (CacheManager.hasPlayingEntry()) {
				sq.addEvent(160, x, y);
			} else {
				sq.clear();
			}
		}
		KeyState.setReleasePoint(x, y);
	}

	protected void update() {
		// Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative count.
		if (++frameCounter == Integer.MAX_VALUE)
			frameCounter = 0;

		// Reset on every frame, so recordFrameTime runs only if something sets profiling again
		// during this pass.
		profiling = false;
		KeyState.saveMask();
		// Keeps only the odd-position bits of pressedMask, and this happens after saveMask has
		// taken the previous state.
		KeyState.pressedMask &= 0xAAAAAAAAAAAAAAAAL;
		// The listener's logic step runs before queued scheduler and cache work, and pending input
		// is dispatched last.
		listener.onUpdate();
		EventScheduler.processQueue();
		ResourceCache.dispatchQueued();
		dispatchPendingEvents();
	}

	@Override
	protected void onPointerUp(int x, int y) {
		KeyState.setSecondReleasePoint(x, y);
	}

	public void run() {
		long frameDuration = now();
		while (GameCanvas.running) {
			long start = GameClock.now();
			// busy is raised while the current screen is not dirty and has a renderer; the finally
			// block always lowers it.
			if (listener.getCurrentScreen() != null && !listener.getCurrentScreen().dirty
					&& listener.getCurrentScreen().renderer != null)
				busy = true;
			try {
				frameDuration = now();
				if (modeChangePending) {
					modeChangePending = false;
					refreshGame();
					resetFrameTimes();
					GameCanvas.instance2.onReady();
					// continue skips update and drawing, but the finally block still runs, so this
					// pass is still padded to 80 ms.
					continue;
				} else
					update();
				updateTime = now() - frameDuration;
				long renderStart = now();
				if (isShowing()) {
					drawFrame();
					waitForFrame();
				}
				renderTime = now() - renderStart;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				busy = false;
				long sleepDuration = GameClock.now() - start;

				// A negative elapsed time means the clock went backwards, so start is rebased and
				// the sleep is measured from now.
				if (sleepDuration < 0) {
					sleepDuration = 0;
					start = GameClock.now();
				}
				// Example: 30 ms of work gives a first sleep of 50 ms, while 80 ms or more still
				// sleeps 1 ms.
				sleepDuration = sleepDuration < 80 ? 80 - sleepDuration : 1;
				do {
					try {
						Thread.sleep(sleepDuration);
					} catch (Exception ignored) {
					}
					// The sleep repeats until 80 ms have passed since start, which covers early
					// wake-ups and interrupts.
					sleepDuration = 80 - (GameClock.now() - start);
				} while (sleepDuration > 0);
				if (profiling)
					recordFrameTime((int) (now() - frameDuration));
			}
		}
		// Reached once running turns false; shutdown finishes the activity and clears instance2.
		GameCanvas.shutdown();
	}

	public void updateScreenSize() {
		MapRenderer.viewWidth = getWidth();
		MapRenderer.viewHeight = getHeight();
		// For widths 320, 240 and 176, a height below the threshold is replaced with a fixed
		// height; for example, 320×180 becomes 320×240.
		if (MapRenderer.viewWidth == 320) {
			if (MapRenderer.viewHeight < 200)
				MapRenderer.viewHeight = 240;
		} else if (MapRenderer.viewWidth == 240) {
			if (MapRenderer.viewHeight < 280)
				MapRenderer.viewHeight = 320;
		} else if (MapRenderer.viewWidth == 176) {
			if (MapRenderer.viewHeight < 192)
				MapRenderer.viewHeight = 208;
		}

		// The keypad height is subtracted after the replacement, so it also reduces the replaced
		// heights.
		if (AppConfig.keypadShown)
			MapRenderer.viewHeight -= AppConfig.keypadHeight;

		MapRenderer.scaledWidth = MapRenderer.viewWidth;
		MapRenderer.scaledHeight = MapRenderer.viewHeight;
	}

	/**
	 * Clears the view to black, lets the listener paint, then paints screen levels 0 to 99. A
	 * failure is stored in lastError rather than thrown, and paintOverlay still runs from finally.
	 */
	@Override
	public void draw(Graphics g) {
		try {
			DrawHelper.canvas = g;
			g.setFont(DrawHelper.font);
			RenderContext.getInstance().setGraphics(g);
			g.setColor(0x000000);
			g.fillRect(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);

			listener.paint(g);
			GameScreen gscreen = listener.getCurrentScreen();
			if (gscreen != null)
				gscreen.paintLevel(g, 0, 99);

		} catch (Throwable tr) {
			lastError = tr.toString();
			return;
		} finally {
			listener.paintOverlay(g);
		}
	}

	public static GameLoop current;
	public static boolean debugOverlay;
	/**
	 * Holds the text of the last Throwable caught in draw.
	 */
	public static String lastError;

	public static boolean paused = false;
	public static boolean busy = false;
	public static boolean noEvents = false;

}
