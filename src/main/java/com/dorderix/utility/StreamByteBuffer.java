package com.dorderix.utility;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.ByteArrayOutputStream;

/**
 * Class to be able to accumulate chunks of bytes into a single array while having general control over which bytes
 *  are being appended.
 * @note Bytes are stored in little Endian byte order.
 */
public class StreamByteBuffer {
	/**
	 * Starts with zero capacity; ByteArrayOutputStream grows the array as bytes are written.
	 */
	private ByteArrayOutputStreamExt mBuffer = new ByteArrayOutputStreamExt(0);;
	
	public StreamByteBuffer appendString(String value) { return this.appendBytes(ByteConvertor.stringToBytes(value)); };
	public StreamByteBuffer appendStrings(String... value) { return this.appendBytes(ByteConvertor.stringsToBytes(value)); };
	public StreamByteBuffer appendByte(byte value) { this.appendInt(value, 1); return this; }
	public StreamByteBuffer appendByte(int value) { this.appendInt(value, 1); return this; }
	public StreamByteBuffer appendShort(int value) { this.appendInt(value, 2); return this; }
	public StreamByteBuffer appendInt(int value) { this.appendInt(value, 4); return this; }
	public StreamByteBuffer appendLong(long value) { return this.appendBytes(ByteConvertor.longToEightBytes(value)); }
	public StreamByteBuffer appendFloat(float value) { return this.appendBytes(ByteConvertor.floatToFourBytes(value)); }
	public StreamByteBuffer appendDouble(double value) { return this.appendBytes(ByteConvertor.doubleToEightBytes(value)); }
	public StreamByteBuffer appendDateTime(DTDateTime value) { return this.appendBytes(ByteConvertor.dateTimeToBytes(value)); }
	public StreamByteBuffer appendBytes(byte[] value) {
		mBuffer.write(value, 0, value.length);
		return this;
	}
	public StreamByteBuffer appendBytes(byte[] value, int offset, int length) {
		mBuffer.write(value, offset, length);
		return this;
	}
	
	public void dumpToBuffer(int offset, byte[] dest) {
		for (int i=0, cnt = dest.length; i < cnt; i++) {
			// Reads the live internal array, so offset + dest.length must not exceed length();
			// bytes past size() are stale or zero, and past the array's capacity an
			// ArrayIndexOutOfBoundsException is thrown.
			dest[i] = mBuffer.buf()[offset + i];
		}
	}
	
	/**
	 * Same bound as dumpToBuffer: offset + length must stay within length(), since it copies
	 * straight from the internal array.
	 */
	public byte[] subBytes(int offset, int length) {
		byte[] result = new byte[length];
		for (int i=0; i < length; i++) {
			result[i] = mBuffer.buf()[offset + i];
		}
		return result;
	}
	
	public int length() { return mBuffer.size(); }
	public byte[] toByteArray() { return mBuffer.toByteArray(); }
	
	/**
	 * Internal method to handle appending ordinal types.
	 * @param value The value being appended.
	 * @param length The number of expected bytes being appended.
	 */
	private void appendInt(int value, int length) {
		byte[] temp = new byte[length];
		for(int i = 0; i < length; ++i) {
			// Least significant byte first, so appendShort(0x1234) writes 0x34 then 0x12; with
			// length 4 every byte of the int is written.
			int shifter = 8 * i;
			// For length 1 or 2 the higher bytes are dropped, so appendByte(300) stores 0x2C and a
			// negative value keeps only its low bytes.
			temp[i] = (byte)((value >> shifter) & 0xff);
		}
		mBuffer.write(temp, 0, temp.length);
	}

	private class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
		public ByteArrayOutputStreamExt() { }
		public ByteArrayOutputStreamExt(int size) { super(size); }

		/**
		 * Must be sychronized not to conflict with other access.
		 * @return A direct reference to the internal buffer.
		 */
		public synchronized byte[] buf() {
			return this.buf;
		}
	}

}
