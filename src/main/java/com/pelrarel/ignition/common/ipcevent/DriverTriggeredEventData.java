/*
 * Plain data holder for a driver-triggered video event. It stores the activation timestamp, serial
 * number, driver and vehicle IDs, trigger start and end times and a request time, each behind a
 * getter/setter pair with no validation or cross-field checks. It keeps its own event version,
 * starting at 3, and the overridden version accessors read and write that field rather than any
 * version held by the superclass. toString turns the three long times into "yyyy-MM-dd HH:mm:ss"
 * text for logging.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.datetime.DTDateTime;

public class DriverTriggeredEventData extends VideoEventData
{
    public static final String EventName = "DriverTriggeredEventData";
    public static final int DefaultEventVersion = 3;
    public static final int EVENT_TYPE_ID = 21;
    private static final long serialVersionUID = 1L;
    private DTDateTime mEventTimestamp = null; // Time of activation
    private long mSerialNumber = 0;
    private String mDriverId;
    private String mVehicleId;
    private long mTriggerStartTime; // Time the event started
    private long mTriggerEndTime; // Time the event ends
    /**
     * getEventVersion returns this field, so a version passed to the superclass constructor is
     * never what callers see; change the reported version through setEventVersion.
     */
    private int mEventVersion = DefaultEventVersion;
    /**
     * A long time value like the trigger times; toString converts it with new DTDateTime(long), so
     * an unset request time stays 0 and is formatted from 0.
     */
    private long mRequestTime;

    /**
     * Private, so outside callers can only use the no-argument constructor, which always passes
     * EventName and DefaultEventVersion.
     */
    private DriverTriggeredEventData(final String eventName, final int eventVersion)
    {
        super(eventName, eventVersion);
    }

    public DriverTriggeredEventData()
    {
        this(EventName, DefaultEventVersion);
    }

    public DTDateTime getEventTimestamp()
    {
        return mEventTimestamp;
    }

    public void setEventTimestamp(DTDateTime mEventTimestamp)
    {
        this.mEventTimestamp = mEventTimestamp;
    }

    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    public void setSerialNumber(long mSerialNumber)
    {
        this.mSerialNumber = mSerialNumber;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    public void setDriverId(String mDriverId)
    {
        this.mDriverId = mDriverId;
    }

    public String getVehicleID()
    {
        return mVehicleId;
    }

    public void setVehicleID(String mVehicleID)
    {
        this.mVehicleId = mVehicleID;
    }

    public long getTriggerStartTime()
    {
        return mTriggerStartTime;
    }

    public void setTriggerStartTime(long mTriggerStartTime)
    {
        this.mTriggerStartTime = mTriggerStartTime;
    }

    public long getTriggerEndTime()
    {
        return mTriggerEndTime;
    }

    public void setTriggerEndTime(long mTriggerEndTime)
    {
        this.mTriggerEndTime = mTriggerEndTime;
    }

    @Override
    public int getEventVersion()
    {
        return mEventVersion;
    }

    @Override
    public void setEventVersion(int mEventVersion)
    {
        this.mEventVersion = mEventVersion;
    }

    public long getRequestTime()
    {
        return mRequestTime;
    }

    public void setRequestTime(long mRequestTime)
    {
        this.mRequestTime = mRequestTime;
    }

    @Override
    public String toString()
    {
        // The three long fields are wrapped in DTDateTime for formatting, while mEventTimestamp is
        // concatenated through its own toString and prints "null" when unset.
        String strRequest = new DTDateTime(mRequestTime).toString("yyyy-MM-dd HH:mm:ss");
        String strStartTime = new DTDateTime(mTriggerStartTime).toString("yyyy-MM-dd HH:mm:ss");
        String strEndTime = new DTDateTime(mTriggerEndTime).toString("yyyy-MM-dd HH:mm:ss");

        return "DriverTrigger[TriggerTime=" + mEventTimestamp + ", StartTime=" + strStartTime + ", EndTime=" + strEndTime +
                ", serialNumber=" + mSerialNumber + ", driverId=" + mDriverId + ", vehicleID=" + mVehicleId +
                ", RequestTime=" + strRequest + ", mEventVersion=" + mEventVersion +
                "]";
    }
}
