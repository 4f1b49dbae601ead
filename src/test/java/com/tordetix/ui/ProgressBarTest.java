package com.tordetix.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache2.EtfBuilder;
import com.tordetix.engine.core.SteppedLoop;

import javax.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressBarTest {
	static final int BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	/** The x of the first white pixel of the bar's row, or 100 when it is filled to the end. */
	static int filled(SteppedLoop loop) {
		Bitmap bitmap = Bitmap.createBitmap(120, 20, Bitmap.Config.ARGB_8888);
		loop.draw(new Graphics(bitmap));
		int x = 0;
		while (x < 100 && bitmap.getPixel(x, 5) == BLUE) {
			x++;
		}
		for (int w = x; w < 100; w++) {
			assertEquals(WHITE, bitmap.getPixel(w, 5));
		}
		return x;
	}

	@Test
	public void aScriptBuiltBarFillsItsShareOfProgress() throws Exception {
		// game_init builds a root (global 0) holding a blue, 100 x 10 style-16 bar (global 1) with
		// no sprites, maximum 10 and value 4; update (function 1) sets the value to 10
		EtfBuilder init = new EtfBuilder();
		EtfBuilder.Fn f = init.fn(0);
		for (int g = 0; g < 2; g++) {
			f.push(70).newArray(EtfBuilder.INTS).storeGlobal(g).set(g, 5, 100, 6, 10);
		}
		f.set(1, 25, 0x0000FF, 31, -1);
		f.loadGlobal(0).str("root").sys(8497, 2, false);
		f.loadGlobal(1).str("bar").push(0).push(0).push(0).push(0).push(10).push(4).push(16).push(0).sys(8465, 10, false);
		f.loadGlobal(0).loadGlobal(1).push(0).sys(8210, 3, false);
		init.fn(1).set(1, 51, 10);

		SteppedLoop loop = SteppedLoop.start(init);
		assertEquals(40, filled(loop));
		loop.frame();
		assertEquals(100, filled(loop));
	}
}
