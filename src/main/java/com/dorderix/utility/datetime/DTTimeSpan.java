/*
 * Holds a signed duration in milliseconds. It is built from a raw count, from hours, minutes and
 * seconds, or from the difference of two DTDateTime values, and is read back in whole seconds,
 * minutes, hours or days by truncating division.
 */
package com.dorderix.utility.datetime;

public class DTTimeSpan
{
    long m_millis;

    public DTTimeSpan()
    {
        m_millis = 0l;
    }

    public DTTimeSpan(long milliseconds)
    {
        m_millis = milliseconds;
    }

    /**
     * The DTUtils millisecond constants are long, so each product is computed in long arithmetic
     * and large hour counts do not overflow int.
     */
    public DTTimeSpan(int hours, int minutes, int seconds)
    {
        this(
        hours*DTUtils.MILLIS_PER_HOUR +
        minutes*DTUtils.MILLIS_PER_MINUTE +
        seconds*DTUtils.MILLIS_PER_SECOND);
    }

    /**
     * A null on either side gives a zero span, and an end earlier than the start gives a negative
     * span.
     */
    public DTTimeSpan(DTDateTime endTime, DTDateTime startTime)
    {
        if (endTime != null && startTime != null)
        {
            m_millis = endTime.getTime() - startTime.getTime();
        }
        else
        {
            m_millis = 0l;
        }
    }

    public DTTimeSpan(DTDateTime startTime)
    {
        this(DTDateTime.now(), startTime);
    }

    public String toString()
    {
        return ""+getTotalMinutes();
    }

    public long getTime()
    {
        return m_millis;
    }

    public long getTotalSeconds()
    {
        return m_millis/1000;
    }

    public long getTotalMinutes()
    {
        return m_millis / DTUtils.MILLIS_PER_MINUTE;
    }

    /**
     * Adds 30 seconds before dividing, so 89 s gives 119/60 = 1 and 90 s gives 120/60 = 2.
     */
    public long getRoundedMinutes()
    {
        return (getTotalSeconds() + 30)/60;
    }

    public long getTotalHours()
    {
        return m_millis/DTUtils.MILLIS_PER_HOUR;
    }

    public long getTotalDays()
    {
        return m_millis/DTUtils.MILLIS_PER_DAY;
    }
}
