/*
 * Holds a rejected UVA event (event type 103) with a relay time, relay event number and reject
 * reason. Version 2 adds motion status, visibility, odometer, engine hours, distance, location,
 * record sequence and a cycle flag. The constructor fills these fields and the base location.
 * bodyToBytes and bodyFromLocalBytes share one field order gated by record version, host bytes
 * carry no body, and toString appends the fields as parameters after the base text.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryLocation;
import com.dorderix.driverlog.contract.IRejectedUvaDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

public class RejectedUvaDriverLogEntry extends DriverLogEntry implements IRejectedUvaDriverLogEntry
{
    /**
     * Set by both constructors. Because it is 2, new records always include the version 2 fields
     * in both the byte and text forms.
     */
    private final static int EVENT_VERSION = 2;
    private DTDateTime mRelayDateTime;
    private long mRelayEventNumber;
    /**
     * The byte flags are stored and written exactly as passed in, with no conversion to booleans
     * and no range check.
     */
    private byte mMotionStatus;
    private byte mIsVisible;
    private double mOdometer;
    private double mEngineHours;
    private short mDistance;
    private short mRecordSequence;
    private byte mIsInUVACycle;

    public RejectedUvaDriverLogEntry()
    {
        setEventType(103);
        setRecordVersion(EVENT_VERSION);
    }

    public RejectedUvaDriverLogEntry(DTDateTime gpsTimeStamp, String driverId, long relayEventNumber, String comment,
                                     byte motionStatus, byte isVisible, double odometer, double engineHours, short distance, short recordSequence,
                                     byte isInUVACycle, float lat, float lon, int stateCode)
    {
        super(gpsTimeStamp, driverId);
        setEventType(103);
        setRecordVersion(EVENT_VERSION);
        mRelayDateTime = this.getTimestamp();  //the time is set by super()
        mRelayEventNumber = relayEventNumber;
        setRejectReason(comment);
        mMotionStatus = motionStatus;
        mIsVisible = isVisible;
        mOdometer = odometer;
        mEngineHours = engineHours;
        mDistance = distance;
        mRecordSequence = recordSequence;
        mIsInUVACycle = isInUVACycle;
        // Latitude, longitude and state code go into the base location object rather than into
        // fields of this class, so bodyToBytes does not write them.
        DriverLogEntryLocation driverLogEntryLocation = this.getDriverLogEntryLocation();
        driverLogEntryLocation.setLat(lat);
        driverLogEntryLocation.setLon(lon);
        driverLogEntryLocation.setStateCode(stateCode);
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Version 1 bodies hold only the time, event number and reject reason. The version 2
        // fields follow in a fixed order that bodyFromLocalBytes reads back in the same order.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendDateTime(mRelayDateTime);
        stream.appendLong(mRelayEventNumber);
        stream.appendString(getRejectReason());
        if (this.getRecordVersion() >= 2)
        {
            stream.appendByte(mMotionStatus);
            stream.appendByte(mIsVisible);
            stream.appendDouble(mOdometer);
            stream.appendDouble(mEngineHours);
            stream.appendShort(mDistance);
            stream.appendString(this.getLocation());
            stream.appendShort(mRecordSequence);
            stream.appendByte(mIsInUVACycle);
        }
        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mRelayDateTime = stream.readDateTime();
        mRelayEventNumber = stream.readLong();
        setRejectReason(stream.readString());
        if (this.getRecordVersion() >= 2)
        {
            mMotionStatus = stream.readByte();
            mIsVisible = stream.readByte();
            mOdometer = stream.readDouble();
            mEngineHours = stream.readDouble();
            mDistance = stream.readShort();
            setLocation(stream.readString());
            mRecordSequence = stream.readShort();
            mIsInUVACycle = stream.readByte();
        }
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {

    }

    @Override
    public String toString()
    {
        StringBuilder bld = new StringBuilder(super.toString());
        StringUtils.appendParameter(bld, "SN", getSerialNumber());
        StringUtils.appendParameter(bld, "GPSTime", DTUtils.notNullStr(mRelayDateTime));
        StringUtils.appendParameter(bld, "EventNum", mRelayEventNumber);
        // An empty reject reason or location is printed as the literal "null/empty" so the missing
        // value shows up in the text.
        StringUtils.appendParameter(bld, "RejectCom", (StringUtils.isEmpty(getRejectReason()) ? "null/empty" : getRejectReason()));

        if (this.getRecordVersion() >= 2)
        {
            StringUtils.appendParameter(bld, "MotionStatus", mMotionStatus);
            StringUtils.appendParameter(bld, "IsVisible", mIsVisible);
            StringUtils.appendParameter(bld, "Odo", mOdometer);
            StringUtils.appendParameter(bld, "EngHours", mEngineHours);
            StringUtils.appendParameter(bld, "Distance", mDistance);
            StringUtils.appendParameter(bld, "Location", (StringUtils.isEmpty(getLocation()) ? "null/empty" : getLocation()));
            StringUtils.appendParameter(bld, "RecSeq", mRecordSequence);
            StringUtils.appendParameter(bld, "IsInUVACycle", mIsInUVACycle);
        }
        return bld.toString();
    }
}
