/*
 * Warning event for low remaining drive time, filled in one step with a warning type, the
 * remaining time and a driver ID that goes to the superclass. getBodyString writes warningtype and
 * drivetimeremaining and then appends the driver data. canBeTriggered accepts every callback.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class LowDriveTimeEventData extends DriverBasedIPCEventData
{
    public static final String EventName = "lowdrivetime";
    public static final int DefaultEventVersion = 1;

    public static final int WARNINGTYPE_30MINUTES = 1;
    public static final int WARNINGTYPE_60MINUTES = 2;

    private static final long serialVersionUID = -8045309568463317363L;
    public static final String KEY_WARNING_TYPE = "warningtype";
    public static final String KEY_DRIVE_TIME_REMAINING = "drivetimeremaining";

    private int mWarningType;
    private int mDriveTimeRemaining;

    /**
     * warningType is stored unchecked; getWarningTypeByRemainingTime can derive it from the
     * remaining time.
     */
    public LowDriveTimeEventData(int warningType, int driveTimeRemaining, String driverId)
    {
        super(EventName, DefaultEventVersion, driverId);
        mWarningType = warningType;
        mDriveTimeRemaining = driveTimeRemaining;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder sb = new StringBuilder();
        StringUtils.appendParameter(sb, KEY_WARNING_TYPE, mWarningType);
        StringUtils.appendParameter(sb, KEY_DRIVE_TIME_REMAINING, mDriveTimeRemaining);

        appendDriverData(sb);
        return sb.toString();
    }

    /**
     * Only exact matches count: 60 gives 2, 30 gives 1, and any other value, such as 45 or 29,
     * gives -1.
     */
    public static int getWarningTypeByRemainingTime(int remainingTime)
    {
        int warningType = -1;

        if(remainingTime == 60)
            warningType = WARNINGTYPE_60MINUTES;
        else if(remainingTime == 30)
            warningType = WARNINGTYPE_30MINUTES;

        return warningType;
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callback)
    {
        return true;
    }
}
