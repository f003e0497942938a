package com.pelrarel.ignition.lib.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * CRC-32 of a text, as the host appends it on the last line of a response.
 */
public class Crc32 {

	/**
	 * @param text Text whose UTF-8 bytes are checked.
	 * @return CRC-32 value (0 - 0xFFFFFFFF).
	 */
	public static long calculate(String text) {
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return crc.getValue();
	}
}
