/*
 * Parses an EDGE chunk into an array of Edge records, replacing any earlier array. Each record
 * holds two indices, an offset, a count and that many x and y points, read as shorts in format 2
 * and bytes otherwise.
 */
package com.tordetix.sprite;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class EdgeChunk implements Chunk {

	public Edge[] edges;

	public EdgeChunk() {
	}

	@Override
	public String getName() {
		return "EDGE";
	}

	@Override
	public void parse(byte[] data) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		// The leading count is unsigned, so a chunk holds at most 255 edges.
		int numEdg = is.readByte() & 0xFF;
		int it, kt;
		Edge edg;
		// format 2 stores offsets, counts and points as shorts, otherwise as bytes
		byte format = is.readByte();
		edges = new Edge[numEdg];
		for (it = 0; it < numEdg; ++it) {
			edg = new Edge();
			// Indices are signed bytes, so values above 127 read as negative.
			edg.startIndex = is.readByte();
			edg.endIndex = is.readByte();
			if (format == 2) {
				// Offset stays signed while count is unsigned: up to 65535 in format 2, up to 255
				// otherwise.
				edg.offset = is.readShort();
				edg.count = is.readShort() & 0xFFFF;
			} else {
				edg.offset = is.readByte();
				edg.count = is.readByte() & 0xFF;
			}
			edg.xs = new int[edg.count];
			edg.ys = new int[edg.count];
			// Points are interleaved x then y and keep their sign; a zero count gives empty
			// arrays.
			for (kt = 0; kt < edg.count; ++kt) {
				if (format == 2) {
					edg.xs[kt] = is.readShort();
					edg.ys[kt] = is.readShort();
				} else {
					edg.xs[kt] = is.readByte();
					edg.ys[kt] = is.readByte();

				}

			}
			edges[it] = edg;
		}
	}
}
