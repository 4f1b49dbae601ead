package com.tordetix.map.render;

import static com.tordetix.map.render.MapFixture.BLUE;
import static com.tordetix.map.render.MapFixture.BROWN;
import static com.tordetix.map.render.MapFixture.GREEN;
import static com.tordetix.map.render.MapFixture.MAGENTA;
import static com.tordetix.map.render.MapFixture.YELLOW;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.tordetix.android.PortTestRunner;
import com.tordetix.cache.ResourceCache;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.tilemap.Archive;
import com.tordetix.util.LzwCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import shaft.control.Avatar;
import shaft.control.Unit;
import shaft.scene.GameScene;

@RunWith(PortTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapRendererTest {

	@Test
	public void aMapDrawsItsTilesThenItsSpritesAndUnitsInDepthOrder() throws Exception {
		// a blue sprite behind the spot of a unit, a yellow one in front of it (lower down), and an
		// animated one apart
		GameScene scene = MapFixture.enter(256, 192, new int[] { 1, 40, 40 }, new int[] { 2, 52, 52 },
				new int[] { 3, 100, 20 });
		// a unit whose body, part 0 of the map's sprite, the resource cache hands over
		Unit unit = new Unit(3, 7);
		unit.setPosition(46, 46);
		ResourceCache.putBundle("unit.ctn", TileMap.sharedPalettes[0]);
		unit.setProperty("body", "unit.ctn");
		ResourceCache.dispatchQueued();

		Bitmap bitmap = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bitmap);
		GameCanvas.instance2.onUpdate();
		scene.renderer.draw(g, MapRenderer.scrollX, MapRenderer.scrollY);

		// tile set 1 where the map has it, and on its neighbours; set 0 elsewhere
		assertEquals(BROWN, bitmap.getPixel(5, 5));
		assertEquals(BROWN, bitmap.getPixel(20, 20));
		assertEquals(GREEN, bitmap.getPixel(200, 150));
		// blue alone, the unit over blue, yellow over the unit, and the unit alone
		assertEquals(BLUE, bitmap.getPixel(42, 42));
		assertEquals(MAGENTA, bitmap.getPixel(48, 48));
		assertEquals(YELLOW, bitmap.getPixel(55, 55));
		assertEquals(MAGENTA, bitmap.getPixel(56, 47));
		assertEquals(YELLOW, bitmap.getPixel(62, 62));
		// the animated sprite shows its next frame on the next draw
		assertEquals(BLUE, bitmap.getPixel(105, 25));
		GameCanvas.instance2.onUpdate();
		scene.renderer.draw(g, MapRenderer.scrollX, MapRenderer.scrollY);
		assertEquals(YELLOW, bitmap.getPixel(105, 25));
	}

	@Test
	public void aTileIsDrawnFromItsGroupByWeight() throws Exception {
		// tile set 0 as one image under two palettes, a blue frame of weight 0 and a yellow one of
		// weight 1 in the same group: only the yellow one is drawn
		ByteArrayOutputStream set = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(set);
		byte[] raster = LzwCompressor.compress2(new byte[16 * 16]);
		out.writeBytes("PIP");
		out.writeByte(2);
		for (int colour : new int[] { BLUE, YELLOW }) {
			out.writeInt(1);
			out.writeInt(0);
			out.writeInt(colour);
		}
		out.writeByte(1);
		out.writeInt(raster.length + 6);
		out.writeBytes("FRM0");
		out.writeShort(0);
		out.writeShort(16);
		out.writeShort(16);
		out.writeByte(0);
		out.write(raster);
		out.writeInt(0);
		out.writeInt(1);
		GameScene scene = MapFixture.enter(256, 192);
		Archive pkg = new Archive(MapFixture.pkg());
		scene.levelData = MapFixture.archive("0.stg", pkg.getEntry("0.stg"), "npc.anp", pkg.getEntry("npc.anp"),
				"l0.ldf", set.toByteArray(), "l1.ldf", pkg.getEntry("l1.ldf"), "0.m", pkg.getEntry("0.m"), "0.mc",
				pkg.getEntry("0.mc"));
		GameLoop.requestWorker.reloadMap();
		Bitmap bitmap = Bitmap.createBitmap(256, 192, Bitmap.Config.ARGB_8888);
		GameCanvas.instance2.onUpdate();
		scene.renderer.draw(new Graphics(bitmap), MapRenderer.scrollX, MapRenderer.scrollY);
		assertEquals(YELLOW, bitmap.getPixel(200, 150));
	}

	@Test
	public void theViewFollowsTheAvatarAndStopsAtTheMapsEdges() throws Exception {
		GameScene scene = MapFixture.enter(96, 128, new int[] { 1, 40, 40 }, new int[] { 2, 180, 60 });
		Avatar avatar = Avatar.create(1, "me");
		Bitmap bitmap = Bitmap.createBitmap(96, 128, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bitmap);
		// {avatar x, y, scroll x, y, a map point of the sprite in view: blue first, then yellow}: the
		// view centres on the avatar, 50 px high, within the map
		int[][] steps = { { 10, 10, 0, 0, 45, 45 }, { 170, 150, 122, 36, 185, 65 }, { 250, 190, 160, 64, 185, 70 } };
		for (int[] step : steps) {
			avatar.setPosition(step[0], step[1]);
			GameCanvas.instance2.onUpdate();
			assertEquals(step[2], MapRenderer.scrollX);
			assertEquals(step[3], MapRenderer.scrollY);
			// the view shows the map moved by the scroll
			scene.renderer.draw(g, MapRenderer.scrollX, MapRenderer.scrollY);
			assertEquals(step[2] == 0 ? BLUE : YELLOW, bitmap.getPixel(step[4] - step[2], step[5] - step[3]));
		}
		assertEquals(GREEN, bitmap.getPixel(185 - 122, 65 - 36));
	}
}
