/*
 * Holds one operational profile record from an onboard computer entry as bus event data, read
 * through the IOperationalProfileEventData interface. The entry constructor copies the motion
 * state, GPS time, histogram start and duration, and segment type. The segment type decides
 * whether the event matches a route stop arrival or a departure. Custom writeObject and readObject
 * methods carry those five fields in a fixed order, with times stored as long values.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.driverlog.contract.storage.IOperationalProfileEventData;
import com.dorderix.obc.contract.entry.OperationalProfileObcEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An {@see EventData} class to house the data from an OperationalProfileObcEntry.  Implements
 * the {@see IOperationalProfileEventData} interface to allow for use by the Driver Activity
 * State Machine and other driver-agnostic contexts.
 */
public class OperationalProfileEventData extends EventData implements IOperationalProfileEventData
{
    private static final long serialVersionUID = -4000822702042438693L;

    public static final int EVENT_TYPE_ID = 22;
    public static final String EventName = "OperationalProfileEventData";
    public static final int DefaultEventVersion = 1;

    private long mSid;
    private DTDateTime mGpsDateTime;
    private DTDateTime mHistogramStartDateTime;
    private int mHistogramDuration;
    private byte mCurrentMotionState;
    private byte mCurrentSegmentType;

    @SuppressWarnings("unused")
    public OperationalProfileEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public OperationalProfileEventData(final OperationalProfileObcEntry operationalProfileObcEntry)
    {
        // Only this path calls initializeEventData; the other constructors leave every field at
        // its default.
        this(EventName, DefaultEventVersion);
        initializeEventData(operationalProfileObcEntry);
    }

    public OperationalProfileEventData(String eventName, int defaultEventVersion)
    {
        super(eventName, defaultEventVersion);
    }

    @Override
    public long getSid()
    {
        return mSid;
    }

    /**
     * mSid is set only through this setter. initializeEventData does not fill it and writeObject
     * does not write it, so it reads as 0 after deserialization.
     */
    public void setSid(final long sid)
    {
        mSid = sid;
    }

    @Override
    public DTDateTime getGpsDateTime()
    {
        return mGpsDateTime;
    }

    public void setGpsDateTime(final DTDateTime gpsDateTime)
    {
        mGpsDateTime = gpsDateTime;
    }

    /**
     * Returns the GPS time, so the timestamp and getGpsDateTime are the same value.
     */
    @Override
    public DTDateTime getTimeStamp()
    {
        return mGpsDateTime;
    }

    private void initializeEventData(final OperationalProfileObcEntry operationalProfileObcEntry)
    {
        mCurrentMotionState = operationalProfileObcEntry.getCurrentMotionState();
        mGpsDateTime = operationalProfileObcEntry.getDateTime();
        mHistogramDuration = operationalProfileObcEntry.getHistogramDuration();
        mCurrentSegmentType = operationalProfileObcEntry.getCurrentSegmentType();
        mHistogramStartDateTime = operationalProfileObcEntry.getHistogramStartDateTime();
    }

    @Override
    public boolean isUsedToMatchRouteStopArrival()
    {
        // Segment types 0 and 1 match an arrival and type 2 matches a departure; any other value
        // matches neither.
        return ((mCurrentSegmentType == 1) || (mCurrentSegmentType == 0));
    }

    @Override
    public boolean isUsedToMatchRouteStopDeparture()
    {
        return (mCurrentSegmentType == 2);
    }

    @Override
    public byte getCurrentSegmentType()
    {
        return mCurrentSegmentType;
    }

    private void writeObject(java.io.ObjectOutputStream outputStream) throws IOException
    {
        outputStream.writeByte(mCurrentMotionState);
        // A null time is written as 0, and readObject rebuilds it as a DTDateTime from 0 rather
        // than null.
        outputStream.writeLong(null == mGpsDateTime ? 0 : mGpsDateTime.getTime());
        outputStream.writeInt(mHistogramDuration);
        outputStream.writeByte(mCurrentSegmentType);
        outputStream.writeLong(null != mHistogramStartDateTime ? mHistogramStartDateTime.getTime() : 0);
    }

    /**
     * Reads must follow writeObject's order exactly: motion state byte, GPS time long, duration
     * int, segment type byte, then histogram start long.
     */
    private void readObject(java.io.ObjectInputStream inputStream) throws IOException, ClassNotFoundException
    {
        mCurrentMotionState = inputStream.readByte();
        mGpsDateTime = new DTDateTime(inputStream.readLong());
        mHistogramDuration = inputStream.readInt();
        mCurrentSegmentType = inputStream.readByte();
        mHistogramStartDateTime = new DTDateTime(inputStream.readLong());
    }
}
