package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class DecompressorTest {

    @Test
    public void decompressGivesBackWhatLzwCompressorPacked() {
        Random random = new Random(7);
        // a run (a code used in the step that defines it), text, and 40000 bytes that fill the
        // 4095-code table and go on past it
        byte[] mixed = new byte[40000];
        for (int i = 0; i < mixed.length; i++)
            mixed[i] = (byte) (random.nextInt(3) == 0 ? random.nextInt(256) : 'a' + i % 13);
        byte[][] inputs = { new byte[0], new byte[300], "EGL\u0002 script, script, script".getBytes(), mixed };
        for (byte[] input : inputs)
            assertArrayEquals(input, Decompressor.decompress(LzwCompressor.compress2(input)));

        // a stream cut before its end mark, and no stream at all, give nothing
        byte[] packed = LzwCompressor.compress2(mixed);
        assertEquals(0, Decompressor.decompress(Arrays.copyOf(packed, packed.length - 3)).length);
        assertEquals(0, Decompressor.decompress(null).length);
    }
}
