package shaft.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.android.audio.SoundPlayer;
import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.network.NetworkRequest;

import javax.a.host.ActivityHost;
import javax.ui.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shaft._MIDlet;
import stubs.device.Device;
import stubs.device.ShadowBitmapSurfaceView;

@RunWith(PortTestRunner.class)
@Config(shadows = { ShadowBitmapSurfaceView.class, ShadowBitmapSurfaceView.GlView.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XuanyuanActivityTest {

	@Test
	public void theGameStartsFromItsActivityAndFollowsTheLifecycle() throws Exception {
		Device device = Device.start(true);
		try {
			XuanyuanActivity activity = device.controller.get();
			// the MIDlet of jad.properties runs game_init, which connects to the stand-in server
			// and puts its text on the canvas that the game falls back to on a software renderer
			assertTrue(device.runUntil(() -> device.frames() > 3 && NetworkRequest.connection != null, 30000));
			assertTrue(ActivityHost.instance instanceof _MIDlet);
			assertTrue(CacheManager.findByKey("game_init") != null);
			assertFalse(GameView.useGlSurface);
			device.run(200);
			assertTrue(white(device.screen()) > 50);

			// paused or stopped, the game draws nothing; stopped, the sound pauses
			device.controller.pause();
			device.run(200);
			int frames = device.frames();
			device.controller.stop();
			assertTrue(SoundPlayer.paused);
			device.run(400);
			assertEquals(frames, device.frames());
			device.controller.restart().resume();
			assertFalse(SoundPlayer.paused);
			assertTrue(device.runUntil(() -> device.frames() > frames + 2, 3000));

			// the same with the screen going off and on, heard by the one receiver of all resumes
			assertEquals(1, shadowOf(activity.getApplication())
					.getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			device.run(200);
			assertTrue(SoundPlayer.paused);
			int dark = device.frames();
			device.run(400);
			assertEquals(dark, device.frames());
			activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			assertTrue(device.runUntil(() -> device.frames() > dark + 2, 3000));
			assertFalse(SoundPlayer.paused);

			// activity-level keys reach the script as events: key code, event, value (the scan
			// code, which is the key's place in the list, but 305 for B)
			int[][] keys = { { KeyEvent.KEYCODE_BACK, 11, 1 }, { KeyEvent.KEYCODE_BUTTON_B, 11, 305 },
					{ KeyEvent.KEYCODE_BUTTON_X, 994, 3 }, { KeyEvent.KEYCODE_BUTTON_Y, 995, 4 },
					{ KeyEvent.KEYCODE_MENU, 996, 5 }, { KeyEvent.KEYCODE_BUTTON_A, 997, 6 },
					{ KeyEvent.KEYCODE_BUTTON_SELECT, 997, 7 }, { KeyEvent.KEYCODE_BUTTON_START, 998, 8 },
					{ KeyEvent.KEYCODE_SYSRQ, 998, 9 } };
			for (int i = 0; i < keys.length; i++) {
				int[] key = keys[i];
				activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key[0], 0, 0, 0, i + 1));
				assertTrue(device.runUntil(() -> ScriptRunner.getIntVariable("varKeyValue") == key[2], 2000));
				assertEquals(key[1], ScriptRunner.getIntVariable("varKey"));
			}

			// Back held down ends the game after 3 s, not before
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			activity.dispatchKeyEvent(back);
			device.run(2000);
			activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 1));
			assertFalse(activity.isFinishing());
			device.run(1200);
			activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 2));
			assertTrue(activity.isFinishing());
		} finally {
			device.end();
		}
	}

	/** How many white pixels the stand-in script's text box (20..300 x 40..70) shows. */
	private static int white(Bitmap screen) {
		int count = 0;
		for (int x = 20; x < 300; x++) {
			for (int y = 40; y < 70; y++) {
				count += screen.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
			}
		}
		return count;
	}
}
