/*
 * Carries a consecutive time-off count and decides whether a registered callback should fire for
 * it. The body is one parameter holding the count. canBeTriggered reads the callback's argument as
 * '+'-separated interval starts and fires when the count lies in any two-value interval
 * start..start+1. The callback's stored triggered time makes it fire once per stay inside an
 * interval. Leaving every interval resets that time to null through MobileApiDatabaseHelper.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

public class ConsecutiveTimeOffEventData extends IPCEventData {
    private static final long serialVersionUID = -3564426308534700250L;
    public static final int DefaultEventVersion = 1;
    public static final String EventName = "consecutivetimeoff";
    public static final String KEY_CONSECUTIVE_TIME_OFF = "consecutivetimeoff";

    /**
     * -1 marks a value that was never set, as after the no-argument constructor.
     */
    private int mConsecutiveTimeOff = -1;

    public ConsecutiveTimeOffEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public ConsecutiveTimeOffEventData(int consecutiveTimeOff)
    {
        this();

        mConsecutiveTimeOff = consecutiveTimeOff;
    }

    @Override
    public String getBodyString() {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_CONSECUTIVE_TIME_OFF, mConsecutiveTimeOff);
        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent) {
        boolean triggered = false;

        // An argument such as "10+30" yields two interval starts, 10 and 30.
        String[] arguments = StringUtils.split(callbackEvent.getEventArgument(), '+');
        DTDateTime triggeredTime = callbackEvent.getTriggeredTime();

        for (String argument : arguments)
        {
            // The -1 passed as the second argument is used as the default for this conversion.
            int consecutiveTimeOffIntervalStart = StringUtils.toInt(argument, -1);
            // Both ends are inclusive: with argument "10", counts 10 and 11 match and 12 does not.
            int consecutiveTimeOffIntervalEnd = consecutiveTimeOffIntervalStart + 1;  // Arguments are contiguous +1 intervals

            // The first matching interval ends the loop; later ones cannot change the result.
            if (mConsecutiveTimeOff >= consecutiveTimeOffIntervalStart && mConsecutiveTimeOff <= consecutiveTimeOffIntervalEnd)
            {
                triggered = true;
                break;
            }
        }

        // Inside an interval, a non-null triggered time blocks a repeat firing until the count
        // leaves all intervals.
        if (triggered)
        {
            if (triggeredTime != null)
            {
                // Already triggered for this interval
                return false;
            }
        }
        else
        {
            if (triggeredTime != null)
            {
                // Clearing the stored time means the next entry into any interval returns true
                // again.
                MobileApiDatabaseHelper.getInstance().updateTriggeredTime(callbackEvent, null);
            }
        }

        return triggered;
    }
}
