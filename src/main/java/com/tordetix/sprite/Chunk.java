/*
 * Contract for a named data block that fills itself from raw bytes.
 */
package com.tordetix.sprite;

import java.io.IOException;

public interface Chunk {

	String getName();

	void parse(byte[] data) throws IOException;

}
