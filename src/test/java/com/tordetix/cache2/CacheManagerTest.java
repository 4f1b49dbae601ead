/*
 * Builds small scripts with EtfBuilder, starts them as game_init through SteppedLoop, steps frames
 * and then checks what the scripts left behind: script variables, globals, the node tree, the
 * current event and drawn pixels. The tests cover init, update and paint, a call across modules
 * and a notify, key, touch and packet input, rejected and missing modules, and a listener that
 * cancels its own event.
 */
package com.tordetix.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.EventScheduler;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.SteppedLoop;
import com.tordetix.network.Packet;
import com.tordetix.network.PacketDispatcher;
import com.tordetix.ui.AnimatedText;
import com.tordetix.ui.RootNode;
import com.tordetix.util.LzwCompressor;

import javax.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Graphics draw real pixels into the Bitmap, which
 * updateAndPaintRunOnFrames reads back.
 */
@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CacheManagerTest {

	/** init: a root node (global 0) holding a red text node (global 1), both 100 x 20 at 0, 0. */
	static void text(EtfBuilder.Fn f, String text) {
		for (int g = 0; g < 2; g++) {
			f.push(70).newArray(EtfBuilder.INTS).storeGlobal(g).set(g, 5, 100, 6, 20, 31, -1, 57, 0xFF0000);
		}
		f.loadGlobal(0).str("root").sys(8497, 2, false);
		f.loadGlobal(1).str("label").str(text).sys(8241, 3, false);
		// The label is attached under root last, once both nodes exist; the first test reads it
		// back as root's child 0.
		f.loadGlobal(0).loadGlobal(1).push(0).sys(8210, 3, false);
	}

	@Test
	public void gameInitRunsItsInitFunction() throws Exception {
		EtfBuilder init = new EtfBuilder();
		EtfBuilder.Fn f = init.fn(0);
		f.str("varA").push(42).sys(54, 2, false);
		text(f, "Hello");
		f.push(9).push(7).push(0).sys(13094, 3, false);
		// start runs function 0 before it returns, so the assertions below step no frame.
		SteppedLoop.start(init);
		assertEquals(42, ScriptRunner.getIntVariable("varA"));
		SceneManager scene = CacheManager.findByKey("game_init");
		RootNode root = (RootNode) scene.nodes.elementAt(0);
		assertEquals("Hello", ((AnimatedText) root.getChild(0)).getText());
		assertEquals(9, EventScheduler.getCurrentId());
		assertEquals(7, EventScheduler.getCurrentValue());
	}

	@Test
	public void updateAndPaintRunOnFrames() throws Exception {
		EtfBuilder init = new EtfBuilder();
		text(init.fn(0), "Hello");
		// update: global 2 counts frames into varFrames
		init.fn(1).loadGlobal(2).push(1).op(EtfBuilder.ADD).storeGlobal(2).str("varFrames").loadGlobal(2).sys(54, 2, false);
		// paint: a blue square at 50, 50
		init.fn(4).locals(1).sys(258, 0, true).store(0).load(0).push(0x0000FF).sys(259, 2, false)
				.load(0).push(50).push(50).push(10).push(10).sys(289, 5, false);
		SteppedLoop loop = SteppedLoop.start(init);
		loop.frame();
		loop.frame();
		// Update runs once per frame and global 2 starts at 0, so two frames give 2.
		assertEquals(2, ScriptRunner.getIntVariable("varFrames"));
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The point (55, 55) lies in the blue square drawn at 50, 50. The red text is searched for
		// anywhere in its 100 x 20 bounds, because its glyphs have no fixed pixel.
		loop.draw(new Graphics(bitmap));
		assertEquals(0xFF0000FF, bitmap.getPixel(55, 55));
		boolean red = false;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 20; y++)
				red |= bitmap.getPixel(x, y) == 0xFFFF0000;
		assertTrue(red);
	}

	@Test
	public void aModuleLoadsAndItsExportIsCalledByName() throws Exception {
		// lib0's function 0 (argument a) sets varLib to a + 1 and returns a * 2
		EtfBuilder lib = new EtfBuilder(1);
		lib.fn(0).str("varLib").load(0).push(1).op(EtfBuilder.ADD).sys(54, 2, false).load(0).push(2).op(EtfBuilder.MUL).op(EtfBuilder.RETV);
		lib.export("GameNotify", 0);
		// game_init's init calls it across modules with 5 and keeps the result in varMain
		EtfBuilder init = new EtfBuilder().module("lib0");
		init.fn(0).str("varMain").push(5).call(1 << 12, 1).sys(54, 2, false);
		SteppedLoop.start(init, "lib0.etf", lib);
		assertEquals(2, CacheManager.findByKey("lib0").getMode());
		// Worked through: the call passes 5, so varLib is 5 + 1 = 6, and the returned 5 * 2 = 10
		// is stored in varMain.
		assertEquals(6, ScriptRunner.getIntVariable("varLib"));
		assertEquals(10, ScriptRunner.getIntVariable("varMain"));
		// The notify to game_init reaches lib0's exported GameNotify with 20, so varLib becomes
		// 21; invoking the export by name on game_init returns 20 * 2 = 40.
		SceneManager.postNotify("game_init", 20, "data");
		assertEquals(21, ScriptRunner.getIntVariable("varLib"));
		assertEquals(40, CacheManager.findByKey("game_init").invoke("GameNotify", new Object[] { 20, null }));
	}

	@Test
	public void keysTouchesAndPacketsReachTheScript() throws Exception {
		EtfBuilder init = new EtfBuilder();
		for (int id = 6; id <= 8; id++)
			init.fn(0).push(id).sys(13104, 1, false);
		// input counts the frames key slot 0 (up) reads pressed into global 1
		init.fn(3).loadGlobal(1).push(0).push(1).sys(1, 2, true).op(EtfBuilder.ADD).storeGlobal(1);
		// packet keeps the packet's int in global 2
		init.fn(2).sys(2084, 0, true).sys(2051, 1, true).storeGlobal(2);
		// event: global[event id] = event value
		init.fn(6).sys(13095, 0, true).sys(13097, 0, true).op(50);
		SteppedLoop loop = SteppedLoop.start(init);
		SceneManager scene = CacheManager.findByKey("game_init");

		loop.onKey(loop.getView(), KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		loop.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		loop.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11, 21, 0));
		loop.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
		// The packet is finished and then rebuilt from its bytes, so the dispatcher queues it as a
		// received packet.
		Packet packet = new Packet(500);
		packet.putInt(1234);
		packet.finish();
		PacketDispatcher.enqueue(new Packet(packet.data));
		loop.frame();
		loop.frame();
		assertEquals(1, scene.handle.globals[1]);
		assertEquals(1234, scene.handle.globals[2]);
		// Touches land as x << 16 | y. Down at 10, 20 gives 10 << 16 | 20 = 655380 in global 6;
		// the assertions place up in global 7 and move in global 8.
		assertEquals(10 << 16 | 20, scene.handle.globals[6]);
		assertEquals(12 << 16 | 22, scene.handle.globals[7]);
		assertEquals(11 << 16 | 21, scene.handle.globals[8]);
	}

	@Test
	public void aBadScriptOrAMissingModuleIsSkippedAndTheGameGoesOn() throws Exception {
		EtfBuilder init = new EtfBuilder();
		init.fn(0).str("varInit").push(1).sys(54, 2, false);
		byte[] bad = init.raw();
		// The altered copy is compressed and served as bad.etf, and the test expects it to be
		// rejected.
		bad[3] = 9;
		EtfBuilder orphan = new EtfBuilder().module("nowhere");
		orphan.fn(0).str("varOrphan").push(1).sys(54, 2, false);
		// game_init opens both, then itself goes on to set varInit
		EtfBuilder main = new EtfBuilder();
		main.fn(0).str("bad").push(0).sys(13057, 2, false).str("orphan").push(0).sys(13057, 2, false)
				.str("varInit").push(1).sys(54, 2, false);
		main.fn(1).str("varFrames").push(1).sys(54, 2, false);
		SteppedLoop loop = SteppedLoop.start(main, "bad.etf", LzwCompressor.compress2(bad), "orphan.etf", orphan);
		loop.frame();
		// Neither module is registered and orphan's function never ran. Even so, game_init went on
		// past both opens, and its update ran on the frame.
		assertNull(CacheManager.findByKey("bad"));
		assertNull(CacheManager.findByKey("orphan"));
		assertEquals(0, ScriptRunner.getIntVariable("varOrphan"));
		assertEquals(1, ScriptRunner.getIntVariable("varInit"));
		assertEquals(1, ScriptRunner.getIntVariable("varFrames"));

		// a script found nowhere raises event 3 (download it), also after a game refresh
		CacheManager.store("absent", null);
		// Storing a name with no data raises event 3. The second try after onReady checks that the
		// refresh keeps this working.
		assertEquals(3, EventScheduler.getCurrentId());
		GameCanvas.instance2.onReady();
		CacheManager.store("absent", null);
		assertEquals(3, EventScheduler.getCurrentId());

		// a module opened in the background and downloaded stays in the background
		CacheManager.open("bg", (byte) 0);
		EtfBuilder bg = new EtfBuilder();
		bg.fn(0).str("varBg").push(1).sys(54, 2, false);
		// The downloaded script arrives through queueData, the same route ResourceLoader2 takes
		// for .etf files. After a frame, the module keeps the mode 0 it was opened with.
		CacheManager.queueData("bg", bg.build());
		loop.frame();
		assertEquals(0, CacheManager.findByKey("bg").getMode());
	}

	@Test
	public void aListenerCancellingItsOwnEventLosesNoOther() throws Exception {
		EtfBuilder init = new EtfBuilder();
		init.fn(0).push(9).sys(13104, 1, false).push(10).sys(13104, 1, false)
				.push(9).push(0).push(0).sys(13094, 3, false).push(10).push(0).push(0).sys(13094, 3, false);
		// event: varEvent = event id, then event 9 is cancelled
		init.fn(6).str("varEvent").sys(13097, 0, true).sys(54, 2, false).push(9).sys(13108, 1, false);
		SteppedLoop loop = SteppedLoop.start(init);
		loop.frame();
		// The handler cancels event 9 each time it runs. varEvent ending as 10 shows that event 10
		// was still delivered.
		assertEquals(10, ScriptRunner.getIntVariable("varEvent"));
	}
}
