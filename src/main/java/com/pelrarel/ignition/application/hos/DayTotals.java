package com.pelrarel.ignition.application.hos;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

/**
 * Per-duty-status time totals for one period, indexed by status 0 to 3.
 */
public class DayTotals
{
    private long mTotalSeconds[] = new long[4];
    private long mTotalMinutes[] = new long[4];

    /**
     * Constructor for the DayTotals.
     * The day totals are zeroed upon construction.
     */
    public DayTotals()
    {
        zeroTotals();
    }

    /**
     * Calculates the duty status totals for the day containing the given time.
     */
    public void calculate(List<IDriverLogEntry> eventList, DTDateTime atTime, int lastDutyStatus,
                            int dayStartHour)
    {
        calculate(eventList, atTime, lastDutyStatus, null, null, dayStartHour);
    }

    /**
     * Calculates the duty status totals for the given period; a null start or end
     * defaults to the start or end of the day containing the given time.
     */
    public void calculate(List<IDriverLogEntry> eventList, DTDateTime atTime, int lastDutyStatus,
                            DTDateTime dayStart, DTDateTime dayEnd, int dayStartHour)
    {
        if ((eventList != null)
                && (atTime != null)
                && (DutyStatus.isValid(lastDutyStatus)))
        {
            // Minutes are only adjusted to whole day hours when the default day bounds are used
            boolean isDefaultDayPeriod = (dayStart == null) && (dayEnd == null);

            if (dayStart == null)
            {
                // The default day runs from the local day start at dayStartHour, converted back to
                // UTC. The end is the day end plus one second, making it exclusive.
                dayStart = DTUtils.fromLocal(DTUtils.toLocal(atTime).getDayStart(dayStartHour));
            }

            if (dayEnd == null)
            {
                dayEnd = DTUtils.fromLocal(DTUtils.toLocal(atTime).getDayEnd(dayStartHour).getDateOffsetBySeconds(1));
            }

            zeroTotals();

            DTDateTime startTime = dayStart;
            DTDateTime endTime = null;
            int prevStatus = lastDutyStatus;

            for (IDriverLogEntry event : eventList)
            {
                DTDateTime eventTime = event.getTimestamp();

                // Events without a timestamp are not skipped; they fall through to the type check.
                if ((eventTime != null) && !eventTime.isBetweenPeriodInclusive(dayStart, dayEnd))
                {
                    continue;
                }

                // Duty status change event
                if (event.getEventType() == 41)
                {
                    IDutyStatusDriverLogEntry ds = (IDutyStatusDriverLogEntry) event;
                    int newStatus = ds.getDutyStatus();
                    endTime = ds.getTimestamp();

                    // The span runs from startTime to endTime, with the later time passed as the
                    // first argument.
                    DTTimeSpan dtStatusSpan = new DTTimeSpan(endTime, startTime);
                    addSeconds(dtStatusSpan.getTotalSeconds(), prevStatus);
                    startTime = ds.getTimestamp();
                    prevStatus = newStatus;
                }
            }

            DTDateTime now = DTDateTime.now();
            boolean isAtTimeToday = DTUtils.toLocal(atTime)
                    .isSameDate(DTUtils.toLocal(now), dayStartHour);

            // For a past day the last status runs to dayEnd; for today it runs only to now.
            endTime = (!isAtTimeToday && (dayEnd != null)) ? dayEnd : now;
            DTTimeSpan finalStatusSpan = new DTTimeSpan(endTime, startTime);
            addSeconds(finalStatusSpan.getTotalSeconds(), prevStatus);
            updateMinutesFromSeconds();
            // Topping up is done only for a complete past default day, so today's totals are not
            // padded to the full length of the day.
            if (!isAtTimeToday && isDefaultDayPeriod)
            {
                adjustMinuteTotalsToGetDayHours(dayStart, dayEnd);
            }
        }
    }

    /**
     * Zero the total seconds and minutes.
     */
    public void zeroTotals()
    {
        for (int i = 0; i < mTotalSeconds.length; i++)
        {
            mTotalSeconds[i] = 0L;
            mTotalMinutes[i] = 0L;
        }
    }

    /**
     * Add seconds to the duty status total for a day.
     * 
     * @param seconds The number of total seconds in a day for the specified duty status.
     * @param dutyStatus The duty status value to associate with the total seconds.
     */
    public void addSeconds(long seconds, int dutyStatus)
    {
        // Negative statuses are not guarded and would throw ArrayIndexOutOfBoundsException.
        if (dutyStatus < mTotalSeconds.length)
        {
            mTotalSeconds[dutyStatus] += seconds;
        }
    }

    /**
     * Goes through each duty status and truncates the total seconds to a total minutes for the
     * day.
     */
    public void updateMinutesFromSeconds()
    {
        for (int i = 0; i < mTotalMinutes.length; i++)
        {
            // Adds to, rather than replaces, the minute totals, so calling this twice without
            // zeroTotals doubles them. The cast to int overflows for spans of roughly 68 years or
            // more.
            mTotalMinutes[i] += DTUtils.getTruncatedMinutes((int) getTotalSeconds(i));
        }
    }

    /**
     * Adjusts the off duty minute total so that the minute totals of all duty statuses
     * add up to the length of the day.
     * 
     * @param dayStart The start of the day.
     * @param dayEnd The end of the day.
     */
    public void adjustMinuteTotalsToGetDayHours(DTDateTime dayStart, DTDateTime dayEnd)
    {
        long totalMinutes = 0L;

        for (int i = 0; i < mTotalMinutes.length; i++)
        {
            totalMinutes += getTotalMinutes(i);
        }

        DTTimeSpan dayTs = new DTTimeSpan(dayEnd, dayStart);
        long dayMinutes = dayTs.getTotalMinutes();

        if (totalMinutes != dayMinutes)
        {
            // The remainder goes to status 0. For example, 500 + 300 + 600 + 20 minutes on a
            // 1440-minute day adds 20 minutes to status 0, making up for the whole minutes lost by
            // truncating each status separately.
            mTotalMinutes[0] += (dayMinutes - totalMinutes);
        }
    }

    /**
     * Get the total number of seconds calculated from the last set of DriverLog events for a
     * specific duty status.
     * 
     * @param dutyStatus The duty status to retrieve the number of calculated total seconds from.
     * @return The total time in seconds for the specified duty status.
     */
    public long getTotalSeconds(int dutyStatus)
    {
        return (((dutyStatus) >= 0) && ((dutyStatus) < mTotalSeconds.length)) ? mTotalSeconds[(dutyStatus)]
                : 0L;
    }

    /**
     * Get the total number of minutes calculated from the last set of DriverLog events for a
     * specific duty status.
     * 
     * @param dutyStatus The duty status to retrieve the number of calculated total minutes from.
     * @return The total time in minutes for the specified duty status.
     */
    public long getTotalMinutes(int dutyStatus)
    {
        return (((dutyStatus) >= 0) && ((dutyStatus) < mTotalMinutes.length)) ? mTotalMinutes[(dutyStatus)]
                : 0L;
    }
}
