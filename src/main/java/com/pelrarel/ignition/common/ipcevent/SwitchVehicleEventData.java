/*
 * Bus event data recording a vehicle switch as the previous and new Bluetooth addresses. It holds
 * plain data only, with no body string or trigger rule of its own.
 */
package com.pelrarel.ignition.common.ipcevent;

public class SwitchVehicleEventData extends EventData
{
    private static final long serialVersionUID = -7043148433536563478L;

    public static final int EVENT_TYPE_ID = 18;
    public static final String EventName = "SwitchVehicleEventData";
    public static final int DefaultEventVersion = 1;

    private String mPrevBTAddress;
    private String mNewBTAddress;

    /**
     * Both addresses stay null until set; the address constructor delegates here with the fixed
     * event name and version.
     */
    public SwitchVehicleEventData(String eventName, int eventVersion)
    {
        super(eventName, eventVersion);
    }

    public SwitchVehicleEventData(String prevBTAddress, String newBTAddress)
    {
        this(EventName, DefaultEventVersion);
        this.mPrevBTAddress = prevBTAddress;
        this.mNewBTAddress = newBTAddress;
    }

    public String getPrevBTAddress()
    {
        return mPrevBTAddress;
    }

    public void setPrevBTAddress(String prevBTAddress)
    {
        this.mPrevBTAddress = prevBTAddress;
    }

    public String getNewBTAddress()
    {
        return mNewBTAddress;
    }

    public void setNewBTAddress(String newBTAddress)
    {
        this.mNewBTAddress = newBTAddress;
    }
}
