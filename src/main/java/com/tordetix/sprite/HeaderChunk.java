/*
 * Parses a HEAD chunk of seven bytes into header fields.
 */
package com.tordetix.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class HeaderChunk implements Chunk {
	public int version;
	public int left;
	public int top;
	public int width;
	public int height;

	public HeaderChunk() {
	}

	@Override
	public String getName() {
		return "HEAD";
	}

	@Override
	public void parse(byte[] data) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		// Version, width and height are unsigned bytes from 0 to 255, while left and top are
		// signed 16-bit values.
		version = is.readByte() & 0xFF;
		left = is.readShort();
		top = is.readShort();
		width = is.readByte() & 0xFF;
		height = is.readByte() & 0xFF;
	}
}
