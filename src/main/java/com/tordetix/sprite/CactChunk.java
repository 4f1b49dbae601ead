/*
 * Parses a CACT chunk into a table mapping four-character names to one unsigned byte value each.
 */
package com.tordetix.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class CactChunk implements Chunk {
	public Hashtable entries = new Hashtable();

	@Override
	public String getName() {
		return "CACT";
	}

	@Override
	public void parse(byte[] data) throws IOException {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(
				data));
		char[] tmp;
		int size, count, it;
		// Clearing first makes each parse replace earlier entries instead of merging.
		entries.clear();
		// Layout is an unsigned count byte, then per entry four bytes read as characters and one
		// unsigned byte; a repeated name keeps its last value.
		count = (stream.readByte() & 0xFF);

		for (it = 0; it < count; ++it) {
			tmp = new char[4];
			for (size = 0; size < tmp.length; ++size) {
				tmp[size] = (char) (stream.readByte() & 0xFF);
			}
			size = stream.readByte() & 0xFF;
			entries.put(new String(tmp), new Integer(size));
		}

	}

}
