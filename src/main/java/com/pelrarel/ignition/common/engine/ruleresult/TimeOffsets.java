package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * Holds DST offset data and times.
 */
@SuppressWarnings("WeakerAccess")
public class TimeOffsets {
	
	/**
	 * The adjustment time when the DST starts
	 */
	private DateTime mStartOfDst;
	
	/**
	 * The adjustment time when the DST ends
	 */
	private DateTime mEndOfDst;
	
	/**
	 * The DST offset (adjustment to the standard offset)
	 */
	private int mDstOffset;
	
	/**
	 * The standard offset
	 */
	private int mStdOffset;
	
	/**
	 * Getter for the date/time that DST starts
	 * @return Returns the start of DST (adjustment) date/time
	 */
	public DateTime getStartOfDst() {
		// Null until set. A new instance carries no DST transition times.
		return mStartOfDst;
	}

	/**
	 * Setter for the date/time that DST starts
	 * @param startOfDst the start of DST (adjustment) date/time to set
	 */
	public void setStartOfDst(DateTime startOfDst) {
		// Nothing checks that the start falls before the end or that the two are in the same year.
		mStartOfDst = startOfDst;
	}

	/**
	 * Getter for the date/time that DST ends
	 * @return Returns the end of DST (adjustment) date/time
	 */
	public DateTime getEndOfDst() {
		return mEndOfDst;
	}

	/**
	 * Setter for the date/time that DST ends
	 * @param endOfDst the end of DST (adjustment) date/time to set
	 */
	public void setEndOfDst(DateTime endOfDst) {
		mEndOfDst = endOfDst;
	}

	/**
	 * Getter for the DST offset (adjustment from normal)
	 * @return Returns the offset
	 */
	public int getDstOffset() {
		// Starts at 0, so an unset instance reads as no DST adjustment. This value is separate
		// from the standard offset, not added to it here.
		return mDstOffset;
	}

	/**
	 * Setter for the DST offset (adjustment from normal)
	 * @param dstOffset the DST offset to set
	 */
	public void setDstOffset(int dstOffset) {
		// Stored as given. No unit or range is enforced, so callers must use the same unit as the
		// standard offset.
		mDstOffset = dstOffset;
	}

	/**
	 * Getter for the STD offset (normal offset)
	 * @return Returns the offset
	 */
	public int getStdOffset() {
		// Starts at 0 until set. It is separate from the DST offset and not combined with it here.
		return mStdOffset;
	}

	/**
	 * Setter for the STD offset (normal offset)
	 * @param stdOffset the normal offset to set
	 */
	public void setStdOffset(int stdOffset) {
		mStdOffset = stdOffset;
	}
}
