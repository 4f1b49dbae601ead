/*
 * Builds and parses binary messages whose big-endian layout starts with a 2-byte type and, for
 * some messages, a 4-byte request id. A packet built from a type is in write mode: put methods
 * append through a DataOutputStream until finish turns the buffer into data. A packet built from
 * bytes is in read mode: get methods consume data from a cursor that starts just after the type.
 * Array fields carry a 2-byte count, except putBytes/getByteArray, which use a 4-byte length.
 * Request ids come from one IdCounter shared by all packets.
 */
package com.tordetix.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.tordetix.util.ByteStreams;
import com.tordetix.util.IdCounter;

import javax.io.connection.Connector;
import javax.io.connection.HttpConnection;

public class Packet {

	public short type;
	public byte[] data;
	public int requestId = -1;
	public boolean deferred;
	public boolean ready;
	/**
	 * Non-null only in write mode before finish; finish nulls both, so put calls after it fail.
	 */
	private ByteArrayOutputStream buffer = null;
	private DataOutputStream output = null;
	/**
	 * Read cursor into data; every get method advances it by the bytes it consumes.
	 */
	private int readPos;
	private static final IdCounter idGenerator = new IdCounter();

	public Packet(int type) {
		this(type, false);
	}

	public Packet(int type, boolean withId) {
		this.type = (short) type;
		try {
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			output.writeShort(type);
			// The id follows the type, so a reader must take it with getInt before any other
			// field.
			if (withId) {
				requestId = idGenerator.next();
				output.writeInt(requestId);
			}
		} catch (IOException ignored) {}
	}

	public Packet(byte[] data) {
		this.data = data;
		// Read unsigned, then narrowed to short, so a type of 0xFFFF is stored as -1.
		type = (short) readUnsigned(this.data, 0, 2);
		readPos = 2;
	}

	/**
	 * Folds size bytes, most significant first; for example bytes 0x01,0x02 with size 2 give
	 * 0x0102 = 258.
	 */
	public static long readUnsigned(byte[] data, int offset, int size) {
		long value = 0L;
		for (int i = 0; i < size; ++i) {
			value = value << 8 | (data[offset + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Opens an HTTP connection for {@code url}. When {@code viaProxy} is set and the
	 * URL has a path, the URL rewritten to the gateway address is built, but the
	 * connection is opened on the original URL prefixed with "p".
	 */
	public static HttpConnection openConnection(String url, boolean viaProxy) throws IOException {
		String connUrl = url;
		String proxyHeader = null;
		String gateway = viaProxy ? "10.0.0.172:80" : null;
		if (gateway != null) {
			int slash = connUrl.indexOf('/', 7);
			if (slash >= 0) {
				proxyHeader = connUrl.substring(7, slash);
				connUrl = connUrl.substring(0, 7) + gateway + connUrl.substring(slash);
			}
		}
		if (proxyHeader != null) {
			return (HttpConnection) Connector.open("p" + url);
		}
		return (HttpConnection) Connector.open(connUrl);
	}

	/**
	 * Inverse of readUnsigned: it fills from the last byte back, so 258 with size 2 writes
	 * 0x01,0x02; bits above size bytes are dropped.
	 */
	public static void writeUnsigned(int value, byte[] data, int offset, int size) {
		for (int i = size - 1; i >= 0; --i) {
			data[offset + i] = (byte) (value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * Rewinds to just after the type, not after any request id.
	 */
	public void skipHeader() {
		readPos = 2;
	}

	public void putByte(byte value) throws IOException {
		output.writeByte(value);
	}

	public void putString(String s) throws IOException {
		// A null string is written as an empty string, so it reads back as "" rather than null.
		output.writeUTF((s == null) ? "" : s);
	}

	public void putShort(short value) throws IOException {
		output.writeShort(value);
	}

	public void putInt(int value) throws IOException {
		output.writeInt(value);
	}

	public void putBoolean(boolean value) throws IOException {
		output.writeBoolean(value);
	}

	public void putBytes(byte[] array) throws IOException {
		output.writeInt(array.length);
		for (int i = 0; i < array.length; ++i) {
			output.writeByte(array[i]);
		}
	}

	public void putInts(int[] array) throws IOException {
		output.writeShort(array.length);
		for (int i = 0; i < array.length; ++i) {
			output.writeInt(array[i]);
		}
	}

	public void putStrings(String[] array) throws IOException {
		output.writeShort(array.length);
		for (int i = 0; i < array.length; ++i) {
			output.writeUTF(array[i]);
		}
	}

	public void putShorts(short[] array) throws IOException {
		output.writeShort(array.length);
		for (int i = 0; i < array.length; ++i) {
			output.writeShort(array[i]);
		}
	}

	public void putBooleans(boolean[] array) throws IOException {
		output.writeShort(array.length);
		for (int i = 0; i < array.length; ++i) {
			output.writeBoolean(array[i]);
		}
	}

	/**
	 * lenSize sets the width of the length prefix; with 1, for example, at most 255 bytes can
	 * follow.
	 */
	public byte[] getBytes(int lenSize) {
		int length = (int) readUnsigned(data, readPos, lenSize);
		readPos += lenSize;
		byte[] result = new byte[length];
		for (int i = 0; i < length; ++i) {
			result[i] = getByte();
		}
		return result;
	}

	/**
	 * Must run before data is sent; later calls do nothing because buffer is null. It also writes
	 * the current type into the first two bytes of data.
	 */
	public void finish() {
		if (buffer != null) {
			try {
				output.flush();
				data = buffer.toByteArray();
			} catch (Exception ignored) {
			} finally {
				try { output.close(); } catch (Exception ignored) {}
			}
			buffer = null;
			output = null;
			writeUnsigned(type, data, 0, 2);
		}
	}

	public byte getByte() {
		return data[readPos++];
	}

	public int getUnsignedByte() {
		return data[readPos++] & 0xFF;
	}

	public boolean getBoolean() {
		return data[readPos++] == 1;
	}

	/**
	 * The cursor moves first, so the value is read from the two bytes just passed.
	 */
	public short getShort() {
		readPos += 2;
		return (short) readUnsigned(data, readPos - 2, 2);
	}

	public int getUnsignedShort() {
		// Masking undoes sign extension, so a stored 0xFFFF gives 65535 instead of -1.
		return getShort() & 0xFFFF;
	}

	public int getInt() {
		readPos += 4;
		return (int) readUnsigned(data, readPos - 4, 4);
	}

	public String getString() {
		DataInputStream din = null;
		String result;
		try {
			try {
				// High bit of the length set: UTF-16 characters with a 15-bit byte length;
				// otherwise a modified UTF-8 string
				if ((data[readPos] & 0x80) != 0) {
					// The low 15 bits count bytes, not characters; for example a prefix of 0x8006
					// gives 6 bytes, so 3 chars.
					int len = (int) (readUnsigned(data, readPos, 2) & 0x7FFFL);
					readPos += 2;
					char[] chars = new char[len / 2];
					for (int i = 0; i < chars.length; ++i) {
						chars[i] = (char) ((data[readPos] & 0xFF) << 8 | (data[readPos + 1] & 0xFF));
						readPos += 2;
					}
					result = new String(chars);
				} else {
					din = new DataInputStream(new ByteArrayInputStream(data, readPos, data.length - readPos));
					// The cursor skips the 2-byte length and the whole body here, while the
					// separate stream starting at the old position does the decoding.
					readPos += (int) (readUnsigned(data, readPos, 2) + 2L);
					result = ByteStreams.readModifiedUtf(din);
				}
			} catch (Exception e) {
				// On a decode error the result is "", and the cursor may already be partly
				// advanced.
				e.printStackTrace();
				result = "";
			}
			return result;
		} finally {
			try { din.close(); } catch (Exception ignored) {}
		}
	}

	public boolean[] getBooleans() {
		int count = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		boolean[] result = new boolean[count];
		for (int i = 0; i < count; ++i) {
			// Each entry is one byte, and only the value 1 counts as true.
			result[i] = getBoolean();
		}
		return result;
	}

	public byte[] getByteArray() {
		int length = (int) readUnsigned(data, readPos, 4);
		readPos += 4;
		byte[] result = new byte[length];
		for (int i = 0; i < length; ++i) {
			result[i] = getByte();
		}
		return result;
	}

	public short[] getShorts() {
		int n = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		short[] result = new short[n];
		for (int i = 0; i < n; ++i) {
			result[i] = getShort();
		}
		return result;
	}

	public int[] getInts() {
		int n = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		int[] result = new int[n];
		for (int i = 0; i < n; ++i) {
			result[i] = getInt();
		}
		return result;
	}

	public String[] getStrings() {
		int n = (int) readUnsigned(data, readPos, 2);
		readPos += 2;
		String[] result = new String[n];
		for (int i = 0; i < n; ++i) {
			result[i] = getString();
		}
		return result;
	}

}
