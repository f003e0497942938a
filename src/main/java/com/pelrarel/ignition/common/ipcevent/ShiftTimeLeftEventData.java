/*
 * Sends a driver's shift time left to callback subscribers, firing each subscription once each
 * time the value enters one of the thresholds in its argument. canBeTriggered reads the
 * subscription's stored triggered time and may clear it in the database; the handler sets that
 * time after a trigger.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

/**
 * This class handles Shift Time Left changes
 */
public class ShiftTimeLeftEventData extends IPCEventData
{
    public static final String EventName = "shifttimeleft";
    public static final int DefaultEventVersion = 1;

    public static final String KEY_SHIFT_TIME_LEFT = "shifttimeleft";

    private static final long serialVersionUID = -5756476714144417283L;

    /**
     * -1 is used when no value is given. It matches a threshold of 0, or -1, and an unparsable
     * threshold also becomes -1.
     */
    private int mShiftTimeLeft = -1;
    
    public ShiftTimeLeftEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public ShiftTimeLeftEventData(final int shiftTimeLeft)
    {
        this();
        mShiftTimeLeft = shiftTimeLeft;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_SHIFT_TIME_LEFT, mShiftTimeLeft);
        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        String[] thresholds = StringUtils.split(callbackEvent.getEventArgument(), '+');
        DTDateTime triggeredTime = callbackEvent.getTriggeredTime();
        boolean shouldTrigger = false;

        for (String thr: thresholds)
        {
            int threshold = StringUtils.toInt(thr, -1);
            // The pre-decrement turns each threshold into a two-value window. With the argument
            // "60+30", a value of 60 or 59 matches the first threshold and 30 or 29 the second; 45
            // matches neither.
            if (mShiftTimeLeft <= threshold && mShiftTimeLeft >= --threshold)
            {
                shouldTrigger = true;
                break;
            }
        }

        // A match triggers only while no triggered time is stored. A non-match clears the stored
        // time, which re-arms the subscription for the next match.
        if (shouldTrigger)
        {
            if (triggeredTime != null)
            {
                // Should trigger, but this callback was triggered already.
                shouldTrigger = false;
            }
        }
        else
        {
            if (triggeredTime != null)
            {
                // Shouldn't trigger, but this callback should be reset.
                MobileApiDatabaseHelper.getInstance().updateTriggeredTime(callbackEvent, null);
            }
        }

        return shouldTrigger;
    }
}
