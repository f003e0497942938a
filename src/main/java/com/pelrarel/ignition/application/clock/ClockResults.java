package com.pelrarel.ignition.application.clock;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;

public class ClockResults
{
    private static final String LOG_TAG = "ClockResults";
    
    // Events calculate
    private int mEventsWeeklyOnDutyTime;
    private int mEventsDailyOnDutyTime;

    /**
     * Used only by the get*OnDutyTime boundary checks. updateOnDuty and updateTodayOnDuty measure
     * from midnight instead.
     */
    private int mDayStartHour;
    
    private DTDateTime mNowCalcDateTimeLocal = null;
    /**
     * Create empty ClockResults.
     * @param nowCalcDateTimeLocal
     * @param dayStartHour
     */
    public ClockResults (DTDateTime nowCalcDateTimeLocal, int dayStartHour)
    {
        clear();
        
        mNowCalcDateTimeLocal = nowCalcDateTimeLocal;
    	mDayStartHour = dayStartHour;
    }
    
    /**
     * Clear time information.
     */
    public void clear()
    {
        mEventsWeeklyOnDutyTime = 0;
        mEventsDailyOnDutyTime = 0;
    }
    
    /**
     * Take in the driver log info and add to totals.
     * @param dutyStatus
     * @param logDateTimeStart
     * @param logDateTimeEnd
     */
    public void addTime( int dutyStatus, DTDateTime logDateTimeStart, DTDateTime logDateTimeEnd )
    {
        // Get the timespan in minutes
    	DTTimeSpan timeSpan = new DTTimeSpan(logDateTimeEnd, logDateTimeStart);
        // Truncated to whole minutes.
        int minutes = (int) timeSpan.getTotalMinutes();
        
        // only on duty (3) periods are counted
        if (dutyStatus == 3)
        {
            addPeriodOnDuty( minutes, logDateTimeStart, logDateTimeEnd );
        }
    }
    
    /**
     * Gets the weekly on duty time.
     * @return int - number of minutes the driver has been on duty of the previous 7 days.
     */
    public int getEventsWeeklyOnDutyTime()
    {
        return mEventsWeeklyOnDutyTime;
    }
    
    /**
     * Gets the daily on duty time.
     * @return int - number of minutes the driver has been on duty today.
     */
    public int getEventsDailyOnDutyTime()
    {
        return mEventsDailyOnDutyTime;
    }
    
    /**
     * Gets the daily on duty time.
     * @param dutyStatus
     * @return int - number of minutes the driver has been on duty today + current duty status values.
     */
    public int getDailyOnDutyTime(IDutyStatusDriverLogEntry dutyStatus)
    {
        if (dutyStatus != null)
        {
            DTDateTime eventDateTimeLocal = DTUtils.toLocal(dutyStatus.getTimestamp());
            // The event falls before the start of the current day, per mDayStartHour. If it is on
            // duty, count from day start to now; otherwise fall through to 0.
            if (mNowCalcDateTimeLocal.isGreaterDate(eventDateTimeLocal, mDayStartHour))
            {
                //This means event was yesterday activity, so only factor in "time left today".
                if (dutyStatus.getDutyStatus() == 3)
                {
                    DTDateTime dayStart = mNowCalcDateTimeLocal.getDayStart(mDayStartHour);
                    DTTimeSpan timeSpan = new DTTimeSpan(mNowCalcDateTimeLocal, dayStart);
                    int minutes = (int) timeSpan.getTotalMinutes();
                    Logger.get().v(LOG_TAG, "isGreater today, getDailyOnDutyTime: " + minutes);
                    // For example, day start hour 0 and now 14:30 gives 870 minutes.
                    return minutes; // day starts today.
                }
            }
            else
            {
                if (dutyStatus.getDutyStatus() == 3)
                {
                    // Closed intervals from the log plus the open on duty interval from the last
                    // event to now.
                    return (getEventsDailyOnDutyTime() + getFromEventEndToNowTime(dutyStatus));
                }
                else
                {
                    return getEventsDailyOnDutyTime();
                }
            }
        }
        return 0;
    }

    /**
     * Get the weekly on duty time.
     * @param dutyStatus
     * @return int - number of minutes the driver has been on duty this week + current duty status values.
     */
    public int getWeeklyOnDutyTime(IDutyStatusDriverLogEntry dutyStatus)
    {
        if (dutyStatus != null)
        {
            DTDateTime nowCalcDateTimeLocal = mNowCalcDateTimeLocal;
            // Six days back, so the window is today plus the six previous days.
            DTDateTime weekBack = nowCalcDateTimeLocal.getDateOffsetByDays(-6L);
            DTDateTime eventDateTimeLocal = DTUtils.toLocal(dutyStatus.getTimestamp());
            if (weekBack.isGreaterDate(eventDateTimeLocal, mDayStartHour))
            {
                //This means event was outside of seven days, so only factor in "time left today" + six days back.
                if (dutyStatus.getDutyStatus() == 3)
                {
                    DTDateTime dayStart = mNowCalcDateTimeLocal.getDayStart(mDayStartHour);
                    DTTimeSpan timeSpan = new DTTimeSpan(mNowCalcDateTimeLocal, dayStart);
                    int minutes = (int) timeSpan.getTotalMinutes();
                    Logger.get().v(LOG_TAG, "isGreater week, getWeeklyOnDutyTime: " + minutes + 8640);
                    // For example, day start hour 0 and now 10:00 gives 600 + 8640 = 9240 minutes.
                    return minutes + 8640; //time today, plus 6 days in minutes.
                }
            }
            else
            {
                if (dutyStatus.getDutyStatus() == 3)
                {
                    return (getEventsWeeklyOnDutyTime() + getFromEventEndToNowTime(dutyStatus));
                }
                else
                {
                    return getEventsWeeklyOnDutyTime();
                }
            }
        }

        return 0;
    }
    
    /**
     * Gets the duration between event end, and now time.
     * @param dutyStatus
     * @return int - number of minutes between last duty status & now.
     */
    public int getFromEventEndToNowTime(IDutyStatusDriverLogEntry dutyStatus)
    {
        int minutes = 0;
        if (dutyStatus != null)
        {
            // Calculate time since last event
            DTDateTime prevDateTime = dutyStatus.getTimestamp();
            // Measured against the current clock, not mNowCalcDateTimeLocal, so the value keeps
            // growing between recalculations.
            DTTimeSpan timeSpan = new DTTimeSpan(DTDateTime.now(), prevDateTime);
            minutes = (int) timeSpan.getTotalMinutes();
        }
        return minutes;
    }
    
    /**
     * Gets the consecutive duty time.
     * @param dutyStatus
     * @return int - number of minutes since the last duty status, or since day start when there is none
     */
    public int getConsecutiveTime(IDutyStatusDriverLogEntry dutyStatus)
    {
        int minutes = 0;
        if (dutyStatus != null)
        {
            minutes = getFromEventEndToNowTime(dutyStatus);
        }
        else
        {
            //Calculate time since day start
            DTDateTime dayStart = DTUtils.getDayStartInUtc(DTDateTime.now(), mDayStartHour);
            DTTimeSpan timeSpan = new DTTimeSpan(dayStart);
            minutes = (int)timeSpan.getTotalMinutes();
        }
        return minutes;
    }
    
    /**
     * Add On Duty Period
     * @param minutes
     * @param logDateTimeStart
     * @param logDateTimeEnd
     */
    private void addPeriodOnDuty( int minutes, DTDateTime logDateTimeStart, DTDateTime logDateTimeEnd )
    {
        updateOnDuty(minutes, mNowCalcDateTimeLocal, logDateTimeStart, logDateTimeEnd);
    }
    
    /**
     * Update total on duty time.
     * @param minutes
     * @param nowDateTimeLocal
     * @param logDateTimeStart
     * @param logDateTimeEnd
     */
    private void updateOnDuty(final int minutes, DTDateTime nowDateTimeLocal, DTDateTime logDateTimeStart, DTDateTime logDateTimeEnd)
    {
        // Check if the duration is todays
        int timeSinceMidnightMinutes = nowDateTimeLocal.getHour() * 60 + nowDateTimeLocal.getMinute();
        // today plus six previous days (8640 minutes)
        int timeSinceWeekBack = timeSinceMidnightMinutes + 8640;        
        DTDateTime endDate = nowDateTimeLocal;
        
        
        // Add the weekly time
        DTTimeSpan timeSpan = new DTTimeSpan(endDate, logDateTimeEnd);
        // if last event end is within the last week, add as weekly time
        if ((int) timeSpan.getTotalMinutes() <= timeSinceWeekBack)
        {
            timeSpan = new DTTimeSpan(endDate, logDateTimeStart);
            // if first event start is before the week start, adjust start to beginning of the week
            if ((int) timeSpan.getTotalMinutes() > timeSinceWeekBack)
            {
                DTDateTime startDate = endDate.getDateOffsetByMinutes(-timeSinceWeekBack);
                
                // Adjust the minutes to reflect only a portion of the week
                timeSpan = new DTTimeSpan(logDateTimeEnd, startDate);  
                // For example, with a 9240 minute window, a period that ends 9200 minutes ago and
                // started 9300 minutes ago adds 40 minutes.
                incrementWeekOnDutyTime((int) timeSpan.getTotalMinutes());
            }
            else
            {
                incrementWeekOnDutyTime(minutes);
            }            
        }   
        // Add today's time
        updateTodayOnDuty(minutes, nowDateTimeLocal, logDateTimeStart, logDateTimeEnd);        
    }
    
    /**
     * Adds time to todays on duty time.
     * @param minutes
     * @param nowDateTimeLocal
     * @param logDateTimeStart
     * @param logDateTimeEnd
     */
    private void updateTodayOnDuty(final int minutes, DTDateTime nowDateTimeLocal, DTDateTime logDateTimeStart, DTDateTime logDateTimeEnd)
    {
        // Check if the duration is todays
        int timeSinceMidnightMinutes = nowDateTimeLocal.getHour() * 60 + nowDateTimeLocal.getMinute();
          
        // Only count periods that end today
        DTTimeSpan timeSpan = new DTTimeSpan(nowDateTimeLocal, logDateTimeEnd);
        // Only periods that end after local midnight today count toward the daily total.
        if ((int)timeSpan.getTotalMinutes() <= timeSinceMidnightMinutes)
        {
            timeSpan = new DTTimeSpan(nowDateTimeLocal, logDateTimeStart);
            // A period crossing midnight is clipped. For example, 22:00 yesterday to 02:00 today
            // adds 120 minutes, not 240.
            if ((int)timeSpan.getTotalMinutes() > timeSinceMidnightMinutes)
            {
                DTDateTime dayStart = nowDateTimeLocal.getDateOffsetByMinutes(-timeSinceMidnightMinutes);
                
                // Adjust the minutes to reflect only a portion of the day
                timeSpan = new DTTimeSpan(logDateTimeEnd, dayStart);
                incrementTodayOnDutyTime((int)timeSpan.getTotalMinutes());
            }
            else
            {
                incrementTodayOnDutyTime(minutes);
            }
        }
    }
    
    /**
     * Increments the todays on duty minutes.
     * @param minutes
     */
    private void incrementTodayOnDutyTime(final int minutes)
    {
        mEventsDailyOnDutyTime += minutes;
    }
    
    /**
     * Increments the weekly on duty minutes. 
     * @param minutes
     */
    private void incrementWeekOnDutyTime(final int minutes)
    {
        mEventsWeeklyOnDutyTime += minutes;
    }
}
