package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDelayDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Recorded when a driver delays the shift because of an HOS rule
 */
public class DelayDriverLogEntry extends DriverLogEntry implements IDelayDriverLogEntry
{
    public DelayDriverLogEntry()
    {
        // Event type 95 identifies this entry as a delay record; every constructor must set it so
        // parsing and serialization pick this class.
        setEventType(95);
    }

    /**
     * Initializes this object before using.
     * @param timestamp
     * @param driverId
     */
    public DelayDriverLogEntry(DTDateTime timestamp, String driverId)
    {
        // The base class initializes timestamp and driver id first; setting the event type
        // afterwards keeps it from being overwritten by the base constructor.
        super(timestamp, driverId);

        setEventType(95);
    }

    /**
     * @param aTimestamp
     * @param aDriverId
     * @param aIsPlannedStop flag indicating whether this is a planned stop
     * @param aStopSid SID of the stop if the delay is a stop sid
     * @param aDelaySid
     * @param aTripActualSid
     * @param aBeginTime
     */
    public DelayDriverLogEntry(DTDateTime aTimestamp,
                               String aDriverId,
                               boolean aIsPlannedStop,
                               long aStopSid,
                               long aDelaySid,
                               long aTripActualSid,
                               DTDateTime aBeginTime)
    {
        super(aTimestamp, aDriverId);

        setIsPlannedStop(aIsPlannedStop);
        setStopSID(aStopSid);
        setDelaySid(aDelaySid);
        setTripActualSID(aTripActualSid);
        setBeginTime(aBeginTime);

        // Set last so the value stands regardless of what the setters above touch.
        setEventType(95);

    }

    /**
     * Creates an initialized object from a parsable string.
     * @param aDefaultTimestamp
     * @param aValue
     * @param padding
     */
    public DelayDriverLogEntry(DTDateTime aDefaultTimestamp, String aValue, byte padding)
    {
        // Starts from an empty location; fromString then fills fields found in the text, and any
        // key that is absent keeps its parsed default.
        this(aDefaultTimestamp, "");

        fromString(aValue);
    }

    /**
     * @see com.dorderix.driverlog.DriverLogEntry#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());

        StringUtils.appendParameter(builder, STATE_CODE_NAME, getStateCode());
        StringUtils.appendParameter(builder, IS_PLANNED_STOP, getIsPlannedStop());
        StringUtils.appendParameter(builder, STOP_SID, getStopSID());
        StringUtils.appendParameter(builder, DELAY_SID, getDelaySid());
        StringUtils.appendParameter(builder, TRIP_ACTUAL_SID, getTripActualSID());
        // A null begin time is written as an empty value so fromString can map it back to null.
        StringUtils.appendParameter(builder, BEGIN_TIME, getBeginTime() == null ? "" :
                                                         getBeginTime().toString());
        return builder.toString();
    }

    /**
     * @see com.dorderix.driverlog.DriverLogEntry#fromString(java.lang.String)
     */
    @Override
    public void fromString(String aValue)
    {
        super.fromString(aValue);

        // Missing keys fall back to 0, so an absent IsPlannedStop reads as a trip-start delay and
        // absent SIDs read as zero.
        setStateCode(StringUtils.getParseValue(aValue, STATE_CODE_NAME, 0));
        setIsPlannedStop(StringUtils.getParseValue(aValue, IS_PLANNED_STOP, 0));
        setStopSID(StringUtils.getParseValue(aValue, STOP_SID, 0L));
        setDelaySid(StringUtils.getParseValue(aValue, DELAY_SID, 0L));
        setTripActualSID(StringUtils.getParseValue(aValue, TRIP_ACTUAL_SID, 0L));
        String timeString = StringUtils.getParseValue(aValue, BEGIN_TIME, "");
        // An empty or missing BeginTime gives null rather than a parsed time, matching what
        // toString writes for null.
        setBeginTime(StringUtils.isEmpty(timeString) ? null : new DTDateTime(timeString));
    }

    @Override
    public byte[] bodyToBytes()
    {
        // The write order here is the wire layout; bodyFromLocalBytes must read the same fields in
        // the same order and widths (int, long, byte, long, long, date-time).
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendInt(getStateCode());
        stream.appendLong(mDelaySid);
        stream.appendByte(mIsPlannedStop);
        stream.appendLong(mStopSid);
        stream.appendLong(mTripActualSid);
        stream.appendDateTime(mBeginTime);
        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream aStream)
    {
        // Reads mirror bodyToBytes exactly; reordering either side shifts every later field.
        setStateCode(aStream.readInt());
        mDelaySid = aStream.readLong();
        mIsPlannedStop = aStream.readByte();
        mStopSid = aStream.readLong();
        mTripActualSid = aStream.readLong();
        mBeginTime = aStream.readDateTime();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream aStream)
    {
        // implement when body data is sent to host
    }

    /**
     * @see IDelayDriverLogEntry#getDelaySid
     */
    @Override
    public long getDelaySid()
    {
        return mDelaySid;
    }

    /**
     * @param aDelaySid the delay sid to field to set
     */
    public void setDelaySid(long aDelaySid)
    {
        mDelaySid = aDelaySid;
    }

    /**
     * @see IDelayDriverLogEntry#getIsPlannedStop
     */
    @Override
    public byte getIsPlannedStop()
    {
        return mIsPlannedStop;
    }

    /**
     * @param aIsPlannedStop The is planned stop field to set
     */
    public void setIsPlannedStop(boolean aIsPlannedStop)
    {
        // Stored as a byte, 1 for true and 0 for false, because the stream and getter both use the
        // byte form.
        mIsPlannedStop = (byte)(aIsPlannedStop ? 1 : 0);
    }

    /**
     * @param aIsPlannedStop
     */
    public void setIsPlannedStop(int aIsPlannedStop)
    {
        // The int is narrowed to a byte, so only its low 8 bits are kept; for example 257 becomes
        // 1.
        mIsPlannedStop = (byte)aIsPlannedStop;
    }

    /**
     * @see IDelayDriverLogEntry#getStopSID
     */
    @Override
    public long getStopSID()
    {
        return mStopSid;
    }

    /**
     * @param aStopSID stopSID field to set
     */
    public void setStopSID( long aStopSID )
    {
        mStopSid = aStopSID;
    }

    /**
     * @see IDelayDriverLogEntry#getTripActualSID
     */
    @Override
    public long getTripActualSID()
    {
        return mTripActualSid;
    }

    /**
     * @param aTripActualSid tripActualSid field to set
     */
    public void setTripActualSID(long aTripActualSid)
    {
        mTripActualSid = aTripActualSid;
    }

    /**
     * @see IDelayDriverLogEntry#getBeginTime
     */
    @Override
    public DTDateTime getBeginTime()
    {
        return mBeginTime;
    }

    /**
     * @param aBeginTime the beginTime To set.
     */
    public void setBeginTime(DTDateTime aBeginTime)
    {
        this.mBeginTime = aBeginTime;
    }

    ///////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////

    //1 = Delay from a stop or 0 for delay from trip start
    private byte mIsPlannedStop;

    //Stop sid, zero if delay sid is 0 (start delay)
    private long mStopSid;

    //First dotauto stop activity sid, zero if Stop Sid is not zero
    private long mDelaySid;

    //Actual trip sid, zero if stopSid is zero and delay is from end of interval
    private long mTripActualSid;

    private DTDateTime mBeginTime;

    // keywords
    private static final String STATE_CODE_NAME = "StateCode";
    private static final String IS_PLANNED_STOP = "IsPlannedStop";
    private static final String STOP_SID = "StopSID";
    private static final String DELAY_SID = "DelaySid";
    private static final String TRIP_ACTUAL_SID = "TripActualSid";
    private static final String BEGIN_TIME = "BeginTime";
}
