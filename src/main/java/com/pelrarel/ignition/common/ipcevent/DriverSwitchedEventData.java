/*
 * Bare event with no body fields whose id 14 and name match BusEvent.DriverSwitched; it extends
 * EventData rather than IPCEventData.
 */
package com.pelrarel.ignition.common.ipcevent;

public class DriverSwitchedEventData extends EventData {
    private static final long serialVersionUID = 8188184544785897407L;
    public static final int DefaultEventVersion = 1;
    public static final int EVENT_TYPE_ID = 14;
    public static final String EventName = "driverswitched";

    public DriverSwitchedEventData() {
        super(EventName, DefaultEventVersion);
    }
}
