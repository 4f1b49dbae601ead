/*
 * Maps box ids to palette entries of a Sprite through a byte table, then fills bounds or paints
 * that entry. load must run first, since both other methods index the table and use the sprite. An
 * entry of -1 means the box has nothing and is skipped.
 */
package com.tordetix.sprite;

import com.tordetix.engine.core.GameLoop;

import java.io.DataInputStream;
import java.io.IOException;

import javax.ui.Graphics;

public class IndexedTile {
	private byte[] indices;
	public Sprite source;

	public IndexedTile() {
	}

	public void applyIndex(int boundId, int[] drawData) {
		int source;
		byte bound = indices[boundId];
		if (bound != -1) {
			// Masking turns any other byte into an index from 0 to 254.
			source = bound & 0xff;
			this.source.fillBounds(drawData, source);
		}
	}

	public void load(Sprite source, DataInputStream is) throws IOException {
		this.source = source;
		// The table length is an unsigned 16-bit prefix, followed by that many bytes.
		indices = new byte[is.readShort() & 0xffff];
		is.readFully(indices);
	}

	public void paint(Graphics g, int boxId, int dx, int dy, boolean horizFlip) {
		int src;
		int mod;
		byte bound = indices[boxId];
		if (bound != -1) {
			src = bound & 0xff;
			// The part cycles with the shared frame counter: getWidth of 4 at frame 10 picks part
			// 2.
			mod = GameLoop.frameCounter % source.getWidth(src);
			// The flip flag is set on the shared Sprite before drawing, so it affects later draws
			// too.
			source.setFlipped(horizFlip);

			source.drawPart(g, src, mod, dx, dy);
		}

	}
}
