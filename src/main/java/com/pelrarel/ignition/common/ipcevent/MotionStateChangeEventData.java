/*
 * Sends a vehicle's motion state to callback subscribers as a single boolean motionstate
 * parameter. canBeTriggered returns true, so every subscriber receives it.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class MotionStateChangeEventData extends IPCEventData
{
    public static final String EventName = "motionstatechange";
    public static final int DefaultEventVersion = 1;

    public static final String KEY_MOTION_STATE = "motionstate";

    private boolean mIsInMotion;

    /**
     * mIsInMotion keeps its default of false here, so a body built from this instance reports not
     * in motion.
     */
    public MotionStateChangeEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public MotionStateChangeEventData(final boolean inMotion)
    {
        this();
        mIsInMotion = inMotion;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_MOTION_STATE, mIsInMotion);
        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        return true;
    }
}
