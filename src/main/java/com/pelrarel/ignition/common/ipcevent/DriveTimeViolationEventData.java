/*
 * Reports a drive-time violation with a type code, a start time and the driver it concerns. The
 * body lists type, start time, then the driver id and primary flag added by
 * DriverBasedIPCEventData.appendDriverData. canBeTriggered always returns true.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class DriveTimeViolationEventData extends DriverBasedIPCEventData
{
    private static final long serialVersionUID = -2230551860761347718L;
    public final static int DefaultEventVersion = 1;
    public static final String EventName = "drivetimeviolation";
    public static final String KEY_TYPE = "type";
    public static final String KEY_VIOLATION_START_TIME = "violationstarttime";

    private int mType;
    private DTDateTime mViolationStartTime;

    /**
     * The driver id is passed to the superclass, which also works out the primary-driver flag from
     * it.
     */
    public DriveTimeViolationEventData(int type, DTDateTime violationStartTime, String driverId)
    {
        super(EventName, DefaultEventVersion, driverId);

        mType = type;
        mViolationStartTime = violationStartTime;
    }

    @Override
    public String getBodyString() {

        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_TYPE, mType);
        // violationStartTime must not be null, since toString() is called on it directly.
        StringUtils.appendParameter(bodyString, KEY_VIOLATION_START_TIME, mViolationStartTime.toString());
        appendDriverData(bodyString);

        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent) {
        // No arguments are associated with this event
        return true;
    }
}
