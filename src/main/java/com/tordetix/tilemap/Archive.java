/*
 * Parses a binary archive of named entries into a table, keeping each entry as an Integer (type 1)
 * or a byte array and counting the names that end in ".ldf". Callers fetch entries by name through
 * getEntry and must cast the result.
 */
package com.tordetix.tilemap;

import com.tordetix.util.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class Archive {
    protected Hashtable entries;
    public int ldfCount;
    public Archive(byte[] data) throws IOException {
	DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
	// header fields that are not used
	ByteStreams.readModifiedUtf(inputStream);
	inputStream.readInt();
	// readShort is signed, so a count above 32767 reads as negative and the loop runs zero times.
	int entryCount = inputStream.readShort();
	entries = new Hashtable();
	String entryName;
	for (int v = 0; v < entryCount; ++v) {
	    entryName = ByteStreams.readModifiedUtf(inputStream);
	    if (entryName.endsWith(".ldf")) {
		++ldfCount;
	    }
	    byte entryType = inputStream.readByte();
	    Object entryData;
	    if (entryType == 1) {
		entryData = new Integer(inputStream.readInt());
		entries.put(entryName, entryData);
	    }
	    else {
		byte[] bytes = new byte[inputStream.readInt()];
		inputStream.readFully(bytes);
		entries.put(entryName, bytes);
	    }
	}
    }
    public Object getEntry(Object name) {
	return entries.get(name);
    }
}
