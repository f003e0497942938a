/*
 * Immutable holder for one unassigned entry's status byte, event number and UVA-association flag;
 * the short constructor delegates to the full one, and compareTo orders entries by event number
 * only.
 */
package com.dorderix.obc.contract.entry;

/**
 * UnassignedEntryStatus: Data model class for sending Event status in response to Get UVA/UDP diagnostic message
 **/

public class UnassignedEntryStatus implements Comparable<UnassignedEntryStatus>
{
	private final byte mStatus;
	private final long mEventNumber;
	private final boolean mIsAssociatedUva;
	public static final int UNASSIGNED_ENTRY_STATUS_SIZE = 5;

    public UnassignedEntryStatus(byte status, long eventNumber)
	{
		// Defaults the UVA-association flag to false.
		this(status, eventNumber, false);
	}

	public UnassignedEntryStatus(byte status, long eventNumber, boolean isAssociatedUva)
	{
		mStatus = status;
		mEventNumber = eventNumber;
		mIsAssociatedUva = isAssociatedUva;
	}

	public byte getStatus()
	{
		return mStatus;
	}

	public long getEventNumber()
	{
		return mEventNumber;
	}

	public boolean isAssociatedUva()
	{
		return mIsAssociatedUva;
	}

	/**
	 * Compares explicitly instead of subtracting, so extreme long event numbers cannot overflow;
	 * event 7 against 9 gives -1, and equal numbers give 0 whatever the status or flag.
	 */
	@Override
	public int compareTo(UnassignedEntryStatus other)
	{
	    // Orders entries by event number
	    if (mEventNumber < other.mEventNumber)
        {
         return -1;
        }
         else if (mEventNumber > other.mEventNumber)
        {
         return 1;
        }
        else
        {
         return 0;
        }
	}
}
