package stubs.device;

import com.tordetix.android.PortTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README, "Start"): launches the game's activity on the device stand-in, runs the game
 * for some seconds and writes what it shows to target/start/screen.png.
 */
@RunWith(PortTestRunner.class)
@Config(shadows = {ShadowBitmapSurfaceView.class, ShadowBitmapSurfaceView.GlView.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Device device = Device.start(false);
		device.run(10000);
		System.out.println("Frames drawn: " + device.frames());
		device.writePng(new File("target/start/screen.png"));
		device.end();
	}
}
