/*
 * Provides shared time constants and static helpers for several jobs: converting between UTC and
 * local time, calendar arithmetic, clipping an interval to one day, rounding seconds to minutes,
 * and parsing strings into DTDateTime. The UTC and local conversions all read one static
 * TimeOffsets, which setTimeOffsets replaces as a whole. Parsing helpers fall back to a given
 * default, to the current time or to null when the input cannot be read.
 */
package com.dorderix.utility.datetime;

import com.dorderix.utility.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DTUtils
{
    public static final int HOURS_PER_DAY = 24;
    public static final int HOURS_PER_DAY_FROM_DST_SWITCH = 25;
    public static final int HOURS_PER_DAY_TO_DST_SWITCH = 23;
    public static final int MINUTES_PER_HOUR = 60;
    public static final int MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR;
    public static final int SECONDS_PER_MINUTE = 60;
    public static final int SECONDS_PER_HOUR = MINUTES_PER_HOUR * SECONDS_PER_MINUTE;
    public static final int SECONDS_PER_DAY = HOURS_PER_DAY * SECONDS_PER_HOUR;
    /**
     * MILLIS_PER_DAY works out to 86,400,000. Because these are long, expressions such as days *
     * MILLIS_PER_DAY are evaluated in long arithmetic.
     */
    public static final long MILLIS_PER_SECOND = 1000l;
    public static final long MILLIS_PER_HALF_SECOND = MILLIS_PER_SECOND / 2l;
    public static final long MILLIS_PER_QUARTER_SECOND = MILLIS_PER_SECOND / 4l;
    public static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * SECONDS_PER_MINUTE;
    public static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * MINUTES_PER_HOUR;
    public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * HOURS_PER_DAY;
    public static final String UTC_TIMEZONE = "UTC";

    private static final String TIME_ZONE_FORMAT_HOUR_ONLY = "%02d:00"; //hour only.

    /**
     * Read by toLocal, fromLocal, getCurrentTimeZone and the day-start helpers, and replaced only
     * through setTimeOffsets.
     */
    private static TimeOffsets mTimeOffsets;

    /**
     * The same instant, 30 days back, is used as both the DST start and the DST end. Every time is
     * then either before the start or at or after the end, so until setTimeOffsets is called the
     * standard offset of 0 minutes applies and toLocal returns its input time.
     */
    static
    {
        DTDateTime timeProvider = DTDateTime.now().getDateOffsetByDays(-30);
        setTimeOffsets(0,timeProvider,0,timeProvider);
    }

    private DTUtils() { }


    public static String notNullStr(DTDateTime dateTime)
    {
        return dateTime == null ? "" : dateTime.toString();
    }

    /**
     * Uses the same fallback to the current time that toLocal and fromLocal apply to a null
     * argument.
     */
    public static DTDateTime notNull(DTDateTime dateTime)
    {
        return dateTime == null ? DTDateTime.now() : dateTime;
    }

    /**
     * Maps 1 to 12 to English three-letter abbreviations; any other value, including 0, yields
     * "???".
     */
    public static String monthName3Char(int iMonth)
    {
        String sRetval = "???";
        switch (iMonth)
        {
            case 1:
                sRetval = "Jan";
                break;
            case 2:
                sRetval = "Feb";
                break;
            case 3:
                sRetval = "Mar";
                break;
            case 4:
                sRetval = "Apr";
                break;
            case 5:
                sRetval = "May";
                break;
            case 6:
                sRetval = "Jun";
                break;
            case 7:
                sRetval = "Jul";
                break;
            case 8:
                sRetval = "Aug";
                break;
            case 9:
                sRetval = "Sep";
                break;
            case 10:
                sRetval = "Oct";
                break;
            case 11:
                sRetval = "Nov";
                break;
            case 12:
                sRetval = "Dec";
                break;
            default:
                break;
        }
        return (sRetval);
    }

    public static DTDateTime getMinDate()
    {
        return new DTDateTime(1970, 1, 1, 0, 0, 0);
    }

    /**
     * Offsets are in minutes, since the conversions multiply them by MILLIS_PER_MINUTE. DST
     * applies from dstStart inclusive to dstEnd exclusive, and both bounds are compared against
     * UTC times.
     */
    public static void setTimeOffsets(int stdOffset,DTDateTime dstStart,int dstOffset,DTDateTime dstEnd)
    {
        mTimeOffsets = new TimeOffsets(stdOffset,dstStart,dstOffset,dstEnd);
    }

    public static TimeOffsets getTimeOffsets()
    {
        return mTimeOffsets;
    }

    /**
     * Uses the DST offset only when utc lies in [start, end); otherwise it uses the standard
     * offset. For example, with std 60 and dst 120, a utc time inside DST becomes utc + 120 min.
     */
    public static DTDateTime toLocal(DTDateTime utc)
    {
        if (utc == null)
        {
            utc = DTDateTime.now();
        }

        long offset = (utc.isLess(mTimeOffsets.getStartOfDst()) || utc.isGreaterEq(mTimeOffsets.getEndOfDst()))
            ? mTimeOffsets.getStdOffset()
            : mTimeOffsets.getDstOffset();
        offset *= MILLIS_PER_MINUTE;
        return new DTDateTime(utc.getTime() + offset);
    }

    /**
     * Converts Utc to local time using specified hours offset (negative for west direction).
     */

    public static DTDateTime toLocal(DTDateTime utc, float utcOffset)
    {
        DTDateTime utcDateTimeProvider = utc;
        if (utcDateTimeProvider == null)
        {
            utcDateTimeProvider = DTDateTime.now();
        }

        // The hour offset goes through float, so fractional zones work: -3.5 gives -12,600,000 ms.
        return new DTDateTime(utcDateTimeProvider.getTime() + (long)(utcOffset * MILLIS_PER_HOUR));
    }

    /**
     * Resolves the local hour that repeats at the end of DST as DST time.
     */
    public static DTDateTime fromLocal(DTDateTime local)
    {
        return fromLocal(local, true);
    }

    public static DTDateTime fromLocal(DTDateTime local, boolean inDstIfUndefined)
    {
        DTDateTime local2 = local;
        if (local2 == null)
        {
            local2 = DTDateTime.now();
        }

        // dst start/end is converted to local time to make comparison in local time
        DTDateTime dstStart = new DTDateTime(mTimeOffsets.getStartOfDst().getTime() + mTimeOffsets.getStdOffset() * MILLIS_PER_MINUTE);
        // The DST end is converted with both offsets because, when the DST offset is larger, local
        // times between dstEndStd and dstEndDst occur twice. For example, with std 60, dst 120 and
        // DST ending at 01:00 UTC, local 02:00–03:00 repeats.
        DTDateTime dstEndStd = new DTDateTime(mTimeOffsets.getEndOfDst().getTime() + mTimeOffsets.getStdOffset() * MILLIS_PER_MINUTE);
        DTDateTime dstEndDst = new DTDateTime(mTimeOffsets.getEndOfDst().getTime() + mTimeOffsets.getDstOffset() * MILLIS_PER_MINUTE);

        // The standard offset applies before the local DST start, from dstEndDst on, and inside
        // the repeated hour when inDstIfUndefined is false. In the example above, local 02:30 maps
        // to 00:30 UTC when the flag is true and to 01:30 UTC when it is false. The offsets are
        // negated because going from local time to UTC subtracts them.
        long offset =
            (local2.isLess(dstStart) || local2.isGreaterEq(dstEndDst)
                || (local2.isGreaterEq(dstEndStd) && !inDstIfUndefined))
            ? -mTimeOffsets.getStdOffset()
            : -mTimeOffsets.getDstOffset();

        offset *= MILLIS_PER_MINUTE;
        return new DTDateTime(local2.getTime() + offset);
    }

    /**
     * Return current time zone which is stdoffset when out of dst, dst offset when in dst
     *
     * @return current timezone, given in hours and fractions of hour (negative for west direction)
     */

    public static float getCurrentTimeZone(DTDateTime utc)
    {
        // utc must not be null here. It uses the same DST test as toLocal, and the minutes are
        // divided into hours, so 90 returns 1.5.
        long offset = (utc.isLess(mTimeOffsets.getStartOfDst()) || utc.isGreaterEq(mTimeOffsets.getEndOfDst()))
            ? mTimeOffsets.getStdOffset()
            : mTimeOffsets.getDstOffset();

        return ((float)offset) / 60f;
    }

    /**
     * The sign is added separately and the absolute value is formatted, because "%02d" alone would
     * print -5 as "-5". So -5 gives "-05:00" and 3 gives "03:00".
     */
    public static String getFormattedTimeZone(int stdOffset)
    {
        String format = "";
        if (stdOffset < 0)
        {
            format += '-';
        }

        format += TIME_ZONE_FORMAT_HOUR_ONLY;
        return String.format(format, Math.abs(stdOffset));
    }

    public static DTDateTime getDayStartInUtc(DTDateTime localReferenceTime, int offsetInMins)
    {
        // Converts to local time with the global offsets, takes getDayStart there with the minute
        // offset, and converts back, so the day boundary follows local time rather than UTC.
        return fromLocal(toLocal(localReferenceTime).getDayStart(offsetInMins));
    }

    public static DTDateTime getDayStartInUtc(DTDateTime localReferenceTime, int dayOffset, int dayStartOffsetInMins)
    {
        // The day shift happens in local time before converting back, so the result is converted
        // with the offset that applies at the shifted date.
        return fromLocal(toLocal(localReferenceTime).getDayStart(dayStartOffsetInMins).getDateOffsetByDays(dayOffset));
    }

    public static long millisecondsOfYear(int year)
    {
        // 337 is 365 minus February's 28 days, so a leap year totals 366 days.
        int days = (isLeapYear(year))? 29: 28;
        // days of all months except February
        days += 337;

        return days * MILLIS_PER_DAY;
    }

    /**
     * A month number outside 1 to 12 gives 0 rather than an error.
     */
    public static long millisecondsOfMonth(int year, int month)
    {
        long days;
        switch (month)
        {
            case 2:
                days = isLeapYear(year)? 29: 28;
                break;

            case 4:
            case 6:
            case 9:
            case 11:
                days = 30;
                break;

            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                days = 31;
                break;

            default:
                days = 0;
        }

        return (days * MILLIS_PER_DAY);
    }

    public static long millisecondsOfDay(int hours, int minutes, int seconds)
    {
        return hours * MILLIS_PER_HOUR +
               minutes * MILLIS_PER_MINUTE +
               seconds * MILLIS_PER_SECOND;
    }

    /**
     * Adds the full months before month and the full days before day, giving the offset from the
     * start of the year. For example, 1 March in a non-leap year is 31 + 28 = 59 days.
     */
    public static long millisecondsTillDate(int year, int month, int day)
    {
        long value = 0;
        for (int i=1; i<month; i++)
        {
            value += millisecondsOfMonth(year, i);
        }

        // day - 1 is an int, but MILLIS_PER_DAY is long, so the product is computed as long.
        value += (day - 1) * MILLIS_PER_DAY;
        return value;
    }

    /**
     * Applies the Gregorian rule from the strongest divisor down: 2000 is a leap year, 1900 is
     * not, and 1996 is.
     */
    public static boolean isLeapYear(int year)
    {
        boolean divisibleBy400 = ((year % 400) == 0);
        if (divisibleBy400)
        {
            return true;
        }

        boolean divisibleBy100 = ((year % 100) == 0);
        if (divisibleBy100)
        {
            return false;
        }

        boolean divisibleBy4 = ((year % 4) == 0);
        return divisibleBy4;
    }

    /**
     * Clips the interval to the window from dateOfDayProvider to its getNextDay() and returns the
     * overlap in rounded minutes. Any null argument, or no overlap, gives 0. For example, with a
     * window starting at 00:00, an interval from 23:00 the previous day to 01:00 is clipped to
     * 00:00–01:00 and returns 60.
     */
    public static int extractDailyMinutes(DTDateTime startDateTime, DTDateTime endDateTime,
                                          DTDateTime dateOfDayProvider)
    {
        if (dateOfDayProvider == null || startDateTime == null || endDateTime == null)
        {
            return 0;
        }

        long minutes = 0;

        DTDateTime nextDayProvider = dateOfDayProvider.getNextDay();
        // An overlap needs the end strictly after the window start and the start strictly before
        // the window end, so an interval that only touches the window counts as none.
        if ((endDateTime.isGreater(dateOfDayProvider)) && (startDateTime.isLess(nextDayProvider)))
        {
            if (startDateTime.isLess(dateOfDayProvider))
            {
                // Only the local parameter copies are reassigned; the caller's references are
                // unchanged.
                startDateTime = dateOfDayProvider;
            }

            if (endDateTime.isGreater(nextDayProvider))
            {
                endDateTime = nextDayProvider;
            }

            minutes = new DTTimeSpan(endDateTime, startDateTime).getRoundedMinutes();
        }

        return (int)minutes;
    }

    /**
     * Clips the interval the same way as extractDailyMinutes, but returns truncated seconds, and
     * the long result is cast to int.
     */
    public static int extractDailySeconds(DTDateTime startDateTime, DTDateTime endDateTime,
                                          DTDateTime dateOfDayProvider)
    {
        if (dateOfDayProvider == null || startDateTime == null || endDateTime == null)
        {
            return 0;
        }

        long seconds = 0;

        DTDateTime nextDayProvider = dateOfDayProvider.getNextDay();
        if ((endDateTime.isGreater(dateOfDayProvider)) && (startDateTime.isLess(nextDayProvider)))
        {
            if (startDateTime.isLess(dateOfDayProvider))
            {
                startDateTime = dateOfDayProvider;
            }

            if (endDateTime.isGreater(nextDayProvider))
            {
                endDateTime = nextDayProvider;
            }

            seconds = new DTTimeSpan(endDateTime, startDateTime).getTotalSeconds();
        }

        return (int)seconds;
    }

    /** converts a Calendar object to a string */
    public static String cal2Str(Calendar c)
    {
        StringBuilder msSb = new StringBuilder();
        if (c != null)
        {
            msSb.append(c.get(Calendar.YEAR));
            msSb.append("-");
            // Calendar.MONTH is zero-based, hence the +1. None of the fields are zero-padded.
            msSb.append(c.get(Calendar.MONTH) + 1);
            msSb.append("-");
            msSb.append(c.get(Calendar.DAY_OF_MONTH));
            msSb.append(" ");
            msSb.append(c.get(Calendar.HOUR_OF_DAY));
            msSb.append(":");
            msSb.append(c.get(Calendar.MINUTE));
            msSb.append(":");
            msSb.append(c.get(Calendar.SECOND));
        }
        else
        {
            msSb.append("null");
        }
        return msSb.toString();
    }

    /** Format is yyyyMMddHHmmss */
    public static DTDateTime fromDTCompactString(String dt)
    {
        // Removes spaces, dashes, colons, slashes and the letter 'T', leaving only the digits of a
        // well-formed value.
        String temp = dt;
        temp = StringUtils.replace(temp, " ", "");
        temp = StringUtils.replace(temp, "-", "");
        temp = StringUtils.replace(temp, ":", "");
        temp = StringUtils.replace(temp, "/", "");
        temp = StringUtils.replace(temp, "T", "");
        // A 12-digit value is read as having a two-digit year and gets the prefix "20".
        if (temp.length() == 12)
        {
            temp = "20" + temp;
        }
        DTDateTime dodt = null;
        // Any other length after this step returns null. The 14 digits are rebuilt as "yyyy-MM-dd
        // HH:mm:ss" for the DTDateTime(String) constructor.
        if (temp.length() == 14)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(temp.substring(0, 4));
            sb.append("-");
            sb.append(temp.substring(4, 6));
            sb.append("-");
            sb.append(temp.substring(6, 8));
            sb.append(" ");
            sb.append(temp.substring(8, 10));
            sb.append(":");
            sb.append(temp.substring(10, 12));
            sb.append(":");
            sb.append(temp.substring(12, 14));
            // Prints the input and the rebuilt string to standard output each time a value is
            // reformatted.
            System.out.println(dt + " => " + sb.toString());

            dodt = new DTDateTime(sb.toString());
        }
        return dodt;
    }


    /**
     * Looks up key=value in a ';'-separated list through StringUtils.getValueStartingWith and
     * parses the value. An absent, empty or unparseable value returns inDefaultValue. A key
     * "start" is searched as "start=", and a key already ending in "=" is used unchanged.
     */
    public static DTDateTime getParseValue(String inValue, String inKey, DTDateTime inDefaultValue)
    {
        String keyWithEqualChar;
        String retvalstr;
        boolean isMalformed = false;
        DTDateTime dateTime = null;
        DTDateTime resultDateTime = inDefaultValue;

        if (inKey.endsWith("="))
        {
            keyWithEqualChar = inKey;
        }
        else
        {
            keyWithEqualChar = inKey + "=";
        }

        retvalstr = com.dorderix.utility.StringUtils.getValueStartingWith(inValue, keyWithEqualChar, ";", "");

        if (com.dorderix.utility.StringUtils.hasContent(retvalstr))
        {
            // A new DTDateTime is the target that fromString fills in; its initial current-time
            // value is replaced when parsing succeeds.
            dateTime = DTDateTime.now();

            // fromString reports a malformed value through its return value
            isMalformed = !dateTime.fromString(retvalstr);

            if (!isMalformed)
            {
                resultDateTime = dateTime;
            }
        }

        return resultDateTime;
    }

    /**
     * Returns defaultDateTime when fromString reports failure or throws any exception.
     */
    public static DTDateTime toDateTime(String strVal, DTDateTime defaultDateTime)
    {
        try
        {
            DTDateTime dt = DTDateTime.now();
            if (dt.fromString(strVal))
            {
                defaultDateTime = dt;
            }
        }
        catch (Exception e)
        {
            // no action
        }

        return defaultDateTime;
    }


    /** Returns seconds left to elapse. Can be negative if the interval was exceeded. Will be positive if interval has not elapsed yet. */
    public static int getSecondsLeft(DTDateTime timeStarted, int totalNumberOfSeconds)
    {
        // timeStarted must not be null. Elapsed time is truncated to whole seconds, so a start 100
        // s ago with 60 s total gives -40.
        DTDateTime now = DTDateTime.now();
        long millisecondsElapsed = now.getTime() - timeStarted.getTime();
        long intervalSeconds = millisecondsElapsed/1000;
        int secondsLeft = (int)(totalNumberOfSeconds - intervalSeconds);

        return secondsLeft;
    }

    /** Rounds seconds to the next minute if 30 s or more are extra */
    public static int getRoundedMinutes(int totalNumberOfSeconds)
    {
        // For example, 89 s gives 1 and 90 s gives 2.
        int seconds = totalNumberOfSeconds;
        int minutes = seconds / SECONDS_PER_MINUTE;
        int residualSeconds = seconds % SECONDS_PER_MINUTE;
        if (residualSeconds >= SECONDS_PER_MINUTE/2)
        {
            minutes++;
        }

        return minutes;
    }

    /** Truncates seconds from minutes */
    public static int getTruncatedMinutes(int totalNumberOfSeconds)
    {
        // Plain integer division, so 119 s gives 1.
        int minutes = totalNumberOfSeconds/60;

        return minutes;
    }

    /** Seconds left are ceiled to next whole minute */
    public static int getCeilingMinutes(int totalNumberOfSeconds)
    {
        // Adding 59 before dividing rounds up: 0 gives 0, 60 gives 1 and 61 gives 2.
        int minutes = (totalNumberOfSeconds + 59)/60;

        return minutes;
    }

    /**
     * A time of 0 milliseconds counts as unset, the same as null.
     */
    public static boolean isEmptyTime(DTDateTime dateTime)
    {
        return (dateTime == null || dateTime.getTime() == 0);
    }

    /**
     * Parses inTime with the pattern in UTC. Empty input or a ParseException yields the current
     * time, not null. An invalid pattern makes SimpleDateFormat throw IllegalArgumentException,
     * which is not caught.
     */
    public static DTDateTime getDTDateTime(String inTime, String inFormat)
    {
        DTDateTime returnValue = null;
        SimpleDateFormat dateFormatter;
        Date date;

        try
        {
            if(StringUtils.hasContent(inTime))
            {
                dateFormatter = new SimpleDateFormat(inFormat);
                // Without this line the pattern would be read in the JVM's default time zone.
                dateFormatter.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));
                date = dateFormatter.parse(inTime);

                if( date != null )
                {
                    returnValue = new DTDateTime(date.getTime());
                }
            }
            else
            {
                return DTDateTime.now();
            }
        }
        catch(ParseException pe)
        {
            return DTDateTime.now();
        }

        return returnValue;
    }

    /**
     * Works like the two-argument form, but month and day names in the pattern are matched using
     * inLocale.
     */
    public static DTDateTime getDTDateTime(String inTime, String inFormat, Locale inLocale)
    {
        DTDateTime returnValue = null;
        SimpleDateFormat dateFormatter;
        Date date;

        try
        {
            if(StringUtils.hasContent(inTime))
            {
                dateFormatter = new SimpleDateFormat(inFormat, inLocale);
                dateFormatter.setTimeZone(TimeZone.getTimeZone(UTC_TIMEZONE));

                date = dateFormatter.parse(inTime);

                if( date != null )
                {
                    returnValue = new DTDateTime(date.getTime());
                }
            }
            else
            {
                return DTDateTime.now();
            }
        }
        catch(ParseException pe)
        {
            return DTDateTime.now();
        }

        return returnValue;
    }

    /**
     * Checks bounds only; the day is not compared with the length of any month.
     */
    public static boolean isValidDay(int day)
    {
        return day >= 1 && day <= 31;
    }

    public static boolean isValidHour(int hour)
    {
        return hour >= 0 && hour <= 23;
    }

    public static boolean isValidMonth(int month)
    {
        return month >= 1 && month <= 12;
    }
}
