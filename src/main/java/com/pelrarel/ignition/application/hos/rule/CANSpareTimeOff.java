/*
 * Holds Canadian spare time off as one entry per day, counted from a start day, copied from the
 * core data by setFromHosCoreData. A lookup turns a date into an array index by counting whole
 * days from the start day. setFromHosCoreData must run before getSpareTimeForDay or toString,
 * because the day array starts as null.
 */
package com.pelrarel.ignition.application.hos.rule;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.ruleresult.HOSCANSpareTimeOff;

/**
 * Canadian spare time off, kept per day starting from a start day,
 * as taken from the HOS core data.
 */
public class CANSpareTimeOff
{
    /**
     * Non-static inner class, so each entry needs an enclosing instance; it borrows the outer
     * convertDateTime.
     */
    public class SpareTimeForDay
    {
        private DTDateTime mDate;
        private int mEndOfDaySpareSecondsNeeded;
        private boolean mSmallResetUsedThisDay;

        public void setFromHosCoreData(HOSCANSpareTimeOff.HOSSpareTimeForDay coreData)
        {
            mDate = convertDateTime(coreData.getDate());
            mEndOfDaySpareSecondsNeeded = coreData.getEndOfDaySpareSecondsNeeded();
            mSmallResetUsedThisDay = coreData.isSmallResetUsedThisDay();
        }

        public int getEndOfDaySpareSecondsNeeded() { return mEndOfDaySpareSecondsNeeded; }
        public boolean isSmallResetUsedThisDay() { return mSmallResetUsedThisDay; }
    }

    private DTDateTime mStartDay;
    private SpareTimeForDay mDays[] = null;

    public CANSpareTimeOff()
    {
    }

    /**
     * Returns null for a null input, so missing dates stay null.
     */
    private DTDateTime convertDateTime(DateTime d)
    {
        DTDateTime retVal = null;
        if (d != null)
        {
            retVal = new DTDateTime(d.getYear(), d.getMonth(), d.getDay(), d.getHour(), d.getMinute(), d.getSecond());
        }
        return retVal;
    }

    public void setFromHosCoreData(HOSCANSpareTimeOff coreData)
    {
        mStartDay = convertDateTime(coreData.getStartDay());
        HOSCANSpareTimeOff.HOSSpareTimeForDay[] coreDays = coreData.getDays();
        // Replaced as a whole each call; an empty core array gives an empty table.
        SpareTimeForDay[] days = new SpareTimeForDay[coreDays.length];
        for (int i=0; i<coreDays.length; i++)
        {
            SpareTimeForDay day = new SpareTimeForDay();
            day.setFromHosCoreData(coreDays[i]);
            days[i] = day;
        }
        mDays = days;
    }

    public SpareTimeForDay getSpareTimeForDay(DTDateTime date)
    {
        SpareTimeForDay std = null;
        int d = getDateIndex(date);
        // A null date gives index -1, and dates before the start or past the last day give an
        // out-of-range index; both return null.
        if ((d >= 0) && (d < mDays.length))
        {
            std = mDays[d];
        }
        return std;
    }

    private int getDateIndex(DTDateTime d)
    {
        int retVal = -1;
        if (d != null)
        {
            // Any fractional day count is dropped by the int cast.
            retVal = (int)(new DTTimeSpan(d,mStartDay).getTotalDays());
        }
        return retVal;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<mDays.length; i++)
        {
            // Each entry prints its date with pattern "dd=", the needed seconds as rounded
            // minutes, "(R)" if a small reset was used, then ",  ".
            sb.append(mDays[i].mDate.toString("dd="));
            sb.append(StringUtils.minutesToPretty(DTUtils.getRoundedMinutes(mDays[i].getEndOfDaySpareSecondsNeeded()), true));
            if (mDays[i].mSmallResetUsedThisDay) { sb.append("(R)"); }
            sb.append(",  ");
        }
        return  sb.toString();
    }

}
