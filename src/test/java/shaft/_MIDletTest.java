package shaft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.core.GameLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class _MIDletTest extends GameRig.Case {
	private void tap(int x, int y) throws Exception {
		View view = rig.getView();
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		rig.frame();
	}

	/** The white pixels in the left half of a frame, where the overlay writes. */
	private int overlayPixels() {
		Bitmap bitmap = rig.shot();
		int white = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth() / 2; x++) {
				if ((bitmap.getPixel(x, y) & 0x808080) == 0x808080) {
					white++;
				}
			}
		}
		return white;
	}

	@Test
	public void sevenTapsInTheTopLeftCornerBeforeAMapToggleTheDebugOverlay() throws Exception {
		assertEquals(0, overlayPixels());

		// a tap elsewhere starts the count again: six corner taps, then seven
		tap(150, 30);
		for (int i = 0; i < 6; i++) {
			tap(20, 30);
		}
		tap(150, 30);
		for (int i = 0; i < 6; i++) {
			tap(20, 30);
		}
		assertFalse(GameLoop.debugOverlay);
		tap(20, 30);
		assertTrue(GameLoop.debugOverlay);
		assertEquals(1, ScriptRunner.getVariable("varDebugModel"));
		assertTrue(overlayPixels() > 20);

		for (int i = 0; i < 7; i++) {
			tap(60, 90);
		}
		assertFalse(GameLoop.debugOverlay);
		assertEquals(0, ScriptRunner.getVariable("varDebugModel"));
		assertEquals(0, overlayPixels());

		// only before a map is loaded
		rig.enterMap(40, 100);
		for (int i = 0; i < 7; i++) {
			tap(20, 30);
		}
		assertFalse(GameLoop.debugOverlay);
	}
}
