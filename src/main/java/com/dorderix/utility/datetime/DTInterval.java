/*
 * Holds a start and an end DTDateTime and tells where a timestamp falls relative to them.
 * Containment is inclusive and treats a null end as open-ended, while a null start gives false;
 * the before and after checks are strict and return false for a null timestamp.
 */
package com.dorderix.utility.datetime;

public class DTInterval
{
    private final DTDateTime mStartTime;
    private final DTDateTime mEndTime;

    public DTInterval(DTDateTime startTime, DTDateTime endTime)
    {
        mStartTime = startTime;
        mEndTime = endTime;
    }

    public DTDateTime getStartTime()
    {
        return mStartTime;
    }

    public DTDateTime getEndTime()
    {
        return mEndTime;
    }

    public boolean containsTimestampInclusive(DTDateTime dateTime)
    {
        return (dateTime != null && dateTime.isBetweenPeriodInclusive(mStartTime, mEndTime));
    }

    public boolean startsBeforeTimestamp(DTDateTime dateTime)
    {
        // True only when the timestamp is strictly later than the start; an equal time gives
        // false.
        return dateTime != null && dateTime.isGreater(mStartTime);
    }

    public boolean endsBeforeTimestamp(DTDateTime dateTime)
    {
        return dateTime != null && dateTime.isGreater(mEndTime);
    }

    public boolean startsAfterTimestamp(DTDateTime dateTime)
    {
        return dateTime != null && dateTime.isLess(mStartTime);
    }

    public boolean endsAfterTimestamp(DTDateTime dateTime)
    {
        return dateTime != null && dateTime.isLess(mEndTime);
    }

    public DTTimeSpan asTimeSpan()
    {
        return new DTTimeSpan(mEndTime, mStartTime);
    }
}
