/*
 * Base for events tied to a driver: it stores the driver id, works out once at construction
 * whether that driver is the logged-in one, and writes both values into a body through
 * appendDriverData.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;

public abstract class DriverBasedIPCEventData extends IPCEventData {

    private String mDriverId;
    private static final String KEY_DRIVER_ID = "driverid";
    private boolean mIsPrimary;
    private static final String KEY_IS_PRIMARY = "isprimarydriver";

    public DriverBasedIPCEventData(String eventName, int eventVersion, String driverId)
    {
        super(eventName, eventVersion);

        mDriverId = driverId;

        LoginApplication loginApp = LoginApplication.getInstance();
        // Without a LoginApplication instance the primary flag keeps its default, false.
        if (loginApp != null)
        {
            // Case-insensitive match with the logged-in driver id; a null driverId throws here
            // when a login application exists.
            mIsPrimary = mDriverId.equalsIgnoreCase(loginApp.getDriverId());
        }
    }

    public void appendDriverData(StringBuilder bodyString)
    {
        StringUtils.appendParameter(bodyString, KEY_DRIVER_ID, mDriverId);
        StringUtils.appendParameter(bodyString, KEY_IS_PRIMARY, mIsPrimary);
    }
}
