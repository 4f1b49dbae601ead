package com.tordetix.engine.core;

import com.tordetix.android.GameActivity;
import com.tordetix.android.PortActivity;
import com.tordetix.cache2.EtfBuilder;
import com.tordetix.store.RequestWorker;
import com.tordetix.store.ResourceLoader2;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.ui.GameView;

import org.robolectric.Robolectric;

/**
 * The game started as GameActivity and GameCanvas.onResume start it, but without its loop thread:
 * the test steps the frames. Robolectric keeps statics between the tests of a run, so the start
 * also does what a fresh process would.
 */
public class SteppedLoop extends GameLoop {
	public final GameCanvas midlet;

	public SteppedLoop(GameCanvas midlet) {
		super(midlet);
		this.midlet = midlet;
	}

	/** The device: its resources come from the game's store, as in the game's own activity. */
	public static class Device extends PortActivity {
		public byte[] loadResourceBytes(String name) {
			return GameLoop.resourceLoader.load(name);
		}
	}

	/** Starts the game on game_init and the other files given as name, bytes or EtfBuilder, ... */
	public static SteppedLoop start(EtfBuilder init, Object... files) throws Exception {
		SteppedLoop loop = create(SteppedLoop::new);
		loop.ready(init, files);
		return loop;
	}

	/** Creates the activity, its MIDlet and the loop made by newLoop, up to the MIDlet's onReady. */
	public static <L extends SteppedLoop> L create(Function<GameCanvas, L> newLoop) throws Exception {
		Device activity = Robolectric.buildActivity(Device.class).create().get();
		Method create = GameActivity.class.getDeclaredMethod("createMidlet");
		create.setAccessible(true);
		GameCanvas midlet = (GameCanvas) create.invoke(activity);
		GameView.useGlSurface = false;
		freshLoader();
		L loop = newLoop.apply(midlet);
		GameCanvas.gameLoop = loop;
		midlet.initialize();
		return loop;
	}

	/**
	 * As in a fresh process: one loader thread, which runs while the game does (the last test's
	 * ends first), and the resource store read on this activity.
	 */
	public static void freshLoader() throws InterruptedException {
		GameCanvas.running = false;
		Thread.sleep(200);
		GameCanvas.running = true;
		GameLoop.requestWorker = new RequestWorker();
		GameLoop.resourceLoader = new ResourceLoader2();
	}

	/** Stores game_init and the files, then runs the MIDlet's onReady, which opens game_init. */
	public void ready(EtfBuilder init, Object... files) {
		resourceLoader.saveFile("game_init.etf", init.build(), 0);
		for (int i = 0; i < files.length; i += 2) {
			Object file = files[i + 1];
			resourceLoader.saveFile((String) files[i], file instanceof EtfBuilder ? ((EtfBuilder) file).build() : (byte[]) file, 0);
		}
		midlet.onReady();
	}

	/** One 80 ms frame's work: updates, scheduled events and the pending input. */
	public void frame() {
		update();
	}

	/** Runs frames 20 ms apart until the condition holds; false after five seconds. */
	public boolean frames(BooleanSupplier until) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			frame();
			if (until.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
