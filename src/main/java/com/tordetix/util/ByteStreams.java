/*
 * Static helpers for reading binary data: a big-endian int from an array, a char string with a
 * one- or two-byte length, a whole stream drained into a byte array, and modified UTF-8 text in
 * the layout DataOutputStream.writeUTF writes.
 */
package com.tordetix.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;

public class ByteStreams {
    /**
     * Reads the most significant byte first; the & 255 stops sign extension. Bytes 0, 0, 1, 2 give
     * 258. It needs four bytes from offset onward.
     */
    public static int readBigEndianInt(byte[] input, int offset) {
        return ((input[offset + 0] & 255) << 24) | ((input[offset + 1] & 255) << 16) | ((input[offset + 2] & 255) << 8) | (input[offset + 3] & 255);
    }

    public static String readCharString(DataInputStream in) throws IOException {
        // A set high bit on the signed first byte means a two-byte, 15-bit length. A first byte of
        // 129 followed by 5 gives (1 << 8) + 5 = 261 chars, each read as two bytes.
        int length = in.readByte();
        if ((length & 128) != 0) {
            length = ((length & 127) << 8) + (in.readByte() & 255);
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = in.readChar();
        }
        return new String(chars);
    }

    /**
     * Reads 64-byte chunks until read returns -1 and leaves the input stream open.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[64];
        int read = 0;
        while (true) {
            int count = in.read(chunk);
            if (count == -1) {
                break;
            }
            read += count;
            buffer.write(chunk, 0, count);
        }
        byte[] bytes = buffer.toByteArray();
        buffer.close();
        return bytes;
    }

    public static final String readModifiedUtf(DataInputStream in) throws IOException {
        // The length counts bytes, not chars; each char takes at least one byte, so out is large
        // enough.
        int utfLength = in.readUnsignedShort();
        byte[] input = new byte[utfLength];
        char[] out = new char[utfLength];
        in.readFully(input, 0, utfLength);
        int count = 0;
        int i = 0;
        while (i < utfLength) {
            int c = input[i] & 255;
            if (c > 127) {
                break;
            }
            out[count] = (char) c;
            count++;
            i++;
        }
        while (i < utfLength) {
            int c = input[i] & 255;
            if (c < 128) {
                out[count] = (char) c;
                count++;
                i++;
                continue;
            }
            // Two-byte form: i is advanced before the bounds check, so a truncated sequence
            // throws. Bytes 195, 169 give (3 << 6) | 41 = 233.
            if (c < 224) {
                i += 2;
                if (i > utfLength) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte f = input[i - 1];
                if ((f & 192) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + i);
                }
                out[count] = (char) (((c & 31) << 6) | (f & 63));
                count++;
                continue;
            }
            if (c < 240) {
                i += 3;
                if (i > utfLength) {
                    throw new UTFDataFormatException("malformed input: partial character at end");
                }
                byte f = input[i - 2];
                byte s = input[i - 1];
                if ((f & 192) != 128 || (s & 192) != 128) {
                    throw new UTFDataFormatException("malformed input around byte " + (i - 1));
                }
                out[count] = (char) ((((f & 63) << 6) | ((c & 15) << 12)) | ((s & 63) << 0));
                count++;
                continue;
            }
            // Lead bytes of 240 and above are rejected, because modified UTF-8 stores
            // supplementary characters as pairs of three-byte surrogates.
            throw new UTFDataFormatException("malformed input around byte " + i);
        }
        return new String(out, 0, count);
    }
}
