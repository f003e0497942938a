/*
 * Callback-capable bus event with no payload: it only signals that shipping info must be updated,
 * so its data string is always empty and its name and version are fixed.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;

/**
 * Bus event to notify listeners that shipping info needs to be updated.
 */

public class ShippingInfoNeeded implements ICallbackEventData {
    public static final String EVENT_NAME = "shippinginfoneeded";
    private static final int CURRENT_EVENT_VERSION = 1;

    public ShippingInfoNeeded(){

    }

    @Override
    public String getDataString() {
        return "";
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
