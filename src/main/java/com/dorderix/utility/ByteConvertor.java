package com.dorderix.utility;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ByteConvertor
{
	
	// Class member variable declarations
	
	private static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;
	
	
	/*
	 * Returns DateTime field(s) in the number of bytes as follows:
	 * 		Year 1 byte
	 * 		Month 1 byte
	 * 		Day 1 byte
	 * 		Hour 1 byte
	 * 		Minute 1 byte
	 * 		Second 1 byte
	 */
	static public byte[] dateTimeToBytes(DTDateTime pmDateTime)
	{
		// A null date is written as the first instant of year 2000, so it encodes as year 0, month
		// 1, day 1, which bytesToDateTime does not treat as its all-zero null marker.
		if (pmDateTime == null)
		{
			pmDateTime = new DTDateTime("2000-01-01 00:00:00");
		}
		
		// Fields are appended in a fixed order of year, month, day, hour, minute, second, and
		// bytesToDateTime reads them back by position, so the order must not change.
		StreamByteBuffer lmDTBuffer = new StreamByteBuffer();

		/*
		 * Write the value of bytes that are representing the year next,
		 * but we are subtracting 2000, because a 1byte value may only represent values starting at an offset of 2000 upwards.
		 */
		lmDTBuffer.appendByte(pmDateTime.getYear() - 2000);
		
		// Each field is masked to its low 8 bits by appendByte's int argument only as far as
		// StreamByteBuffer does so; values above 255 do not fit one byte.
		lmDTBuffer.appendByte(pmDateTime.getMonth());
		
		lmDTBuffer.appendByte(pmDateTime.getDay());

		lmDTBuffer.appendByte(pmDateTime.getHour());

		lmDTBuffer.appendByte(pmDateTime.getMinute());

		lmDTBuffer.appendByte(pmDateTime.getSecond());
		
		return lmDTBuffer.toByteArray();
	}


	// Integer conversion static methods

	/*
	 * Converts the integer into 4 bytes with Little Endian encoding. 
	 * 		This means the least-significant byte is at the lowest address. 
	 * 		A value of 256 would be written as [0 1 0 0] instead of [1 0 0 0].
	 */
	public static byte[] intToFourBytes(int pmInt)
	{
		// Byte 0 holds the lowest 8 bits. For example 0x12345678 becomes [78 56 34 12]. Negative
		// values keep their two's complement bits.
		return new byte[]{
				(byte) (pmInt & 0xFF), 
				(byte) ((pmInt >> 8) & 0xFF), 
				(byte) ((pmInt >> 16) & 0xFF), 
				(byte) ((pmInt >> 24) & 0xFF)
			};
	}


	/*
	 * Converts the integer into 2 bytes with Little Endian encoding. 
	 * 		This means the least-significant byte is at the lowest address. 
	 * 		A value of 255 would be written as [FF 00] instead of [00 FF].
	 */
	public static byte[] intToTwoBytes(int pmInt)
	{
		// Only the low 16 bits survive, so 65536 encodes as [00 00] and -1 as [FF FF].
		return new byte[]{
				(byte) (pmInt & 0xFF),
				(byte) ((pmInt >> 8) & 0xFF)
		};
	}


	/*
	 * Converts the integer to 1 byte. If the integer is greater than 255 the value is truncated.
	 */
	public static byte[] intToOneBytes(int pmInt)
	{
		return new byte[]{
				(byte) (pmInt & 0xFF)
		};
	}


	public static byte[] booleanToBytes(boolean pmBool)
	{
		// True is written as 1 and false as 0; bytesToBoolean treats any byte other than 1 as
		// false.
		return intToOneBytes(pmBool ? 1 : 0);
	}


	/*
	 * Returns 8 bytes with Little Endian encoding. 
	 * 		This means the least-significant byte is at the lowest address. 
	 * 		A value of 256 would be written as [0 1 0 0 0 0 0 0] instead of [1 0 0 0 0 0 0 0].
	 */
	public static byte[] longToEightBytes(long pmLong)
	{
		return new byte[]{
				(byte) (pmLong & 0xFF),
				(byte) ((pmLong >> 8) & 0xFF),
				(byte) ((pmLong >> 16) & 0xFF),
				(byte) ((pmLong >> 24) & 0xFF),
				(byte) ((pmLong >> 32) & 0xFF),
				(byte) ((pmLong >> 40) & 0xFF),
				(byte) ((pmLong >> 48) & 0xFF),
				(byte) ((pmLong >> 56) & 0xFF)
		};
	}


	/*
	 * Returns the two low-order bytes of the raw float bits.
	 */
	public static byte[] floatToTwoBytes(float pmFloat)
	{
		// Only the low 16 bits of the float are kept, so the sign, exponent and high mantissa bits
		// are dropped and bytesToFloat cannot rebuild the value from these two bytes.
		return intToTwoBytes(Float.floatToRawIntBits(pmFloat));
	}


	/*
	 * Returns 4 bytes as a floating point.
	 */
	public static byte[] floatToFourBytes(float pmFloat)
	{
		return ByteConvertor.intToFourBytes(Float.floatToRawIntBits(pmFloat));
	}


	/*
	 * Returns 8 bytes as a double.
	 */
	public static byte[] doubleToEightBytes(double pmDouble)
	{
		return longToEightBytes(Double.doubleToRawLongBits(pmDouble));
	}


	/*
	 * @return a byte array which has a 4 byte length header, starting
	 * 		at offset 0, followed by the UTF-8 bytes of the string
	 * 		starting at offset 4.
	 */
	public static byte[] stringToBytes(String pmStr)
	{
		// Encode string into byte array (using UTF-8 charset).
		byte[] lmStringBytes = stringToByteArray(StringUtils.notNullStr(pmStr));
		
		// A null from stringToByteArray is treated as an empty string, giving a header of [0 0 0
		// 0] and no payload.
		int lmStringLen = (lmStringBytes != null) ? lmStringBytes.length : 0;
		
		// Allocate space for new byte array
		byte[] lmBytes = new byte[4 + lmStringLen];
		
		// Write string length into header of byte array
		System.arraycopy(intToFourBytes(lmStringLen), 0, lmBytes, 0, 4);
		
		/*
		 * Write actual bytes of the encoded string at the end of the byte array,
		 * where we have room for them.
		 */
		if (lmStringBytes != null)
		{
			System.arraycopy(lmStringBytes, 0, lmBytes, 4, lmStringLen);
		}
		
		return lmBytes;
	}

	/*
	 * @return the concatenation of each string encoded as by stringToBytes;
	 * 		null strings are encoded as empty strings.
	 */
	public static byte[] stringsToBytes(String... pmStr)
	{
		// A null varargs array yields an empty array, while an empty varargs array also yields an
		// empty array because nothing is written.
		if (pmStr != null)
		{
			byte[] buf;
			ByteArrayOutputStream lmOutputStream = new ByteArrayOutputStream(50);

			for (String eachStr : pmStr)
			{
				if (eachStr == null)
				{
					eachStr = "";
				}

				buf = stringToBytes(eachStr);
				lmOutputStream.write(buf, 0, buf.length);
			}

			buf = lmOutputStream.toByteArray();
			return buf;
		}

		return new byte[0];
	}

	
	// Decode methods
	
	/*
	 * Converts the byte array to an integer.
	 * @return Integer decoded from a one byte segment of the byte array.
	 */
	public static int decodeOneBytesToInt(
			byte[] pmBytes,
			MutableInteger pmStartPos)
	{
		// Each decode method advances pmStartPos past the bytes it reads, so consecutive calls
		// walk a buffer in field order.
		return oneBytesToInt(new byte[]{
				pmBytes[pmStartPos.plusOneAfterUse()]
				});
	}

	/*
	 * Converts the byte array to an integer.
	 * @return Integer decoded from a two byte segment of the byte array.
	 */
	public static int decodeTwoBytesToInt(
			byte[] pmBytes,
			MutableInteger pmStartPos)
	{
		// Java evaluates array initialisers left to right, so the first byte read is the low byte,
		// matching intToTwoBytes.
		return twoBytesToInt(new byte[] {
				pmBytes[pmStartPos.plusOneAfterUse()],
				pmBytes[pmStartPos.plusOneAfterUse()]
		});
	}

	/*
	 * Converts the byte array to a long value.
	 * @return Long value decoded from an eight byte segment of the byte
	 * 		array.
	 */
	public static long decodeEightBytesToLong(
			byte[] pmBytes,
			MutableInteger pmStartPos)
	{
		byte[] lmEightBytes = new byte[8];
		
		for (int i=0; i<8; i++)
		{
			lmEightBytes[i] = pmBytes[pmStartPos.plusOneAfterUse()];
		}
		
		return bytesToLong(lmEightBytes);
	}


	/*
	 * @param pmStartPos Index of first byte in array.  The rest of the bytes
	 * 		are accessed by incrementing the index.
	 * @return String decoded from the UTF-8 bytes whose count is the integer
	 * 		encoded in the first 4 bytes. The encoded integer is not itself
	 * 		part of the string. If the integer value were 0, the result will
	 * 		be a zero-length string.
	 */
	public static String decodeBytesToString(
			byte[] pmBytes,
			MutableInteger pmStartPos)
	{
		byte[] lmFourBytes = new byte[4];
		lmFourBytes[0] = pmBytes[pmStartPos.plusOneAfterUse()];
		lmFourBytes[1] = pmBytes[pmStartPos.plusOneAfterUse()];
		lmFourBytes[2] = pmBytes[pmStartPos.plusOneAfterUse()];
		lmFourBytes[3] = pmBytes[pmStartPos.plusOneAfterUse()];
		// The length is read as a signed int; a header with the top bit set gives a negative size
		// and new byte[] throws NegativeArraySizeException. A length running past the end throws
		// ArrayIndexOutOfBoundsException.
		int lmStringLen = ByteConvertor.fourBytesToInt(lmFourBytes);
		byte[] lmStringBytes = new byte[lmStringLen];
		for (int i=0; i<lmStringLen; i++)
		{
			lmStringBytes[i] = pmBytes[pmStartPos.plusOneAfterUse()];
		}
		
		return byteArrayToString(lmStringBytes);
	}

	
	/*
	 * Returns an array of bytes containing the given string encoded using
	 * 		UTF-8 charset encoding.
	 */
	static public byte[] stringToByteArray(String pmString)
	{
		// Null input gives a null result rather than an empty array.
		byte[] lmByteArray = null;

		if (pmString != null)
		{			
			try
			{
				lmByteArray = pmString.getBytes(CHARSET_UTF_8);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return lmByteArray;
	}

	/*
	 * @return DateTime from array of bytes.
	 * 		Year 1 byte
	 * 		Month 1 byte
	 * 		Day 1 byte
	 * 		Hour 1 byte
	 * 		Minute 1 byte
	 * 		Second 1 byte
	 */
	public static DTDateTime bytesToDateTime(byte[] pmBytes)
	{
		// Anything other than exactly 6 bytes is rejected with null.
		if ((pmBytes == null) || (pmBytes.length != 6))
		{
			return null;
		}
		
		// If year, month and day are all zeros then return a null dtDateTime.
		if ((pmBytes[0] == 0) && (pmBytes[1] == 0) && (pmBytes[2] == 0))
		{
			return null;
		}

		// Else create the datetime.
		byte[] lmByte = new byte[1];
		lmByte[0] = pmBytes[0];
		// The byte is read unsigned, so years run from 2000 to 2255.
		int lmYear = oneBytesToInt(lmByte) + 2000;
		lmByte[0] = pmBytes[1];
		int lmMonth = oneBytesToInt(lmByte);
		lmByte[0] = pmBytes[2];
		int lmDay = oneBytesToInt(lmByte);
		lmByte[0] = pmBytes[3];
		int lmHour = oneBytesToInt(lmByte);
		lmByte[0] = pmBytes[4];
		int lmMinute = oneBytesToInt(lmByte);
		lmByte[0] = pmBytes[5];
		int lmSecond = oneBytesToInt(lmByte);
		
		DTDateTime lmDateTime = new DTDateTime(lmYear, lmMonth, lmDay, lmHour, lmMinute, lmSecond);

		return lmDateTime;
	}


	/**
	 * Returns a string decoded from an array of UTF-8 bytes.
	 *
	 * @param pmBytes UTF-8 encoded bytes
	 * @return the decoded string, or an empty string if pmBytes is null
	 */
	static public String byteArrayToString(byte[] pmBytes)
	{
		// Null input gives an empty string, never null.
		String lmString = "";
		
		if (pmBytes != null)
		{
			try {
				lmString = new String(pmBytes, CHARSET_UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return lmString;
	}


	/*
	 * Returns an integer from an array of four bytes
	 */
	public static int fourBytesToInt(byte[] pmFourBytes)
	{
		// Masking with 0xFF stops sign extension; without it byte 0xFF would set every higher bit.
		return
				((pmFourBytes[3] & 0xFF) << 24 ) |
				((pmFourBytes[2] & 0xFF) << 16 ) |
				((pmFourBytes[1] & 0xFF) << 8  ) |
				((pmFourBytes[0] & 0xFF)       );
	}
	

	/*
	 * Returns an integer from an array of two bytes
	 */
	public static int twoBytesToInt(byte[] pmTwoBytes)
	{
		return
				((pmTwoBytes[1] & 0xFF) << 8  ) |
				((pmTwoBytes[0] & 0xFF)       );
	}

	
	/*
	 * Returns an integer from an array of one byte
	 */
	public static int oneBytesToInt(byte[] pmOneBytes)
	{
		return pmOneBytes[0] & 0xFF;
	}
	
	
	/*
	 * Returns a boolean value from one bytes array.
	 */
	public static boolean bytesToBoolean(byte[] pmOneBytes)
	{
		return oneBytesToInt(pmOneBytes) == 1;
	}


	/*
	 * Returns a long from an array of eight bytes
	 */
	public static long bytesToLong(byte[] pmEightBytes)
	{
		// The 0xFFL mask widens to long before shifting; an int mask would lose the top 32 bits
		// since int shifts wrap at 32.
		return
				((pmEightBytes[7] & 0xFFL) << 56 ) |
				((pmEightBytes[6] & 0xFFL) << 48 ) |
				((pmEightBytes[5] & 0xFFL) << 40 ) |
				((pmEightBytes[4] & 0xFFL) << 32 ) |
				((pmEightBytes[3] & 0xFFL) << 24 ) |
				((pmEightBytes[2] & 0xFFL) << 16 ) |
				((pmEightBytes[1] & 0xFFL) << 8  ) |
				((pmEightBytes[0] & 0xFFL)       );
	}


	/*
	 * Returns double from an array of 8 bytes.
	 */
	public static double bytesToDouble( byte[] pmBytes)
	{
		double lmReturnValue = 0.0;

		// Wrong-length or null input gives 0.0 rather than throwing.
		if((pmBytes != null) && (pmBytes.length == 8))
		{
			long lmRawLong = bytesToLong(pmBytes);
			lmReturnValue = Double.longBitsToDouble(lmRawLong);
		}

		return lmReturnValue;
	}


	/*
	 * Returns float from an array of 4 bytes.
	 */
	public static float bytesToFloat( byte[] pmBytes)
	{
		float lmReturnValue = 0;

		// Wrong-length or null input gives 0 rather than throwing.
		if((pmBytes != null) && (pmBytes.length == 4))
		{
			int lmRawInt = ByteConvertor.fourBytesToInt(pmBytes);
			lmReturnValue = Float.intBitsToFloat(lmRawInt);
		}

		return lmReturnValue;
	}
}
