package com.dorderix.utility;

import java.math.BigDecimal;

/**
 * Provides greats functions lib
 * 
 */
public class NumberUtils {

	/**
	 * Rounds a double
	 * 
	 * @param value
	 * @param places
	 *            : precision
	 * @return
	 */
	public static double roundDouble(double value, int places) {
		// Zero counts as not positive, so it takes the subtract branch. The cast still truncates
		// it to 0.
		boolean positive = value > 0 ? true : false;
		// places is clamped to 0..8 before 10^places is built.
		if (places < 0) {
			places = 0;
		}
		if (places > 8) {
			places = 8;
		}
		double add = 0.5;
		double k = 1;
		for (int i = 0; i < places; i++) {
			k *= 10;
			add /= 10;
		}
		// The long cast truncates toward zero, so adding half a unit away from zero rounds half
		// away from zero. Example: 2.345 with 2 places gives (2.345 + 0.005) * 100, which
		// truncates to 235, so the result is 2.35.
		long convert = (long) ((positive ? value + add : value - add) * k);
		return (double) convert / k;
	}

	/**
	 * Sign-extend a byte to an integer.
	 * 
	 * @param value
	 * @return
	 */
	public static int getSigned(final byte value) {
		final int mask = 0x80;

		int retVal = (int) value;
		boolean isSigned = (retVal & mask) != 0;

		if (isSigned) {
			int extMask = 0xFFFFFF00;
			retVal |= extMask;
		}

		return retVal;
	}

	/**
	 * Cast byte to positive integer.
	 * 
	 * @param value
	 * @return
	 */
	public static int getUnsigned(final byte value) {
		// Keeps only the low 8 bits. Example: (byte) 0xFF gives 255.
		int retVal = getSigned(value) & 0xFF;

		return retVal;
	}

	/**
	 * Cast short to positive integer.
	 * 
	 * @param value
	 * @return
	 */
	public static int getUnsigned(final short value) {
		// Example: (short) 0xFFFF gives 65535.
		int retVal = (int) value & 0xFFFF;

		return retVal;
	}

	/**
	 * Cast integer to positive long.
	 * 
	 * @param value
	 * @return
	 */
	public static long getUnsigned(final int value) {
		// The long mask keeps the value positive. Example: -1 gives 4294967295.
		long retVal = (long) value & 0xFFFFffffL;

		return retVal;
	}

	/**
	 * Clamp any value T that is a descendent of Comparable<T>.
	 * 
	 * @param value
	 * @param lowerBound
	 * @param upperBound
	 * @return
	 */
	public static <T extends Comparable<T>> T clamp(T value, T lowerBound,
			T upperBound) {
		// Assumes lowerBound <= upperBound. With a null argument compareTo throws.
		if (value.compareTo(lowerBound) < 0)
			return lowerBound;
		else if (value.compareTo(upperBound) > 0)
			return upperBound;
		else
			return value;
	}

	/**
	 * Calculates a percentage value.
	 * 
	 * @param value
	 * @param lowerBound
	 * @param upperBound
	 * @return
	 */
	public static int calcPercentage(float value, float lowerBound,
			float upperBound) {
		final float MIN_VALUE = 0.0f;
		final float MAX_VALUE = 100.0f;

		// clamp
		value = lowerBound > value ? lowerBound : (upperBound < value ? upperBound : value);

		// Example: 5 in [0, 10] gives 50. If the bounds are equal the result is NaN, which passes
		// both limits, and (int) NaN is 0.
		float result = (value - lowerBound) * 100 / (upperBound - lowerBound);
		result = result < MIN_VALUE ? MIN_VALUE : result;
		result = result > MAX_VALUE ? MAX_VALUE : result;

		return (int) result;
	}

	/**
	 * Calculates a percentage value.
	 * 
	 * @param value
	 * @param lowerBound
	 * @param upperBound
	 * @return
	 */
	public static int calcPercentage(int value, int lowerBound, int upperBound) {
		return calcPercentage((float) value, (float) lowerBound,
				(float) upperBound);
	}

	/**
	 * Check if a specific bit is set.
	 * 
	 * @param iVal
	 * @param bitPos
	 * @return
	 */
	public static boolean isBitSet(final int iVal, final int bitPos) {
		// Java masks int shift counts to 0..31, so bitPos 32 tests bit 0.
		int bitMask = 1 << bitPos;
		return (iVal & bitMask) == bitMask;
	}

	/**
	 * Check if a specific bit is set.
	 * 
	 * @param lValue
	 * @param bitPos
	 * @return
	 */
	public static boolean isBitSet(final long lValue, final int bitPos) {
		// Long shift counts are masked to 0..63.
		long bitMask = 1L << bitPos;
		return (lValue & bitMask) != 0;
	}

	/**
	 * Check if the value has set the given bitValue.
	 * 
	 * @param iVal
	 * @param bitValue
	 * @return
	 */
	public static boolean isBitValueSet(final int iVal, final int bitValue) {
		return (iVal & bitValue) > 0;
	}

	/**
	 * Check if the value has set the given bitValue.
	 * 
	 * @param lValue
	 * @param bitValue
	 * @return
	 */
	public static boolean isBitValueSet(final long lValue, final long bitValue) {
		return (lValue & bitValue) > 0;
	}

	/**
	 * Set a specific bit.
	 * 
	 * @param iVal
	 * @param bitPos
	 * @return
	 */
	public static int setBit(final int iVal, final int bitPos) {
		int retVal = iVal;
		int bitMask = 1 << bitPos;
		retVal |= bitMask;

		return retVal;
	}

	/**
	 * Set the given bitValue.
	 * 
	 * @param iVal
	 * @param bitValue
	 * @return
	 */
	public static int setBitValue(final int iVal, final int bitValue) {
		int retVal = iVal;
		retVal |= bitValue;

		return retVal;
	}

	/**
	 * Reset a specific bit.
	 * 
	 * @param iVal
	 * @param bitPos
	 * @return
	 */
	public static int resetBit(final int iVal, final int bitPos) {
		int bitMask = 1 << bitPos;

		return resetBitValue(iVal, bitMask);
	}

	/**
	 * Reset the given bitValue.
	 * 
	 * @param iVal
	 * @param bitValue
	 * @return
	 */
	public static int resetBitValue(final int iVal, final int bitValue) {
		int retVal = iVal;
		retVal &= ~bitValue;

		return retVal;
	}

	public static float floatScale(float value, int scale, float digitsFraction) {
		// new BigDecimal(float) takes the exact binary value of the float, so some decimal halves
		// such as x.xx5 may round down.
		BigDecimal bigDecimal = new BigDecimal(value);
		bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.floatValue();
	}
	


}
