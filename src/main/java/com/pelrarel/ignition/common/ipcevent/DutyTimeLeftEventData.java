/*
 * Carries one remaining-duty-time number and decides whether a callback should fire for it.
 * canBeTriggered compares the number with each '+'-separated threshold in the callback's argument.
 * It fires only while the callback has no stored trigger time, and it clears that stored time once
 * the number lies outside every threshold window.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

public class DutyTimeLeftEventData extends IPCEventData
{
    public static final String EventName = "dutytimeleft";
    public static final int DefaultEventVersion = 1;
    public static final String KEY_DUTY_TIME_LEFT = "dutytimeleft";

    private static final long serialVersionUID = 737307868926705376L;

    /**
     * Stays -1 when the no-argument constructor is used; only the one-argument constructor sets
     * it.
     */
    private int mDutyTimeLeft = -1;


    public DutyTimeLeftEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public DutyTimeLeftEventData(int dutyTimeLeft)
    {
        this();
        mDutyTimeLeft = dutyTimeLeft;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder sb = new StringBuilder();
        StringUtils.appendParameter(sb, KEY_DUTY_TIME_LEFT, mDutyTimeLeft);
        return sb.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callback)
    {
        boolean isValid = false;

        String pattern = callback.getEventArgument();
        String[] eventArgs = StringUtils.split(pattern, '+');
        DTDateTime lastTriggeredTime = callback.getTriggeredTime();

        for (String value : eventArgs)
        {
            int triggerTime = StringUtils.toInt(value, -1);

            // Each window is [threshold-1, threshold]. With argument "30+60", a value of 29 or 30
            // matches the first token, while 31 matches neither token.
            if (mDutyTimeLeft <= triggerTime && mDutyTimeLeft >= triggerTime - 1)
            {
                //Trigger only if this event has not been triggered yet
                if (lastTriggeredTime == null)
                {
                    isValid = true;
                }

                // A match returns at once, so the stored trigger time is kept and later tokens are
                // not checked.
                return isValid;
            }
        }

        //Clear the stored triggered time
        if (lastTriggeredTime != null)
        {
            MobileApiDatabaseHelper.getInstance().updateTriggeredTime(callback, null);
        }

        return isValid;
    }

}
