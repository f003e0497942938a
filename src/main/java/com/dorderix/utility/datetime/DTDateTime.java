package com.dorderix.utility.datetime;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.contract.IOsUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A UTC timestamp truncated to whole seconds, stored both as epoch millis and as components;
 * equality and ordering use only the millis.
 */
public class DTDateTime implements Serializable, Comparable<DTDateTime>
{
    public static final long serialVersionUID = 1L;
    private long mSystemTimeMillis;
    /**
     * Holds the year, month (1-12), day, hour, minute and second that match mSystemTimeMillis,
     * except in the Date constructor, where they are in the given zone.
     */
    private DTComponents mDtc = null;

    private static IOsUtils mOsUtils;
    private static boolean mMonotonicClockDiagnosticOverride;

    private static boolean mTimeCorrectionEnabled = true;
    private static boolean mUseMonotonicClock = true;

    //
    // Epoch milliseconds at which the monotonic count started (current time minus monotonic count at init).
    //
    private static long mUnixEpochToBootMillis;

    /**
     * If init was never called, the time falls back to epoch 0 plus any correction.
     */
    public DTDateTime()
    {
        long millis = 0;
        if (isUseMonotonicClock() && mOsUtils != null)
        {
            // Always in UTC
            millis = mUnixEpochToBootMillis + mOsUtils.getMonotonicCount();
        }
        else if (mOsUtils != null)
        {
            millis = mOsUtils.getCurrentTime();
        }

        // The correction fix is in seconds, so it is scaled to millis before the millisecond
        // portion is dropped.
        mSystemTimeMillis = zeroMillisecondPortion(mTimeCorrectionEnabled ?
                millis + (TimeCorrection.getCorrectionFix() * 1000L) : millis);

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.setTimeInMillis(mSystemTimeMillis);
        setComponentsPartsOnly(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    public DTDateTime(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
        setFromComponents(iYear, iMonth, iDay, iHour, iMinute, iSecond);
    }

    public DTDateTime(long time)
    {
        setTime(time);
    }

    public DTDateTime(DTDateTime dt)
    {
        setFromComponents(dt.getComponents());
        mSystemTimeMillis = dt.getTime();
    }

    public DTDateTime(String providedString)
    {
        fromString(providedString);
    }

    /**
     * The millis stay absolute, but the components come from timeZoneID, or from the default zone
     * when it is empty, so getters can differ from getTime.
     */
    public DTDateTime(Date date, String timeZoneID)
    {
        mSystemTimeMillis = zeroMillisecondPortion(date.getTime());
        Calendar calendar;
        if (StringUtils.hasContent(timeZoneID))
        {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneID));
        }
        else
        {
            calendar = Calendar.getInstance();
        }

        calendar.clear();
        calendar.setTime(date);
        setComponentsPartsOnly(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
    }

    public DTDateTime(Date date)
    {
        this(date, null);
    }

    public DTDateTime(DTComponents dtComponents)
    {
        this(dtComponents.year, dtComponents.month, dtComponents.day, dtComponents.hour, dtComponents.minute, dtComponents.second);
    }

    /**
     * Must run before nowOnMobile or nowOnMobileLocal, which dereference mOsUtils without a null
     * check.
     */
    public static void init(IOsUtils utils)
    {
        mOsUtils = utils;

        updateUnixEpochToBootMillis(utils.getCurrentTime());
    }

    private static void updateUnixEpochToBootMillis(long currentTime)
    {
        // Later times are this offset plus the monotonic count, so wall-clock changes after init
        // have no effect on them.
        mUnixEpochToBootMillis = currentTime - mOsUtils.getMonotonicCount();
    }

    /**
     * reports whether time correction is enabled or not
     *
     * @return true if time correction is enabled
     */
    public static boolean isTimeCorrectionEnabled()
    {
        return mTimeCorrectionEnabled;
    }

    /**
     * set to true to enable time correction
     *
     * @param enableTimeCorrection true to enable time correction
     */
    public static void setEnableTimeCorrection(boolean enableTimeCorrection)
    {
        mTimeCorrectionEnabled = enableTimeCorrection;
    }

    public static boolean isUseMonotonicClock()
    {
        return mUseMonotonicClock;
    }

    /**
     * Allows to turn off/on the monotonic clock.  A call with isDiagnosticMode false sets an override
     * after which calls with isDiagnosticMode true are ignored.
     *
     * @param useMonotonicClock flag to set the use of the monotonic clock
     * @param isDiagnosticMode  flag to indicate if this is set in diagnostic mode
     */
    public static void setUseMonotonicClock(boolean useMonotonicClock, boolean isDiagnosticMode)
    {
        // A non-diagnostic call latches the override for good, so diagnostic calls can never undo
        // it.
        if (isDiagnosticMode)
        {
            if (mMonotonicClockDiagnosticOverride)
            {
                return;
            }
        }
        else
        {
            mMonotonicClockDiagnosticOverride = true;
        }

        mUseMonotonicClock = useMonotonicClock;
    }

    /**
     * Creates a new DTDateTime initialized to "now" in UTC, with time correction applied when enabled.
     *
     * @return DTDateTime for "now"
     */
    public static DTDateTime now()
    {
        return new DTDateTime();
    }

    /**
     * Uses either the monotonic count or the current time based on flag
     *
     * @return the current time in DateTime format
     */
    public static DTDateTime nowOnMobile()
    {
        // THIS will _always_ be in UTC

        long timeToUse;
        // Unlike now(), no time correction is applied and milliseconds are not dropped before
        // construction.
        if (isUseMonotonicClock())
        {
            timeToUse = mUnixEpochToBootMillis + mOsUtils.getMonotonicCount();
        }
        else
        {
            timeToUse = mOsUtils.getCurrentTime();
        }
        return new DTDateTime(new Date(timeToUse), "UTC");
    }

    /**
     * Returns the current time in the default time zone
     *
     * @return the current local time in DateTime format
     */
    public static DTDateTime nowOnMobileLocal()
    {
        long timeToUse;
        if (isUseMonotonicClock())
        {
            timeToUse = mUnixEpochToBootMillis + mOsUtils.getMonotonicCount();
        }
        else
        {
            timeToUse = mOsUtils.getCurrentTime();
        }
        return new DTDateTime(new Date(timeToUse), null);
    }

    /**
     * Integer division truncates toward zero, so negative times round up toward the epoch.
     */
    private long zeroMillisecondPortion(long timeToZero)
    {
        return ((timeToZero / 1000) * 1000);
    }

    /**
     * Returns true only when a y-M-d date part was found; state is reset to zero first, so a
     * failed parse leaves an empty value.
     */
    public boolean fromString(String providedString)
    {
        boolean isCompatible = false;

        int iYear = 0;
        int iMonth = 0;
        int iDay = 0;
        int iHour = 0;
        int iMinute = 0;
        int iSecond = 0;

        mSystemTimeMillis = 0;
        mDtc = new DTComponents();

        if (StringUtils.isEmpty(providedString))
        {
            return false;
        }

        if (providedString.contains("-")) // Date and time format (yyyy-M-d h:m:s)
        {
            try
            {
                String[] temp = StringUtils.split(providedString, ' ');

                if (temp.length > 0) // Date
                {
                    String[] dates = StringUtils.split(temp[0], '-');
                    if (dates.length == 3)
                    {
                        iYear = StringUtils.toInt(dates[0], 0);
                        iMonth = StringUtils.toInt(dates[1], 0);
                        iDay = StringUtils.toInt(dates[2], 0);
                        isCompatible = true;
                    }
                }

                if (temp.length > 1) // Time
                {
                    String[] times = StringUtils.split(temp[1], ':');
                    // A time with only one field is ignored and leaves hour and minute at 0.
                    if (times.length >= 2)
                    {
                        iHour = StringUtils.toInt(times[0], 0);
                        iMinute = StringUtils.toInt(times[1], 0);
                    }

                    if (times.length >= 3)
                    {
                        iSecond = StringUtils.toInt(times[2], 0);
                    }
                }
            } catch (NumberFormatException ex)
            {
                System.err.println(ex.getMessage());
            }

            setFromComponents(iYear, iMonth, iDay, iHour, iMinute, iSecond);
        }
        else
        { // milliseconds since the epoch
            // Any string without '-' is read as epoch millis; an unparsable one gives 0.
            long time = StringUtils.toLong(providedString, 0);
            setTime(time);
        }
        return isCompatible;
    }

    public long getTime()
    {
        return mSystemTimeMillis;
    }

    public void setTime(long time)
    {
        mSystemTimeMillis = zeroMillisecondPortion(time);

        //Update the components value
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.setTimeInMillis(mSystemTimeMillis);
        mDtc = new DTComponents();
        mDtc.year = cal.get(Calendar.YEAR);
        mDtc.month = cal.get(Calendar.MONTH) + 1;
        mDtc.day = cal.get(Calendar.DAY_OF_MONTH);
        mDtc.hour = cal.get(Calendar.HOUR_OF_DAY);
        mDtc.minute = cal.get(Calendar.MINUTE);
        mDtc.second = cal.get(Calendar.SECOND);
    }

    public long getTotalSeconds()
    {
        return getTime() / 1000;
    }

    /**
     * Calendar is lenient by default, so out-of-range fields roll over in the millis while the
     * components keep the raw values.
     */
    public final void setFromComponents(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
        //Update the internal time value
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        // Calendar months are 0 - 11, while the components use 1 - 12.
        cal.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);
        mSystemTimeMillis = zeroMillisecondPortion(cal.getTimeInMillis());

        setComponentsPartsOnly(iYear, iMonth, iDay, iHour, iMinute, iSecond);
    }

    private void setComponentsPartsOnly(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
        //Update the components value in the behind-the-scenes DTC
        if (mDtc == null)
        {
            mDtc = new DTComponents();
        }

        mDtc.year = iYear;
        mDtc.month = iMonth;
        mDtc.day = iDay;
        mDtc.hour = iHour;
        mDtc.minute = iMinute;
        mDtc.second = iSecond;
    }

    private void setFromComponents(DTComponents dt)
    {
        setFromComponents(dt.year, dt.month, dt.day, dt.hour, dt.minute, dt.second);
    }

    public String toUniversalString()
    {
        StringBuilder sb = new StringBuilder(19);

        sb.append(mDtc.year);
        sb.append("-");

        if (mDtc.month < 10)
        {
            sb.append("0");
        }
        sb.append(mDtc.month);
        sb.append("-");

        if (mDtc.day < 10)
        {
            sb.append("0");
        }

        sb.append(mDtc.day);
        sb.append(" ");

        if (mDtc.hour < 10)
        {
            sb.append("0");
        }

        sb.append(mDtc.hour);
        sb.append(":");

        if (mDtc.minute < 10)
        {
            sb.append("0");
        }

        sb.append(mDtc.minute);
        sb.append(":");

        if (mDtc.second < 10)
        {
            sb.append("0");
        }

        sb.append(mDtc.second);

        return sb.toString();
    }

    @Override
    public String toString()
    {
        return toUniversalString();
    }

    public String toString(String symbolDef)
    {
        // The "ap" check is made before the replacements, because the later "a"-free passes would
        // otherwise not see it.
        boolean is12HourClock = symbolDef.contains("ap");

        String pm = "AM";
        int hh = mDtc.hour;
        if (is12HourClock)
        {
            if (hh >= 12)
            {
                hh -= 12; // Catches 12 - 23
                pm = "PM";
            }

            if (hh == 0)
            {
                hh = 12; // Catches 0000 hours
            }
        }

        //NOTE: MMM returns the three letter month text
        String strRet = StringUtils.replace(symbolDef, "yyyy", String.valueOf(mDtc.year));
        strRet = StringUtils.replace(strRet, "MMM", "\u0001");
        strRet = StringUtils.replace(strRet, "MM", StringUtils.twoDigit(mDtc.month));
        strRet = StringUtils.replace(strRet, "dd", StringUtils.twoDigit(mDtc.day));
        // HH uses hh as well, so on a 12-hour pattern it shows the 12-hour value.
        strRet = StringUtils.replace(strRet, "HH", StringUtils.twoDigit(hh));
        strRet = StringUtils.replace(strRet, "hh", StringUtils.twoDigit(hh));
        strRet = StringUtils.replace(strRet, "mm", StringUtils.twoDigit(mDtc.minute));
        strRet = StringUtils.replace(strRet, "ss", StringUtils.twoDigit(mDtc.second));

        // "yy" comes after "yyyy" so that the four-digit year is filled in first.
        strRet = StringUtils.replace(strRet, "yy", StringUtils.twoDigit(mDtc.year % 100));
        strRet = StringUtils.replace(strRet, "M", String.valueOf(mDtc.month));
        strRet = StringUtils.replace(strRet, "d", String.valueOf(mDtc.day));
        strRet = StringUtils.replace(strRet, "h", String.valueOf(hh));
        strRet = StringUtils.replace(strRet, "m", String.valueOf(mDtc.minute));
        strRet = StringUtils.replace(strRet, "s", String.valueOf(mDtc.second));
        strRet = StringUtils.replace(strRet, "\u0001", DTUtils.monthName3Char(mDtc.month));

        // If pattern contains "ap" then return 12 hour clock date
        if (is12HourClock)
        {
            strRet = StringUtils.replace(strRet, "ap", pm);
        }

        return strRet;
    }

    public DTComponents getComponents()
    {
        // Returns the live components object, so changes made by a caller alter this instance.
        return mDtc;
    }

    public int getYear()
    {
        return mDtc.year;
    }

    public int getMonth()
    {
        return mDtc.month;
    }

    public int getDay()
    {
        return mDtc.day;
    }

    public int getHour()
    {
        return mDtc.hour;
    }

    public int getMinute()
    {
        return mDtc.minute;
    }

    public int getSecond()
    {
        return mDtc.second;
    }

    public boolean isEq(final DTDateTime dateTime)
    {
        return getTime() == dateTime.getTime();
    }

    public boolean isGreater(final DTDateTime dateTime)
    {
        return getTime() > dateTime.getTime();
    }

    public boolean isGreaterEq(final DTDateTime dateTime)
    {
        return getTime() >= dateTime.getTime();
    }

    public boolean isLess(final DTDateTime dateTime)
    {
        return getTime() < dateTime.getTime();
    }

    public boolean isLessEq(final DTDateTime dateTime)
    {
        return getTime() <= dateTime.getTime();
    }

    /**
     * Both times are shifted to the start of their working day, so with a start hour of 4, 03:00
     * counts as the previous day.
     */
    public boolean isSameDate(final DTDateTime dateTime, final int theDayStartHours)
    {
        DTDateTime otherDateTime = dateTime.getDayStart(theDayStartHours);
        DTDateTime thisDateTime = this.getDayStart(theDayStartHours);
        return thisDateTime.isEq(otherDateTime);
    }

    public boolean isSameCalendarDate(DTDateTime dateTime)
    {
        return mDtc.day == dateTime.getDay() && mDtc.month == dateTime.getMonth() && mDtc.year == dateTime.getYear();

    }

    public static DTDateTime trimTime(DTDateTime dateTime)
    {
        return new DTDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);
    }

    public boolean isGreaterDate(DTDateTime dateTime, int dayStartHours)
    {
        DTDateTime otherDateTime = dateTime.getDayStart(dayStartHours);
        DTDateTime thisDateTime = this.getDayStart(dayStartHours);
        return thisDateTime.isGreater(otherDateTime);
    }

    public boolean isGreaterEqDate(DTDateTime dateTime, int dayStart)
    {
        DTDateTime otherDateTime = dateTime.getDayStart(dayStart);
        return this.getDayStart(dayStart).isGreaterEq(otherDateTime);
    }

    public boolean isLessDate(DTDateTime dateTime, int dayStartHours)
    {
        DTDateTime otherDateTime = dateTime.getDayStart(dayStartHours);
        DTDateTime thisDateTime = this.getDayStart(dayStartHours);
        return thisDateTime.isLess(otherDateTime);
    }

    public boolean isLessEqDate(DTDateTime dateTime, int dayStartHours)
    {
        DTDateTime otherDateTime = dateTime.getDayStart(dayStartHours);
        return this.getDayStart(dayStartHours).isLessEq(otherDateTime);

    }

    public DTDateTime getPreviousDay()
    {
        return getDateOffsetByDays(-1L);
    }

    public DTDateTime getNextDay()
    {
        return getDateOffsetByDays(1L);
    }

    public int getDiffInDays(final DTDateTime dateTime)
    {
        return (int) getDiff(dateTime, 86400000L);
    }

    public int getDiffInMinutes(final DTDateTime dateTime)
    {
        return (int) getDiff(dateTime, 60000L);
    }

    public int getDiffInSeconds(final DTDateTime dateTime)
    {
        return (int) getDiff(dateTime, 1000L);
    }

    public int getDiffInHours(final DTDateTime dateTime)
    {
        return (int) (getDiff(dateTime, 3600000L));
    }

    /**
     * The quotient is cast to int here, so spans beyond the int range wrap even though a long is
     * returned.
     */
    private long getDiff(final DTDateTime dateTime, final long millis)
    {
        return (int) ((this.getTime() - dateTime.getTime()) / millis);
    }

    public DTDateTime getDayStart(int dayStartHours)
    {
        // A start hour of 0 to 23 is assumed; values out of that range roll over through the
        // lenient Calendar.
        DTDateTime newDate = new DTDateTime(this.getYear(), this.getMonth(), this.getDay(), dayStartHours, 0, 0);
        if (newDate.isGreater(this))
        {
            // This time is before the day start hour, so it belongs to the previous day
            newDate = newDate.getPreviousDay();
        }
        return newDate;
    }

    public DTDateTime getDayEnd(int dayStartHour)
    {
        DTDateTime dateTime = this.getDayStart(dayStartHour);
        // 86399 seconds is one day less one second, the last whole second of that working day.
        return dateTime.getDateOffsetBySeconds(86399L);
    }

    public static DTDateTime getCalendarDayStart(DTDateTime dateTime)
    {
        return new DTDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 0, 0, 0);
    }

    public static DTDateTime getCalendarDayEnd(DTDateTime dateTime)
    {
        return new DTDateTime(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay(), 23, 59, 59);
    }

    public DTDateTime getDateOffsetByDays(long days)
    {
        // Adds a fixed 24 hours of millis; the value is UTC, so there is no DST to account for.
        long time = this.getTime() + (days * 86400000L);
        return new DTDateTime(time);
    }

    public DTDateTime getDateOffsetByHours(long hours)
    {
        long time = this.getTime() + (hours * 3600000L);
        return new DTDateTime(time);
    }

    public DTDateTime getDateOffsetByMinutes(long minutes)
    {
        long time = this.getTime() + (minutes * 60000L);
        return new DTDateTime(time);
    }

    public DTDateTime getDateOffsetBySeconds(long seconds)
    {
        long time = this.getTime() + (seconds * 1000L);
        return new DTDateTime(time);
    }

    public DTDateTime getDateOffsetByTimeSpan(DTTimeSpan span)
    {
        long time = span.getTime();
        return new DTDateTime(this.getTime() + time);
    }

    public boolean isLeapYear()
    {
        return DTUtils.isLeapYear(this.getYear());
    }

    /**
     * Changes this instance in place and returns it for chaining.
     */
    public DTDateTime trimSeconds()
    {
        mDtc.second = 0;
        setFromComponents(mDtc);

        return this;
    }

    /**
     * True for a value that was never set or that came from a failed parse, where every component
     * is zero.
     */
    public boolean isEmpty()
    {
        return mDtc == null
                || (mDtc.year == 0 && mDtc.month == 0 && mDtc.day == 0 && mDtc.hour == 0 && mDtc.minute == 0 && mDtc.second == 0);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Comparable Interface
    // /////////////////////////////////////////////////////////////////////////
    @Override
    public int compareTo(DTDateTime o)
    {
        // Comparing the sign of the difference avoids the int overflow a cast of the long would
        // cause.
        long diff = this.getTime() - o.getTime();
        if (diff < 0)
        {
            return -1;
        }
        else if (diff > 0)
        {
            return 1;
        }

        return 0;
    }

    /**
     * A null end means the period is open-ended; a null start always gives false.
     */
    public boolean isBetweenPeriodInclusive(DTDateTime startDate, DTDateTime endDate)
    {
        if (startDate != null && endDate == null)
        {
            return isGreaterEq(startDate);
        }
        else if (startDate != null)
        {
            return isGreaterEq(startDate) && isLessEq(endDate);
        }

        return false;
    }

    public boolean isBetweenPeriod(DTDateTime startDate, DTDateTime endDate)
    {
        if (startDate != null && endDate == null)
        {
            return isGreater(startDate);
        }
        else if (startDate != null)
        {
            return isGreater(startDate) && isLess(endDate);
        }

        return false;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof DTDateTime)
        {
            return isEq((DTDateTime) o);
        }
        return false;
    }

    /**
     * Hashes the millis, to match equals, which compares getTime.
     */
    @Override
    public int hashCode()
    {
        return (int) (mSystemTimeMillis ^ (mSystemTimeMillis >>> 32));
    }
}
