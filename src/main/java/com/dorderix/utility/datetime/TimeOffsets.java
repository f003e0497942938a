/*
 * Holds the standard and DST offsets and the DST bounds that DTUtils uses to convert between UTC
 * and local time, all set once in the constructor with no setters.
 */
package com.dorderix.utility.datetime;

public class TimeOffsets
{
    /**
     * Offsets are in minutes. DTUtils treats the DST start as inclusive and the end as exclusive,
     * both as UTC times.
     */
    private int m_stdOffset;
    private DTDateTime m_startOfDst;
    private int m_dstOffset;
    private DTDateTime m_endOfDst;

    public TimeOffsets(int stdTimeOffset, DTDateTime startOfDstDate, int dstTimeOffset,DTDateTime endOfDstDate)
    {
        m_stdOffset = stdTimeOffset;
        m_startOfDst = startOfDstDate;
        m_dstOffset = dstTimeOffset;
        m_endOfDst = endOfDstDate;
    }

    public int getStdOffset()
    {
        return m_stdOffset;
    }

    public DTDateTime getStartOfDst()
    {
        return m_startOfDst;
    }

    public int getDstOffset()
    {
        return m_dstOffset;
    }

    public DTDateTime getEndOfDst()
    {
        return m_endOfDst;
    }
}
