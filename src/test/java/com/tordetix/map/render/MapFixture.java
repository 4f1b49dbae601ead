package com.tordetix.map.render;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tordetix.engine.ObjectRegistry;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.util.LzwCompressor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.a.host.ActivityHost;

import org.robolectric.Robolectric;

import shaft._MIDlet;
import shaft.control.Avatar;
import shaft.control.AutoMoveController;
import shaft.scene.GameScene;

/**
 * A map package made by the tests and entered as the game enters one: 16 by 12 tiles of 16 px,
 * tile set 0 green with tile set 1 brown in the top-left corner, the tile at column 4, row 3
 * blocked, and the given sprites on map layer 2.
 */
public class MapFixture {
	// colours that the tile buffer's 16-bit pixels keep as they are
	public static final int GREEN = 0xff008200, BROWN = 0xff844100, MAGENTA = 0xffff00ff, BLUE = 0xff0000ff,
			YELLOW = 0xffffff00;
	/** Package 1, map 0. */
	public static final int MAP_ID = 0x10;

	/** A host on a fresh activity, and the game on a fresh scene, as the loaders find them. */
	public static GameScene host() {
		ActivityHost.activity = Robolectric.buildActivity(Activity.class).get();
		ActivityHost.defaultProperties = new Properties();
		final GameScene scene = new GameScene();
		new _MIDlet() {
			{
				gameView = scene;
			}
		};
		return scene;
	}

	/**
	 * A game on a fresh scene enters the package, with a view of the given size, as syscall 20629
	 * and the package loader do.
	 */
	public static GameScene enter(int viewWidth, int viewHeight, int[]... sprites) throws IOException {
		GameScene scene = host();
		ObjectRegistry.clearAll();
		Avatar.instance = null;
		AutoMoveController.instance.actor = null;
		MapRenderer.viewWidth = MapRenderer.scaledWidth = viewWidth;
		MapRenderer.viewHeight = MapRenderer.scaledHeight = viewHeight;
		MapRenderer.scrollX = MapRenderer.scrollY = 0;
		scene.setNextLevel(MAP_ID, 0, 0, 0);
		scene.levelData = pkg(sprites);
		GameLoop.requestWorker.reloadMap();
		return scene;
	}

	/**
	 * The package. The map's sprite has parts 0 magenta, 1 blue and 2 yellow, 12 px squares, and
	 * part 3 shows blue then yellow a frame each; each sprite is {part, x, y}.
	 */
	public static byte[] pkg(int[]... sprites) throws IOException {
		// the map sprite: a cell per image, a part per cell, and part 3 running cells 1 and 2
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(3);
		for (int i = 0; i < 3; i++) {
			out.writeByte(1);
			out.writeInt(i << 29);
		}
		out.writeByte(4);
		for (int i = 0; i < 3; i++) {
			out.writeByte(1);
			out.writeInt(i << 24 | 1);
		}
		out.writeByte(2);
		out.writeInt(1 << 24 | 1);
		out.writeInt(2 << 24 | 1);
		out.writeByte(3);
		for (int i = 0; i < 3; i++)
			out.writeUTF(i + ".pip");
		byte[] npc = archive("0.pip", png(12, 12, MAGENTA, MAGENTA), "1.pip", png(12, 12, BLUE, BLUE), "2.pip",
				png(12, 12, YELLOW, YELLOW), "0.ctn", LzwCompressor.compress2(bytes.toByteArray()));

		bytes.reset();
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(16);
		out.writeShort(16);
		out.writeShort(MAP_ID >> 4);
		out.writeUTF("test");
		byte[] stage = bytes.toByteArray();

		// the map: 16 x 12 tiles, set 1 at (0, 0), then 7 sprite layers
		bytes.reset();
		out.writeByte(MAP_ID & 0xF);
		out.writeUTF("test");
		out.writeShort(256);
		out.writeShort(192);
		out.writeByte(8);
		out.writeByte(1);
		out.writeInt(1);
		out.writeByte(0);
		byte[] tiles = new byte[16 * 12];
		tiles[0] = 1;
		out.write(tiles);
		for (int layer = 0; layer < 7; layer++) {
			out.writeByte(2);
			out.writeByte(0);
			out.writeShort(layer == 2 ? sprites.length : 0);
			for (int i = 0; layer == 2 && i < sprites.length; i++)
				for (int v : sprites[i])
					out.writeShort(v);
		}
		byte[] map = bytes.toByteArray();

		// collision: half-tile cells, walkable (bit 2) but for the tile at column 4, row 3
		byte[] cells = new byte[32 * 24];
		for (int i = 0; i < cells.length; i++)
			cells[i] = (byte) ((i / 32 / 2 == 3 && i % 32 / 2 == 4) ? 0 : 2);

		return archive("0.stg", stage, "npc.anp", npc, "l0.ldf", tileSet(GREEN), "l1.ldf", tileSet(BROWN),
				"0.m", LzwCompressor.compress2(map), "0.mc", LzwCompressor.compress2(cells));
	}

	/** A one-tile set: the tile image, then its tile id 0 and weight 1. */
	static byte[] tileSet(int color) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(png(16, 16, color, color));
		new DataOutputStream(bytes).writeInt(1);
		return bytes.toByteArray();
	}

	/** A PNG whose left half has one colour and right half another. */
	public static byte[] png(int w, int h, int left, int right) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(left);
		for (int y = 0; y < h; y++)
			for (int x = w / 2; x < w; x++)
				bitmap.setPixel(x, y, right);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	/** An archive of {name, bytes} entries. */
	static byte[] archive(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("");
		out.writeInt(0);
		out.writeShort(entries.length / 2);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] data = (byte[]) entries[i + 1];
			out.writeUTF((String) entries[i]);
			out.writeByte(0);
			out.writeInt(data.length);
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
