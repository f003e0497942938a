/*
 * Bus event reporting, for one driver, whether newly arrived host log edits exist. The driver id
 * has a getter, but the new-edits flag is exposed only through getDataString, which writes both
 * values in a fixed order, driver id then flag.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

/**
 * Bus event to notify when the host server's HOS log edits queue is arrived
 */

public class HostLogEditsRetrieved implements ICallbackEventData {

    public static final String EVENT_NAME = "hosteditsretrieved";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_DRIVER_ID = "driverid";
    private static final String KEY_NEW_EDITS_EXIST = "neweditsexist";

    private String mDriverId;
    private boolean mNewEditsExist;

    /**
     * The parameter names match the field names, so the this qualifier is what makes the
     * assignments reach the fields; without it both fields would stay at null and false.
     */
    public HostLogEditsRetrieved(String mDriverId, boolean mNewEditsExist) {
        this.mDriverId = mDriverId;
        this.mNewEditsExist = mNewEditsExist;
    }

    public String getDriverId() {
        return mDriverId;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        StringUtils.appendParameter(builder, KEY_DRIVER_ID, mDriverId);
        StringUtils.appendParameter(builder, KEY_NEW_EDITS_EXIST, mNewEditsExist);
        return builder.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
