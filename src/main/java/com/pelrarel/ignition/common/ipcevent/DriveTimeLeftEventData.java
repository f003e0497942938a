/*
 * Carries a drive-time-left value and decides whether a callback fires for it. The body is one
 * parameter holding the value. canBeTriggered reads the callback argument as '+'-separated
 * thresholds and matches each against a two-value window ending at the threshold. The stored
 * triggered time makes the callback fire once per window, and it is cleared through
 * MobileApiDatabaseHelper when the value lies outside every window.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;
import com.pelrarel.ignition.application.api.utils.MobileApiDatabaseHelper;

public class DriveTimeLeftEventData extends IPCEventData
{
    private static final long serialVersionUID = 5432893479862592525L;
    public static final int DefaultEventVersion = 1;
    public static final String EventName = "drivetimeleft";
    public static final String KEY_DRIVE_TIME_LEFT = "drivetimeleft";

    /**
     * -1 marks a value never set.
     */
    private int mDriveTimeLeft = -1;

    public DriveTimeLeftEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public DriveTimeLeftEventData(int driveTimeLeft)
    {
        this();

        mDriveTimeLeft = driveTimeLeft;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_DRIVE_TIME_LEFT, mDriveTimeLeft);
        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        boolean triggered = false;

        String[] arguments = StringUtils.split(callbackEvent.getEventArgument(), '+');
        DTDateTime triggeredTime = callbackEvent.getTriggeredTime();

        for (String argument : arguments)
        {
            // Integer.parseInt throws NumberFormatException on an empty or non-numeric part, so
            // every '+'-separated piece must be an integer.
            int arg1len = Integer.parseInt(argument);
            // The window runs from the threshold down by one: threshold 60 matches values 59 and
            // 60.
            int arg1min = arg1len - 1;
            if (mDriveTimeLeft <= arg1len && mDriveTimeLeft >= arg1min)
            {
                triggered = true;
                break;
            }
        }

        // Inside a window with a stored time, the callback already fired, so it returns false
        // until the value leaves every window.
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
                // Resetting to null lets the next match fire again.
                MobileApiDatabaseHelper.getInstance().updateTriggeredTime(callbackEvent, null);
            }
        }

        return triggered;
    }
}
