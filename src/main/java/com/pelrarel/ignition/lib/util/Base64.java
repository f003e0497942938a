package com.pelrarel.ignition.lib.util;

/**
 * 
 * Base64 Utility class
 * <p>
 *
 */
public class Base64 {
    /**
     * Character look-up table for encoding
     */
    private static char[] map1 = new char[64];

    static {
	// Builds the standard alphabet in order A-Z, a-z, 0-9, '+', '/', filling all 64 slots.
	char c = 'A';
	int i = 0;
	for (; c <= 'Z'; c++, i++) {
	    map1[i] = c;
	}
	for (c = 'a'; c <= 'z'; c++, i++) {
	    map1[i] = c;
	}
	for (c = '0'; c <= '9'; c++, i++) {
	    map1[i] = c;
	}
	map1[i++] = '+';
	map1[i++] = '/';
    }

    public Base64() {
    }

    /**
     * Encode raw bytes into Base64 format
     * 
     * @param in
     *            byte array
     * @return string of base64 encoding
     */
    public static String encode(byte[] in) {
	// Worked sizes: 1 input byte gives 2 data characters and 2 '=', 2 bytes give 3 and 1 '=', 3
	// bytes give 4 and none. An empty array yields an empty string.
	int iLen = in.length;

	// number of output characters without padding
	int oDataLen = (iLen * 4 + 2) / 3;

	// output length padded to a multiple of 4
	int oLen = ((iLen + 2) / 3) * 4;

	char[] out = new char[oLen];
	int ip = 0;
	int op = 0;
	while (ip < iLen) {
	    int i0 = in[ip++] & 0xff;
	    int i1 = ip < iLen ? in[ip++] & 0xff : 0;
	    int i2 = ip < iLen ? in[ip++] & 0xff : 0;

	    // split the three input bytes into four 6-bit groups
	    int o0 = i0 >>> 2;

	    int o1 = ((i0 & 3) << 4) | (i1 >>> 4);

	    int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);

	    int o3 = i2 & 0x3f;

	    out[op++] = map1[o0];
	    out[op++] = map1[o1];
	    // Positions at or past oDataLen are padding, so missing input bytes become '=' instead of
	    // an 'A' from the zero fill.
	    out[op] = op < oDataLen ? map1[o2] : '=';
	    op++;
	    out[op] = op < oDataLen ? map1[o3] : '=';
	    op++;
	}
	return new String(out);
    }
}
