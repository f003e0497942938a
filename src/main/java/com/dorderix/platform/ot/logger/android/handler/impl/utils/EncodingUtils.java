/*
 * Turns strings into compact Base64 text and back. Encoding deflate-compresses the string's bytes
 * in zlib format and then Base64-encodes them; decoding reverses both steps in the opposite order.
 * The byte-level helpers can also be called alone.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class EncodingUtils {
	public static String encodeToBase64(final String input)
			throws IOException {
		// Both directions use the platform default charset, so a round trip needs the same charset
		// on each side; Base64.DEFAULT also wraps long output with newlines.
		return new String(Base64.encode(compressBArray(input.getBytes()),
				Base64.DEFAULT));
	}

	public static String decodeFromBase64(final String compressedString)
			throws IOException {
		return new String(decompress(Base64.decode(compressedString, Base64.DEFAULT)));
	}

	public static byte[] compressBArray(final byte[] input)
			throws IOException {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the deflater at the end of the try block writes the final compressed data, so
		// bos is read only after that.
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
			dos.write(input);
		}

		return bos.toByteArray();
	}

	public static byte[] decompress(byte[] compressedBArray)
			throws IOException {

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Closing the inflater flushes the last inflated bytes; input that is not valid zlib data
		// raises a ZipException, which is an IOException.
		try (OutputStream out = new InflaterOutputStream(output)) {
			out.write(compressedBArray);
		}

		return output.toByteArray();
	}

}
