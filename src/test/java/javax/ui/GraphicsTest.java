package javax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.tordetix.android.PortTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
	/** Pixels of the area that anything was drawn on. */
	static int inked(Bitmap bitmap, int x, int y, int w, int h) {
		int count = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				if (Color.alpha(bitmap.getPixel(i, j)) != 0) {
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void drawsARectAStringAndAnImageWhereAsked() {
		Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bitmap);
		g.setColor(0xff0000);
		g.fillRect(10, 10, 20, 10);
		assertEquals(0xffff0000, bitmap.getPixel(10, 10));
		assertEquals(0xffff0000, bitmap.getPixel(29, 19));
		assertEquals(200, inked(bitmap, 0, 0, 40, 30));

		// an image anchored by its bottom-right corner
		int[] green = new int[16];
		Arrays.fill(green, 0xff00ff00);
		g.drawImage(Picture.createFromPixels(green, 4, 4, true), 90, 50, 8 | 32);
		assertEquals(0xff00ff00, bitmap.getPixel(86, 46));
		assertEquals(0xff00ff00, bitmap.getPixel(89, 49));
		assertEquals(16, inked(bitmap, 80, 40, 20, 20));

		// a string anchored by its top-left corner
		g.setColor(0x0000ff);
		g.drawString("HH", 40, 30, 16 | 4);
		TextStyle font = g.getFont();
		int width = font.measureString("HH");
		int ink = inked(bitmap, 40, 30, width, font.getLineHeight());
		assertTrue("ink " + ink, ink > 20);
		// nothing left of or above the anchor
		assertEquals(0, inked(bitmap, 30, 22, 10, 30) + inked(bitmap, 40, 22, 40, 8));
		for (int j = 30; j < 30 + font.getLineHeight(); j++) {
			for (int i = 40; i < 40 + width; i++) {
				int pixel = bitmap.getPixel(i, j);
				assertTrue(Color.alpha(pixel) == 0 || Color.blue(pixel) > Color.red(pixel) + Color.green(pixel));
			}
		}

		// the right half of a red and green image, drawn at 50,5 by its top-left corner
		int[] halves = new int[16];
		for (int i = 0; i < 16; i++) {
			halves[i] = i % 4 < 2 ? 0xffff0000 : 0xff00ff00;
		}
		g.drawRegion(Picture.createFromPixels(halves, 4, 4, true), 2, 0, 2, 2, 0, 50, 5, 16 | 4);
		assertEquals(0xff00ff00, bitmap.getPixel(50, 5));
		assertEquals(4, inked(bitmap, 48, 3, 6, 6));
		assertEquals(0, bitmap.getPixel(0, 0));
	}
}
