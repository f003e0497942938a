/*
 * Abstract root that stores an event's name and version. The constructor sets both, setters can
 * change them later, and the two getters fulfil IEventData.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.driverlog.contract.storage.IEventData;

public abstract class EventData implements IEventData
{
    private static final long serialVersionUID = 232792668675501739L;
    /**
     * Subclasses that override getEventVersion, as DriverTriggeredEventData does, bypass this
     * field.
     */
    private int mEventVersion;
    private String mEventName;

    public EventData(String eventName, int eventVersion)
    {
        mEventName = eventName;
        mEventVersion = eventVersion;
    }

    @Override
    public String getEventName()
    {
        return mEventName;
    }

    public void setEventName(String eventName)
    {
        mEventName = eventName;
    }

    @Override
    public int getEventVersion()
    {
        return mEventVersion;
    }

    public void setEventVersion(int eventVersion)
    {
        mEventVersion = eventVersion;
    }
}
