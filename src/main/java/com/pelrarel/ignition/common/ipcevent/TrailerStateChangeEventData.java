/*
 * Reports a trailer being hooked or dropped to callback subscribers as name, id and state
 * parameters. canBeTriggered returns true, so every subscriber receives it.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class TrailerStateChangeEventData extends IPCEventData
{
    public static final String EventName = "trailerstatechange";
    public static final int DefaultEventVersion = 1;

    private static final String KEY_TRAILER_NAME = "trailername";
    private static final String KEY_TRAILER_ID = "trailerid";
    private static final String KEY_TRAILER_STATE = "trailerstate";

    /**
     * The body sends the state's ordinal, so Dropped is 0 and Hooked is 1; reordering or inserting
     * constants changes the values subscribers receive.
     */
    public enum State
    {
        Dropped,
        Hooked
    }

    private String mName;
    private String mId;
    private State mState;

    /**
     * All three fields stay null here. getBodyString needs mState set, because it calls ordinal()
     * on it.
     */
    public TrailerStateChangeEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public TrailerStateChangeEventData(final String name, final String id, final State state)
    {
        this();
        this.mName = name;
        this.mId = id;
        this.mState = state;
    }

    @Override
    public String getBodyString()
    {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_TRAILER_NAME, mName);
        StringUtils.appendParameter(bodyString, KEY_TRAILER_ID, mId);
        StringUtils.appendParameter(bodyString, KEY_TRAILER_STATE, mState.ordinal());
        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent)
    {
        return true;
    }
}
