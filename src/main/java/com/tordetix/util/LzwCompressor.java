package com.tordetix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fixed 12-bit LZW. Codes 0-255 are single bytes and new strings start at 256. Code 4095 is
 * written only as the end mark, so assigned codes stop at 4094.
 */
public class LzwCompressor {
    private static final int MAX_BITS = 12;
    private static final int MAX_MAX_CODE = (1 << MAX_BITS) - 1;
    /**
     * Larger than the at most 3839 entries ever stored, so probing always reaches a free slot.
     */
    private static final int HASHTABSIZE = 5021;
    private static final int FIRST_UNUSED_CODE = 256;

    private InputStream input = null; // The input stream
    private OutputStream output = null; // The compressed output stream
    
    private int bitCount = 0; // Number of bits in bitBuffer
    private int bitBuffer = 0; // pending output bits

    // String table; stores the prefix chain and extension character 
	private short hashCodes[]; 	// Associated with codes
	private short prefixCodes[]; // Previous string part
	private short suffixChars[]; // New string part
    
    /**
     * Constructs a compressor for an LZW stream. 
     * @param p_in the data to compress
     * @param p_out the compressed data
     */
    LzwCompressor(InputStream p_in, OutputStream p_out) {
        input = p_in;
        output = p_out;

        hashCodes = new short[HASHTABSIZE];
        prefixCodes = new short[HASHTABSIZE];
        suffixChars = new short[HASHTABSIZE];
    }
	
    /** 
     * For LZW string tables
     * @param p_prefix The prefix of the code to be searched for 
     * @param p_suffix The suffix of the code to be searched for 
     * @return short
     */
    private short findSlot(short p_prefix, short p_suffix) {
        // i stays below 4096, within the table. The probe steps back by HASHTABSIZE - i, wrapping
        // at zero. Returns either the matching slot or the first empty one, and the caller tells
        // them apart by hashCodes == -1.
        int i = (p_suffix << (MAX_BITS - 8)) ^ p_prefix;
        int offset = (i == 0 ? 1 : HASHTABSIZE - i);

        for ( ; ; ) {
	            if (hashCodes[i] == -1)
	                return (short)i;
	            if ((prefixCodes[i] == p_prefix) &&
	                (suffixChars[i] == p_suffix)) {
	                return (short)i;
	        }
	        i -= offset;
	        if (i < 0)
	          i += HASHTABSIZE;
        }
    }

    /**
     * Writes a 12-bit code to the output stream.
     *
     * @param p_code The code to be written
     */
    private void writeCode(short p_code) {
        // Codes are packed most significant bit first into the top of the buffer, and each full
        // byte is written out, so two codes make 3 bytes.
        bitBuffer |= (p_code << (32 - MAX_BITS - bitCount));
        bitCount += MAX_BITS;
        while (bitCount >= 8) {
            try {
	        	output.write((bitBuffer >> 24) & 0xff);
            } catch (IOException ex) {
            	System.out.println("IOException in output_code()");
            	System.exit(1);
            }
            bitBuffer <<= 8;
            bitCount -= 8;
        }
    }

    /**
     * Compresses a byte array.
     * @param input byte[]
     * @return byte[] the compressed data, or null on failure
     */
    public static byte[] compress2(byte[] input) {
        byte[] compressed = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            LzwCompressor comp = new LzwCompressor(in, out);
            comp.compressStream();
            compressed =  out.toByteArray();
        } catch (Exception ex) { }
        return compressed;
    }
    
    /**
     * LZW compression routine.  
     * @throws IOException
     */
    public void compressStream() throws IOException {
 		short next_code;
        short prefix_code;
        short extension_char;
        int slot_pointer;
    	
        // The table is cleared on every call, so each stream is compressed independently.
        next_code = FIRST_UNUSED_CODE;
        // Clear out the string table before starting
        for (short i = 0; i < HASHTABSIZE; i++)
          hashCodes[i] = -1;

        try {
            // Get the first code
            prefix_code = (short)input.read();
            for ( ; ; ) {
                // Get the next code
                extension_char = (short)input.read();
                // End of input reads as -1, which stays -1 as a short and differs from every byte
                // value 0-255.
                if (extension_char == -1)
                    break;
                // See if string is in the table.  If so, get its code
                slot_pointer = findSlot(prefix_code, extension_char);
                if (hashCodes[slot_pointer] != -1) {
                    prefix_code = hashCodes[slot_pointer];
                } else { 
                	// No; add it to the table, write the prefix code
                    if (next_code < MAX_MAX_CODE) {
                    	hashCodes[slot_pointer] = next_code++;
                    	prefixCodes[slot_pointer] = prefix_code;
                    	suffixChars[slot_pointer] = extension_char;
                    }
                    writeCode(prefix_code);
                    prefix_code = extension_char;
                }
            }
            // End of the input; write the last code, the end mark and padding
            writeCode(prefix_code);
            // End mark, then a padding code that pushes any pending partial byte out before both
            // streams close.
            writeCode((short)MAX_MAX_CODE);
            writeCode((short)0);
            output.close();
            input.close();
        } catch (IOException ex) {
        	System.out.println("IOException in compress()");
        	throw ex;
        }
    }
}
