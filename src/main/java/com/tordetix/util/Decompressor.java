package com.tordetix.util;

import java.io.ByteArrayOutputStream;

/**
 * Decodes what LzwCompressor writes: 12-bit codes packed most significant bit first, codes 0-255
 * single bytes, new strings from 256 up to 4094, and code 4095 as the end mark.
 */
public class Decompressor {

    /**
     * Returns an empty array for null input, a code that no string has yet, or a stream that ends
     * before its end mark.
     */
    public static byte[] decompress(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        int[] prefixes = new int[4095];
        byte[] suffixes = new byte[4095];
        byte[] stack = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int nextCode = 256;
        int previous = -1;
        byte first = 0;
        int bitBuffer = 0;
        int bitCount = 0;
        for (int i = 0; i < data.length; i++) {
            bitBuffer = (bitBuffer << 8) | (data[i] & 0xff);
            bitCount += 8;
            if (bitCount < 12) {
                continue;
            }
            bitCount -= 12;
            int code = (bitBuffer >> bitCount) & 0xfff;
            if (code == 4095) {
                return out.toByteArray();
            }
            int c = code;
            int depth = 0;
            if (code >= nextCode) {
                // Only the string being defined right now may be used before the decoder has it:
                // the previous string plus its own first byte.
                if (code > nextCode || previous < 0) {
                    return new byte[0];
                }
                stack[depth++] = first;
                c = previous;
            }
            while (c >= 256) {
                stack[depth++] = suffixes[c];
                c = prefixes[c];
            }
            first = (byte) c;
            stack[depth++] = first;
            while (depth > 0) {
                out.write(stack[--depth]);
            }
            if (previous >= 0 && nextCode < 4095) {
                prefixes[nextCode] = previous;
                suffixes[nextCode] = first;
                nextCode++;
            }
            previous = code;
        }
        return new byte[0];
    }
}
