/*
 * Sends the time to violation to callback subscribers, firing once per entry into any threshold
 * window listed in the subscription argument. canBeTriggered both decides delivery and, on a
 * non-match, resets the stored triggered time in the database; the handler stamps that time when a
 * trigger goes out.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

/**
 * This class handles Time To Violation changes
 */
public class TimeToViolationEventData extends IPCEventData
{
    public static final String EventName = "timetoviolation";
    public static final int DefaultEventVersion = 1;

    public static final String KEY_TIME_TO_VIOLATION = "timetoviolation";

    private static final long serialVersionUID = 4607177252131069790L;

    /**
     * -1 is kept when no value is given. A threshold of 0 or -1 covers it, and so does any
     * threshold text that fails to parse, because that text becomes -1.
     */
    private int mTimeToViolation = -1;
    
    public TimeToViolationEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public TimeToViolationEventData(final int timeToViolation)
    {
        this();
        mTimeToViolation = timeToViolation;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_TIME_TO_VIOLATION, mTimeToViolation);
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
            // Each threshold t accepts t or t-1 after the pre-decrement. For example, with the
            // argument "10+5", values 10, 9, 5 and 4 match, while 7 does not.
            if (mTimeToViolation <= threshold && mTimeToViolation >= --threshold)
            {
                shouldTrigger = true;
                break;
            }
        }

        // A stored triggered time blocks a repeat while the value stays inside a window. Falling
        // outside every window clears it, so the next entry fires again.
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
