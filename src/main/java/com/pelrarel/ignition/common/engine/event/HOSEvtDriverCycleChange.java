/*
 * Cycle-change event body, the largest of these records. It holds four short codes (sequence,
 * status, origin, event code), its own DateTime separate from the header timestamp, vehicle id and
 * comment strings, a new cycle id byte, a location string, odometer and engine hours as doubles,
 * and a record UUID string. bodyToBytes and bodyFromLocalBytes walk those fields in one fixed
 * order after the HOSEvent header, so the two methods must change together.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtDriverCycleChange extends HOSEvent
{
    private short mRecordSequence;
    private short mRecordStatus;
    private short mRecordOrigin;
    private short mEventCode;
    /**
     * Separate from the inherited header timestamp. Both are serialized, and HOSEvent.toLocalBytes
     * writes the header one first.
     */
    private DateTime mTime;
    private String mVehicleId;
    private String mCycleChangeComment;
    private byte mNewCycleUsedId;
    private String mLocation;
    /**
     * The odometer is a double here, while the duty-status, login and personal-conveyance events
     * store it as a float.
     */
    private double mOdometer;
    private double mEngineHours;
    private String mRecordUUID;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // The four shorts lead the body, and their order must match the four readShort calls in
        // bodyFromLocalBytes.
        stream.appendShort(mRecordSequence);
        stream.appendShort(mRecordStatus);
        stream.appendShort(mRecordOrigin);
        stream.appendShort(mEventCode);

        stream.appendDateTime(mTime);

        stream.appendString(mVehicleId);

        stream.appendString(mCycleChangeComment);

        // A single byte sits between the comment and location strings; reading it at any other
        // position misaligns the string that follows.
        stream.appendByte(mNewCycleUsedId);

        stream.appendString(mLocation);
        stream.appendDouble(mOdometer);
        stream.appendDouble(mEngineHours);

        stream.appendString(mRecordUUID);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Reads continue from the stream position left by HOSEvent.fromLocalBytes. An exception
        // thrown here is caught there, which leaves the later fields unchanged.
        this.mRecordSequence = stream.readShort();
        this.mRecordStatus = stream.readShort();
        this.mRecordOrigin = stream.readShort();
        this.mEventCode = stream.readShort();

        this.mTime = stream.readDateTime();

        this.mVehicleId = stream.readString();

        this.mCycleChangeComment = stream.readString();

        this.mNewCycleUsedId = stream.readByte();

        this.mLocation = stream.readString();

        // Odometer comes before engine hours, mirroring the write order.
        this.mOdometer = stream.readDouble();
        this.mEngineHours = stream.readDouble();

        this.mRecordUUID = stream.readString();
    }

    public short getRecordSequence()
    {
        return mRecordSequence;
    }

    public void setRecordSequence(short mRecordSequence)
    {
        this.mRecordSequence = mRecordSequence;
    }

    public short getRecordStatus()
    {
        return mRecordStatus;
    }

    public void setRecordStatus(short mRecordStatus)
    {
        this.mRecordStatus = mRecordStatus;
    }

    public short getRecordOrigin()
    {
        return mRecordOrigin;
    }

    public void setRecordOrigin(short mRecordOrigin)
    {
        this.mRecordOrigin = mRecordOrigin;
    }

    public short getEventCode()
    {
        return mEventCode;
    }

    public void setEventCode(short mEventCode)
    {
        this.mEventCode = mEventCode;
    }

    public DateTime getTime()
    {
        return mTime;
    }

    public void setTime(DateTime mTime)
    {
        this.mTime = mTime;
    }

    public String getVehicleId()
    {
        return mVehicleId;
    }

    public void setVehicleId(String mVehicleId)
    {
        this.mVehicleId = mVehicleId;
    }

    public String getCycleChangeComment()
    {
        return mCycleChangeComment;
    }

    public void setCycleChangeComment(String mCycleChangeComment)
    {
        this.mCycleChangeComment = mCycleChangeComment;
    }

    public byte getNewCycleUsedId()
    {
        return mNewCycleUsedId;
    }

    public void setNewCycleUsedId(byte mNewCycleUsedId)
    {
        this.mNewCycleUsedId = mNewCycleUsedId;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public void setLocation(String mLocation)
    {
        this.mLocation = mLocation;
    }

    public double getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(double mOdometer)
    {
        this.mOdometer = mOdometer;
    }

    public double getEngineHours()
    {
        return mEngineHours;
    }

    public void setEngineHours(double mEngineHours)
    {
        this.mEngineHours = mEngineHours;
    }

    public String getRecordUUID()
    {
        return mRecordUUID;
    }

    public void setRecordUUID(String mRecordUUID)
    {
        this.mRecordUUID = mRecordUUID;
    }

}
