package com.tordetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache2.CacheManager;
import com.tordetix.cache2.EtfBuilder;
import com.tordetix.cache2.SceneManager;
import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.SteppedLoop;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PortTestRunner.class)
public class RootNodeTest {
	static class Loop extends SteppedLoop {
		Loop(GameCanvas midlet) {
			super(midlet);
		}

		void touch(int action, int x, int y) {
			onTouch(null, MotionEvent.obtain(0, 0, action, x, y, 0));
		}

		void key(int code) {
			onKey(getView(), code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			frame();
		}
	}

	@Test
	public void aTouchFindsTheNodeUnderItAndKeysMoveTheFocus() throws Exception {
		// game_init builds a root at 10,10 (global 0) holding a column (global 1, 4 apart) of three
		// 40 x 20 items tagged 1 to 3 in slot 60 (globals 2 to 4), linked up and down by slots 34
		// and 35, and focuses the first; an item's pointer callback (function 7) appends its tag
		// to global 10 and varTouched and keeps the event in varEvent
		EtfBuilder init = new EtfBuilder();
		EtfBuilder.Fn f = init.fn(0);
		for (int g = 0; g <= 4; g++) {
			f.push(70).newArray(EtfBuilder.INTS).storeGlobal(g);
		}
		f.set(0, 3, 10, 4, 10, 5, 180, 6, 180);
		f.set(1, 5, 100, 6, 100);
		for (int g = 2; g <= 4; g++) {
			f.set(g, 5, 40, 6, 20, 39, 7, 60, g - 1);
			f.loadGlobal(g).str("item").sys(8204, 2, false);
		}
		for (int g = 2; g < 4; g++) {
			f.loadGlobal(g + 1).loadGlobal(g).push(35).op(EtfBuilder.SET);
			f.loadGlobal(g).loadGlobal(g + 1).push(34).op(EtfBuilder.SET);
		}
		f.loadGlobal(0).str("root").sys(8497, 2, false);
		f.loadGlobal(1).str("column").sys(8209, 2, false);
		f.loadGlobal(1).push(32).push(0).push(4).sys(8212, 4, false);
		f.loadGlobal(0).loadGlobal(1).push(0).sys(8210, 3, false);
		for (int g = 2; g <= 4; g++) {
			f.loadGlobal(1).loadGlobal(g).push(0).sys(8210, 3, false);
		}
		f.loadGlobal(2).sys(8195, 1, false);
		init.fn(7).loadGlobal(10).push(10).op(EtfBuilder.MUL).load(0).push(60).op(EtfBuilder.GET).op(EtfBuilder.ADD)
				.storeGlobal(10).str("varTouched").loadGlobal(10).sys(54, 2, false).str("varEvent").load(1).sys(54, 2, false)
				.push(1).op(EtfBuilder.RETV);

		Loop loop = SteppedLoop.create(Loop::new);
		loop.ready(init);
		loop.frame();
		SceneManager scene = CacheManager.findByKey("game_init");
		RootNode root = (RootNode) scene.nodes.elementAt(0);
		Container column = (Container) root.getChild(0);

		// press and release on the second item (10..50 x 34..54 on screen)
		loop.touch(MotionEvent.ACTION_DOWN, 30, 40);
		loop.touch(MotionEvent.ACTION_UP, 31, 41);
		loop.frame();
		assertEquals(22, ScriptRunner.getIntVariable("varTouched"));
		assertEquals(160, ScriptRunner.getIntVariable("varEvent"));
		// pressed on the third, released off it: only the press counts
		loop.touch(MotionEvent.ACTION_DOWN, 12, 67);
		loop.touch(MotionEvent.ACTION_UP, 80, 67);
		loop.frame();
		assertEquals(223, ScriptRunner.getIntVariable("varTouched"));
		assertEquals(144, ScriptRunner.getIntVariable("varEvent"));
		// the column, the root and what lies outside the root find no item
		assertSame(column, root.findNodeAt(80, 40));
		assertSame(root, root.findNodeAt(150, 150));
		assertEquals(null, root.findNodeAt(5, 40));

		// down, down and up move the focus along the links
		assertSame(column.getChild(0), root.getHoverNode());
		loop.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertSame(column.getChild(1), root.getHoverNode());
		loop.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertSame(column.getChild(2), root.getHoverNode());
		// the last has no link down
		loop.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertSame(column.getChild(2), root.getHoverNode());
		loop.key(KeyEvent.KEYCODE_DPAD_UP);
		assertSame(column.getChild(1), root.getHoverNode());
	}
}
