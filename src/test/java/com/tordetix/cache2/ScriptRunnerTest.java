/*
 * Drives small scripts, built with EtfBuilder and started through SteppedLoop, against
 * Robolectric's shadows of the Android services they reach. The sound test calls script functions
 * one at a time and checks each result against the shadow MediaPlayer's state. The HTTP test holds
 * the server's replies until the script has suspended, then steps frames until the reply resumes
 * it. The device test runs one exported function and compares the variables it sets with the
 * shadow display and telephony values.
 */
package com.tordetix.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.android.GameActivity;
import com.tordetix.android.PortTestRunner;
import com.tordetix.android.audio.SoundPlayer;
import com.tordetix.engine.core.SteppedLoop;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(PortTestRunner.class)
public class ScriptRunnerTest {

	@Test
	public void soundCommandsPlayPauseAndStopASoundFromResourceBytes() throws Exception {
		// Every data source gets a 5000 ms duration and no preparation delay, so the shadow player
		// can be prepared and started without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		EtfBuilder init = new EtfBuilder();
		// function 7 + n runs sound command n on the sound in global 0 and returns whether it plays;
		// 13829 (play) first makes the sound from beep.ogg and keeps it (pinned)
		int[] commands = { 13829, 13831, 13832, 13844, 13833 };
		for (int i = 0; i < commands.length; i++) {
			EtfBuilder.Fn f = init.fn(7 + i);
			// Only the play function creates the sound and keeps it in global 0, so function 7
			// must run before 8 to 14.
			if (commands[i] == 13829)
				f.str("beep.ogg").sys(13828, 1, true).sys(26, 1, true).storeGlobal(0)
						.loadGlobal(0).push(0).push(100).push(0).push(0).push(0).sys(13829, 6, false);
			else if (commands[i] == 13844)
				f.loadGlobal(0).push(1500).sys(13844, 2, false);
			else
				f.loadGlobal(0).sys(commands[i], 1, false);
			// Each generated function ends by returning command 13842's result for the sound, so
			// its runCall value is that result.
			f.loadGlobal(0).sys(13842, 1, true).op(EtfBuilder.RETV);
		}
		init.fn(12).loadGlobal(0).sys(13845, 1, true).op(EtfBuilder.RETV);
		init.fn(13).loadGlobal(0).push(0).push(100).push(0).push(0).push(0).sys(13829, 6, false)
				.push(0).op(EtfBuilder.RETV);
		init.fn(14).loadGlobal(0).sys(13840, 1, false).push(0).op(EtfBuilder.RETV);
		SteppedLoop.start(init, "beep.ogg", new byte[] { 'O', 'g', 'g', 'S' });
		ScriptVm vm = CacheManager.findByKey("game_init").handle;

		vm.runCall(7, null);
		// Idling the main looper runs the work posted there, so the player's state is checked
		// after it has changed.
		ShadowLooper.idleMainLooper();
		// Global 0 holds a handle, so it is resolved before the object can be used as a
		// SoundPlayer.
		SoundPlayer sound = (SoundPlayer) vm.resolveValue(vm.globals[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound.mp).getState());
		assertArrayEquals(new byte[] { 'O', 'g', 'g', 'S' }, java.nio.file.Files.readAllBytes(
				new java.io.File(GameActivity.filesDir, "beep.ogg").toPath()));
		// 13831 returns 0, 13832 returns 1, and 13831 returns 0 again, so the result follows each
		// command in turn.
		assertEquals(0, vm.runCall(8, null));
		assertEquals(1, vm.runCall(9, null));
		assertEquals(0, vm.runCall(8, null));
		vm.runCall(10, null);
		ShadowLooper.idleMainLooper();
		// Function 12 reads back through 13845 the 1500 that function 10 passed to 13844.
		assertEquals(1500, vm.runCall(12, null));
		assertEquals(0, vm.runCall(11, null));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(sound.mp).getState());
		// played again and disposed (13840), it leaves the players that pause and resume
		vm.runCall(13, null);
		ShadowLooper.idleMainLooper();
		vm.runCall(14, null);
		// Function 13 starts the sound again before 14 runs, so the removal is checked on a sound
		// that is playing.
		assertFalse(SoundPlayer.players.contains(sound));
	}

	@Test
	public void anHttpReplyResumesTheScript() throws Exception {
		// The server's handler thread adds to this list, and Vector's methods are synchronized.
		final Vector<String> paths = new Vector<String>();
		// Each reply waits on this latch until the test counts it down, so the script has
		// suspended before any reply comes back.
		final CountDownLatch suspended = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			try {
				// The five-second cap lets the handler answer even if the latch is never counted
				// down.
				suspended.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] reply = ("reply to " + exchange.getRequestURI().getPath()).getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			EtfBuilder init = new EtfBuilder();
			// init: a quiet request (80) and one that resumes (71), then the script waits (13081);
			// resumed with 1, it keeps the reply of 71 in varReply
			init.fn(0).str(url + "/quiet").push(0).push(0).push(0).sys(80, 4, false)
					.str(url + "/ask").push(0).push(0).push(0).sys(71, 4, true).storeGlobal(0)
					.sys(13081, 0, true).str("varResumed").op(29).op(1).sys(54, 2, false)
					.str("varReply").loadGlobal(0).sys(73, 1, true).sys(64, 2, false);
			SteppedLoop loop = SteppedLoop.start(init);
			// No reply has been sent yet, so the script is still waiting and has not set varReply.
			assertNull(ScriptRunner.getVariable("varReply"));
			suspended.countDown();
			// Up to 100 frames 20 ms apart, about two seconds, stopping as soon as varReply
			// appears.
			for (int i = 0; i < 100 && ScriptRunner.getVariable("varReply") == null; i++) {
				Thread.sleep(20);
				loop.frame();
			}
			assertEquals("reply to /ask", new String((byte[]) ScriptRunner.getVariable("varReply")));
			assertEquals(1, ScriptRunner.getIntVariable("varResumed"));
			// The quiet request still reaches the server, even though its reply is never stored.
			assertTrue(paths.contains("/quiet"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void deviceFactCommandsGiveTheDevicesValues() throws Exception {
		EtfBuilder init = new EtfBuilder();
		init.fn(7).str("varWidth").sys(256, 0, true).sys(54, 2, false)
				.str("varHeight").sys(257, 0, true).sys(54, 2, false)
				.str("varChannel").str("ChannelCode").sys(51, 1, true).sys(64, 2, false)
				.str("varPlatform").str("varModel").sys(57, 1, true).sys(64, 2, false)
				.str("varPhone").sys(22177, 0, true).sys(64, 2, false)
				.str("varDpi").sys(2822, 0, true).sys(54, 2, false);
		init.export("Facts", 7);
		SteppedLoop.start(init);
		TelephonyManager phone = (TelephonyManager) GameActivity.instance.getSystemService(Context.TELEPHONY_SERVICE);
		// The number is set before Facts runs, because 22177 reads it when it is called.
		shadowOf(phone).setLine1Number("5550100");
		CacheManager.findByKey("game_init").invoke("Facts", null);

		DisplayMetrics metrics = GameActivity.instance.getResources().getDisplayMetrics();
		assertEquals(metrics.widthPixels, ScriptRunner.getIntVariable("varWidth"));
		assertEquals(metrics.heightPixels, ScriptRunner.getIntVariable("varHeight"));
		assertEquals("CGWPIP99", ScriptRunner.getVariable("varChannel"));
		assertEquals("Android2", ScriptRunner.getVariable("varPlatform"));
		assertEquals("5550100", ScriptRunner.getVariable("varPhone"));
		// The xhdpi qualifier gives a density of 320.
		assertEquals(320, ScriptRunner.getIntVariable("varDpi"));
	}
}
