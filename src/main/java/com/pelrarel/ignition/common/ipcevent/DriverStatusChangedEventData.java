/*
 * Copies the driver id and action out of a DriverStatusChanged message when built and keeps them
 * unchanged. The body always carries the action and adds the driver id only when TextUtils.isEmpty
 * says it is neither null nor empty. canBeTriggered always returns true.
 */
package com.pelrarel.ignition.common.ipcevent;

import android.text.TextUtils;

import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class DriverStatusChangedEventData extends  IPCEventData {
    private static final int DefaultEventVersion = 1;
    private static final String EventName = "driverstatuschange";
    private static final String KEY_DRIVER_ID = "driverid";
    private static final String KEY_ACTION = "driverstatuschangeaction";

    private final String mDriverId;
    private final int mDriverAction;

    public DriverStatusChangedEventData(DriverStatusChanged driverStatusChanged)
    {
        super(EventName, DefaultEventVersion);

        mDriverId = driverStatusChanged.getDriverId();
        mDriverAction = driverStatusChanged.getDriverAction();
    }

    @Override
    public String getBodyString() {

        StringBuilder body= new StringBuilder();
        StringUtils.appendParameter(body, KEY_ACTION, mDriverAction);

        // A null or empty id is left out entirely, so a receiver may see only the action key.
        if (!TextUtils.isEmpty(mDriverId)) {
            StringUtils.appendParameter(body, KEY_DRIVER_ID, mDriverId);
        }

        return body.toString();
    }

    public int getDriverAction(){
        return mDriverAction;
    }

    public String getDriverId(){
        return mDriverId;
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent) {
        return true;
    }
    }
