package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;

import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.a.host.ActivityHost;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import shaft.android.XuanyuanActivity;
import stubs.content.GameInit;
import stubs.server.StandInServer;

/**
 * Stand-in for the device that runs the start under Robolectric, giving what only a device gives:
 * it grants the permissions the manifest asks for, starts the stand-in game server on loopback at
 * the jad key ServerUrl's port, holds the stand-in game content (GameInit) in the game's resource
 * store, launches the game's activity, keeps the main looper running while the game waits on it,
 * answers the game's GL view as a software renderer does (the game then draws on a canvas, whose
 * surface ShadowBitmapSurfaceView supplies), and ends the run. Tests and the start run with
 * @Config(shadows = {ShadowBitmapSurfaceView.class, ShadowBitmapSurfaceView.GlView.class}).
 */
public class Device {
	/** The renderer of a device without GL hardware, which the game does not draw with. */
	static final GL10 SOFTWARE_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class},
			(proxy, method, args) -> method.getName().equals("glGetString") ? "Android PixelFlinger 1.4" : null);

	public final ActivityController<XuanyuanActivity> controller;
	private final StandInServer server;
	private boolean surfaceCreated;

	private Device(boolean freePort) throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		Properties jad = new Properties();
		jad.load(Device.class.getResourceAsStream("/jad.properties"));
		String url = jad.getProperty("ServerUrl");
		// the repo holds none of the game's content: the server has an empty folder to serve
		File content = Files.createTempDirectory("content").toFile();
		content.deleteOnExit();
		server = new StandInServer(freePort ? 0 : Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)),
				content).start();
		Object oldLoop = GameCanvas.gameLoop;
		controller = Robolectric.buildActivity(XuanyuanActivity.class).create().start().postCreate(null).resume();
		// The content is put in the store, where content downloaded before lies, once the game has
		// opened it: the game reads it only after the main looper has run its screen's tasks.
		long end = System.currentTimeMillis() + 60000;
		while (GameCanvas.gameLoop == oldLoop && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		GameLoop.resourceLoader.saveFile("game_init.etf", GameInit.build(), 0);
		if (freePort) {
			// over the jad key, which the game has copied to the system properties by now
			System.setProperty("ServerUrl", url.substring(0, url.lastIndexOf(':') + 1) + server.getPort());
		}
		controller.visible().topActivityResumed(true).windowFocusChanged(true);
	}

	/**
	 * Launches the game's activity. The stand-in server listens on the port of the jad key
	 * ServerUrl, or with freePort (for tests, which may run beside another run) on a free one, which
	 * the device then gives the game as ServerUrl.
	 */
	public static Device start(boolean freePort) throws Exception {
		return new Device(freePort);
	}

	/** Runs the device until done holds or the time is up, and tells whether done holds. */
	public boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			View view = GameCanvas.gameLoop == null ? null : GameCanvas.gameLoop.getView();
			if (!surfaceCreated && view instanceof GLSurfaceView && view.isAttachedToWindow()) {
				// a device's GL thread calls the renderer once the view's surface exists
				surfaceCreated = true;
				new Thread(() -> GameCanvas.gameLoop.onSurfaceCreated(SOFTWARE_GL, null), "GLThread").start();
			}
			Thread.sleep(10);
		}
		return true;
	}

	public void run(long millis) throws InterruptedException {
		runUntil(() -> false, millis);
	}

	/** How many frames the game has drawn on the screen. */
	public int frames() {
		synchronized (ShadowBitmapSurfaceView.class) {
			return ShadowBitmapSurfaceView.frames;
		}
	}

	/** What the screen shows, or null before the first frame. */
	public Bitmap screen() {
		synchronized (ShadowBitmapSurfaceView.class) {
			return ShadowBitmapSurfaceView.screen;
		}
	}

	public void writePng(File file) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen is in " + file.getPath());
	}

	/**
	 * Switches the game off as the host does before its process ends, without ending the process,
	 * and waits for the game loop to stop.
	 */
	public void end() throws Exception {
		ActivityHost.instance.setEnabled(true);
		runUntil(() -> !GameCanvas.loopThread.isAlive(), 5000);
		server.stop();
	}
}
