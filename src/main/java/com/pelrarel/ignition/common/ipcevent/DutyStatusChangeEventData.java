/*
 * Event data for a driver's duty status change, filled in one step by the constructor with the
 * change time, location text, location type, mode and selected status, plus a driver ID that goes
 * to the superclass. getBodyString writes these as keyed parameters and then appends the
 * superclass's driver data. canBeTriggered accepts every callback, so the event is never filtered.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class DutyStatusChangeEventData extends DriverBasedIPCEventData
{
    public static final String EventName = "dutystatuschange";
    public static final int DefaultEventVersion = 1;

    /**
     * Values meant for the location-type argument, named for GPS and manual entry; the constructor
     * stores whatever int it is given without checking it against these.
     */
    public static final int LocationTypeGPS = 0;
    public static final int LocationTypeManual = 1;
    private static final long serialVersionUID = 5742300453366504860L;

    public static final String KEY_DUTY_STATUS_CHANGE_TIME = "dt";
    public static final String KEY_SELECTED_DUTY_STATUS = "dutystatus";
    public static final String KEY_MODE = "mode";
    public static final String KEY_LOCATION_TYPE = "locationtype";
    public static final String KEY_LOCATION = "location";

    private DTDateTime mDutyStatusChangeTime;
    private int mSelectedDutyStatus;
    private int mMode;
    private int mLocationType;
    private String mLocation;

    /**
     * time must not be null, because getBodyString formats it later and would throw
     * NullPointerException.
     */
    public DutyStatusChangeEventData(DTDateTime time, String location, int locationType, int mode, int selectedDutyStatus, String driverId)
    {
        super(EventName, DefaultEventVersion, driverId);
        DTDateTime now = DTDateTime.now();
        mDutyStatusChangeTime = time;
        mLocation = location;
        mLocationType = locationType;
        mMode = mode;
        mSelectedDutyStatus = selectedDutyStatus;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder sb = new StringBuilder();
        // Parameter order is dt, dutystatus, mode, locationtype, location, then the driver data;
        // the change time is written as "yyyy-MM-dd HH:mm:ss".
        StringUtils.appendParameter(sb, KEY_DUTY_STATUS_CHANGE_TIME, mDutyStatusChangeTime.toString("yyyy-MM-dd HH:mm:ss"));
        StringUtils.appendParameter(sb, KEY_SELECTED_DUTY_STATUS, mSelectedDutyStatus);
        StringUtils.appendParameter(sb, KEY_MODE, mMode);
        StringUtils.appendParameter(sb, KEY_LOCATION_TYPE, mLocationType);
        StringUtils.appendParameter(sb, KEY_LOCATION, mLocation);
        appendDriverData(sb);
        return sb.toString();
    }

    public int getMode()
    {
        return mMode;
    }

    public int getSelectedDutyStatus()
    {
        return mSelectedDutyStatus;
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callback)
    {
        return true;
    }
}
