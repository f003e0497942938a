/*
 * Carries a driver's low-duty-time warning to callback subscribers as a warning type code and a
 * remaining duty time, written with the driver data into a parameter body string. A static helper
 * maps a duty cycle and a remaining time to one of the four warning codes. canBeTriggered returns
 * true, so every subscriber receives the event.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class LowDutyTimeEventData extends DriverBasedIPCEventData
{
    public static final String EventName = "lowdutytime";
    public static final int DefaultEventVersion = 1;

    /**
     * The four codes pair a 30 or 60 minute warning with the daily (cycle 1) or weekly (cycle 2)
     * check used in getWarningTypeByRemainingTime.
     */
    public static final int WARNINGTYPE_30MINUTES_DAILY = 1;
    public static final int WARNINGTYPE_60MINUTES_DAILY = 2;
    public static final int WARNINGTYPE_30MINUTES_WEEKLY = 3;
    public static final int WARNINGTYPE_60MINUTES_WEEKLY = 4;

    public static final String KEY_WARNING_TYPE = "warningtype";
    public static final String KEY_DUTY_TIME_REMAINING = "dutytimeremaining";

    private static final long serialVersionUID = -8547263534259693871L;

    private int mWarningType;
    private int mDutyTimeRemaining;

    public LowDutyTimeEventData(final int warningType, final int dutyTimeRemaining, final String driverId)
    {
        super(EventName, DefaultEventVersion, driverId);
        this.mWarningType = warningType;
        this.mDutyTimeRemaining = dutyTimeRemaining;
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        return true;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_WARNING_TYPE, mWarningType);
        StringUtils.appendParameter(bodyString, KEY_DUTY_TIME_REMAINING, mDutyTimeRemaining);
        // Driver fields follow the warning fields, so the body lists warningtype, then
        // dutytimeremaining, then whatever appendDriverData adds.
        appendDriverData(bodyString);
        return bodyString.toString();
    }

    /**
     * Get Warning Type by RemainingTime(60 minutes or 30minutes) and DutyCycle Type
     */
    public static int getWarningTypeByRemainingTime(int cycle,int remainingTime)
    {
        // Stays -1 unless the cycle is 1 or 2 and the time is exactly 60 or 30. For example, cycle
        // 2 with 45 returns -1, and cycle 2 with 30 returns 3.
        int mWarningType  = -1;
        if(cycle == 1 /*daily*/)
        {
            if(remainingTime == 60)
            {
                mWarningType = WARNINGTYPE_60MINUTES_DAILY;
            }else if(remainingTime == 30)
            {
                mWarningType = WARNINGTYPE_30MINUTES_DAILY;
            }
        }else if(cycle == 2/*weekly*/)
        {
            if(remainingTime == 60)
            {
                mWarningType = WARNINGTYPE_60MINUTES_WEEKLY;
            }else if(remainingTime == 30)
            {
                mWarningType = WARNINGTYPE_30MINUTES_WEEKLY;
            }
        }

        return mWarningType;
    }
}
