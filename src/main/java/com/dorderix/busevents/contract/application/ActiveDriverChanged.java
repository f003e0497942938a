/*
 * Callback event naming the new active driver: it reports the event name activedriverchanged,
 * version 1, and a data string built from a single keyed parameter holding the driver ID.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

public class ActiveDriverChanged implements ICallbackEventData {
    public static final String EVENT_NAME = "activedriverchanged";

    private final static int CURRENT_EVENT_VERSION = 1;

    /**
     * Key under which the driver ID appears in the data string.
     */
    private static final String KEY_ACTIVE_DRIVER_ID = "activedriverid";

    private final String mActiveDriverId;

    public ActiveDriverChanged(String activeDriverId) {
        mActiveDriverId = activeDriverId;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder sb = new StringBuilder();

        // The ID is passed to appendParameter as is, including when it is null.
        StringUtils.appendParameter(sb, KEY_ACTIVE_DRIVER_ID, mActiveDriverId);

        return sb.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
