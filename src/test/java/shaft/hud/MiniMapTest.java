package shaft.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.map.render.MapFixture;
import com.tordetix.map.render.MapRenderer;
import com.tordetix.map.render.Texture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import shaft.GameRig;
import shaft.control.Ally;
import shaft.control.Chest;
import shaft.control.Unit;

/** MapFixture's map is 256 x 192, so its minimap picture at 1/8 is 32 x 24, right-aligned at y 5. */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiniMapTest extends GameRig.Case {
	private static boolean cyan(int pixel) {
		int r = pixel >> 16 & 0xFF, g = pixel >> 8 & 0xFF, b = pixel & 0xFF;
		return Math.abs(g - b) < 8 && g > r + 100;
	}

	/** As scripts set a unit's marker: 20693 the layer, 20694 the colour. */
	private static Unit mark(Unit unit, int x, int y, int color) {
		unit.setPosition(x, y);
		unit.mapMarker = 1;
		if (color != 0) {
			unit.fillColor = unit.borderColor = color;
		}
		return unit;
	}

	@Test
	public void theMiniMapDrawsTheMapAndTheUnitsInTheirColours() throws Exception {
		rig.files.put("1_0.png", MapFixture.png(32, 24, 0xFF00FFFF, 0xFF00FFFF));
		rig.enterMap(100, 100);
		Texture.enabled = true;
		mark(new Ally(20), 180, 150, 0);
		mark(new Chest(21), 40, 40, 0xFF0000);
		mark(new Ally(22), 200, 40, 0).setZoneId(1);
		int x = MapRenderer.viewWidth - 37;
		assertTrue(rig.frames(() -> cyan(rig.shot().getPixel(x + 28, 20))));

		Bitmap shown = rig.shot();
		// the other player green, the monster red, the avatar blinking; one on another line not shown
		assertEquals(0xFF00FF00, shown.getPixel(x + 21, 22));
		assertEquals(0xFFFF0000, shown.getPixel(x + 4, 9));
		assertEquals(GameLoop.frameCounter % 8 > 4 ? 0xFFFFFFFF : 0xFF000000, shown.getPixel(x + 11, 16));
		assertTrue(cyan(shown.getPixel(x + 24, 9)));
		int frame = shown.getPixel(x - 1, 15);
		assertTrue((frame & 0xFF) > (frame >> 16 & 0xFF) + 40);

		// as script 20696 switches it off
		Texture.enabled = false;
		assertFalse(cyan(rig.shot().getPixel(x + 28, 20)));
	}
}
