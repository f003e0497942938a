/*
 * Callback-capable bus event reporting whether the OBC link is now connected and when the change
 * happened. The callback data string carries only the connected flag, not the time, so callers
 * that need the time must use getStateChangeTime.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class ObcConnectionChanged implements ICallbackEventData {
    public static final String EVENT_NAME = "ecmconnectedstatechanged";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_ELD_CONNECTED_STATE = "ecmconnected";

    private boolean mIsRelayConnected;
    private DTDateTime mStateChangedTime;

    /**
     * Basic Constructor for this class
     */
    public ObcConnectionChanged(boolean connectedState, DTDateTime stateChangeTime) {
        mIsRelayConnected = connectedState;
        mStateChangedTime = stateChangeTime;
    }

    public boolean isObcConnected() {
        return mIsRelayConnected;
    }

    public DTDateTime getStateChangeTime() {
        return mStateChangedTime;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        // Reads through isObcConnected rather than the field, so both paths report the same value;
        // for example, a disconnect gives false under the ecmconnected key.
        StringUtils.appendParameter(builder, KEY_ELD_CONNECTED_STATE, isObcConnected());
        return builder.toString();
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
