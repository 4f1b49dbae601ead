/*
 * Loads a named pack from a byte container into parallel names, ids and IndexedTile arrays.
 * Entries are handled in stream order: a .pip entry creates a FrameSprite, a .ctn entry wraps the
 * latest FrameSprite in a Sprite, and any other entry is a list of tiles bound to the latest
 * Sprite, so entry order in the data matters. Records gather in oversized scratch arrays and are
 * trimmed to the number actually read.
 */
package com.tordetix.sprite;

import com.tordetix.util.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class PackFile {

	public String name;
	public String[] names;
	public int[] ids;
	public IndexedTile[] items;

	public PackFile() {
	}

	/**
	 * Reads an unsigned count byte, then per record a name, an unsigned id byte and tile data,
	 * writing from offset and returning the next free slot.
	 */
	private int readEntries(byte[] container, Sprite sprite, String[] names,
			int[] ids, IndexedTile[] items, int offset) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(container));
		int sz, it;
		sz = (stream.readByte() & 0xFF);
		for (it = 0; it < sz; ++it) {
			names[offset]=ByteStreams.readModifiedUtf(stream);
			ids[offset]=(stream.readByte() & 0xFF);
			items[offset] = new IndexedTile();
			items[offset].load(sprite, stream);
			++offset;
		}
		return offset;
	}

	private byte[] readBytes(DataInputStream stream) throws IOException {
		byte[] buff;
		// Each entry body is one skipped byte, a 32-bit length and that many bytes.
		stream.readByte();//skip
		buff = new byte[stream.readInt()];
		stream.readFully(buff);
		return buff;
	}

	public void load(String groupName, byte[] container) throws IOException {
		String name;
		int it, count, offset;
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(container));
		name=ByteStreams.readModifiedUtf(stream);
		stream.readInt();//skip
		count = stream.readShort();
		// Scratch arrays allow ten records per entry: count 3 gives 30 slots, and more records
		// than that throw ArrayIndexOutOfBoundsException.
		String[] names = new String[count * 10];
		int[] ids = new int[count * 10];
		IndexedTile[] items = new IndexedTile[count * 10];
		FrameSprite lastFr = null;
		Sprite last = null;
		offset = 0;
		for (it = 0; it < count; ++it) {
			name=ByteStreams.readModifiedUtf(stream);
			if (name.endsWith(".pip")) {
				lastFr = new FrameSprite(readBytes(stream));
			} else if (name.endsWith(".ctn")) {
				last = new Sprite(new FrameSprite[] { lastFr }, readBytes(stream));
			} else {
				// A tile list that comes before any .ctn entry binds its tiles to a null sprite.
				offset = readEntries(readBytes(stream), last, names, ids, items, offset);
			}
		}
		// Trimmed copies keep exactly the offset records read.
		this.names = new String[offset];
		this.ids = new int[offset];
		this.items = new IndexedTile[offset];
		System.arraycopy(names, 0, this.names, 0, offset);
		System.arraycopy(ids, 0, this.ids, 0, offset);
		System.arraycopy(items, 0, this.items, 0, offset);

		// The stored name is the caller's group name; every name read from the stream is
		// discarded.
		this.name = groupName;
	}
}
