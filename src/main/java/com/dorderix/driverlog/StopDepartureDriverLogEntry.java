/*
 * Represents a driver log event of type 91 recording departure from a stop. It holds the same
 * stop, trip, odometer and fuel values as the arrival entry, plus a manual-departure flag, a
 * manual site id and a matched-with-op flag. toString and fromString carry the values as keyed
 * text. bodyToBytes and bodyFromLocalBytes carry them as an eleven-value byte layout, and both
 * must keep one order. Host bytes are not read.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IStopDepartureDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class StopDepartureDriverLogEntry extends DriverLogEntry implements IStopDepartureDriverLogEntry {
    /**
     * Stored as a byte: the boolean setter writes 1 or 0 and the int setter narrows its value.
     */
    private byte mIsPlannedStop;
    private long mStopSid;
    private float mOdometer;
    private float mTotalFuelUsed;
    private String mStopUuid;
    private String mStopName;
    private long mTripSid;
    // manual arrived/departed field
    private boolean mIsManualDeparted;
    private String mManualSiteId;
    private boolean mMatchedWithOp;
    
    /**
     * Sets event type 91 only; other fields keep zero, false or null until set or parsed.
     */
    public StopDepartureDriverLogEntry() {
        this.setEventType(91);
    }

    /**
     * Driver id starts empty; fromString then fills the fields from the description.
     */
    public StopDepartureDriverLogEntry(DTDateTime eventTime, String eventDesc, byte recordVersion) {
        this(eventTime, "");
        fromString(eventDesc);
    }
    
    public StopDepartureDriverLogEntry(DTDateTime eventTime, String driverId) {
        super(eventTime, driverId);
        this.setEventType(91);
    }
    
    /**
     * The planned flag goes through the boolean setter, so true becomes 1; trip sid, UUID, name
     * and the manual fields keep their defaults.
     */
    public StopDepartureDriverLogEntry(DTDateTime eventTime, String driverId, 
            boolean isPlannedStop, long stopSid, float odomter, float totalFuelUsed) {
        super(eventTime, driverId);
        this.setEventType(91);
        this.setIsPlannedStop(isPlannedStop);
        this.setStopSid(stopSid);
        this.setOdometer(odomter);
        this.setTotalFuelUsed(totalFuelUsed);
    }
    
    @Override
    public String toString() {
        // Keys match those fromString reads; the manual flag uses IsManualDeparted, not the
        // arrival entry's IsManualArrived.
        StringBuilder builder = new StringBuilder(super.toString());
        // append parameters
        StringUtils.appendParameter(builder, "StateCode", this.getStateCode());
        StringUtils.appendParameter(builder, "IsPlannedStop", this.getIsPlannedStop());
        StringUtils.appendParameter(builder, "StopSID", this.getStopSid());
        StringUtils.appendParameter(builder, "Odometer", this.getOdometer());
        StringUtils.appendParameter(builder, "TotalFuelUsed", this.getTotalFuelUsed());
        StringUtils.appendParameter(builder, "TripActualSid", this.getTripSid());
        StringUtils.appendParameter(builder, "StopUUID", this.getStopUuid());
        StringUtils.appendParameter(builder, "StopName", this.getStopName());
        
        // Add manual arrived/departed field
        StringUtils.appendParameter(builder, "IsManualDeparted", this.isManualDeparted());
        StringUtils.appendParameter(builder, "ManualSiteID", this.getManualSiteId());
        StringUtils.appendParameter(builder, "MatchedWithOP", this.getMatchedWithOp());
        
        return builder.toString();
    }
    
    @Override
    public void fromString(String eventDesc) {
        // Missing keys fall back to 0, an empty string or false.
        super.fromString(eventDesc);
        
        // Parse EventDescription parameters.
        this.setStateCode(StringUtils.getParseValue(eventDesc, "StateCode", 0));
        // The int default selects the int setter, so the parsed number is narrowed to a byte.
        this.setIsPlannedStop(StringUtils.getParseValue(eventDesc, "IsPlannedStop", 0));
        this.setStopSid(StringUtils.getParseValue(eventDesc, "StopSID", 0L));
        this.setOdometer(StringUtils.getParseValue(eventDesc, "Odometer", 0.0F));
        this.setTotalFuelUsed(StringUtils.getParseValue(eventDesc, "TotalFuelUsed", 0.0F));
        this.setTripSid(StringUtils.getParseValue(eventDesc, "TripActualSid", 0L));
        this.setStopUuid(StringUtils.getParseValue(eventDesc, "StopUUID", ""));
        this.setStopName(StringUtils.getParseValue(eventDesc, "StopName", ""));
        
        // Parse manual arrived/departed field
        mIsManualDeparted = StringUtils.getParseValue(eventDesc, "IsManualDeparted", false);
        this.setManualSiteId(StringUtils.getParseValue(eventDesc, "ManualSiteID", ""));
        this.setMatchedWithOp(StringUtils.getParseValue(eventDesc, "MatchedWithOP", false));
    }
    
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {
        // State code comes before the stop fields, as in bodyToBytes.
        this.setStateCode(stream.readInt());
        mIsPlannedStop = stream.readByte();
        mStopSid = stream.readLong();
        mOdometer = stream.readFloat();
        mTotalFuelUsed = stream.readFloat();
        mTripSid = stream.readLong();
        mStopUuid = stream.readString();
        mStopName = stream.readString();
        // The manual-departure flag follows the stop name directly; with no
        // arrived-in-planned-site flag, this layout is one boolean shorter than the arrival
        // layout.
        mIsManualDeparted = stream.readBoolean();
        mManualSiteId = stream.readString();
        mMatchedWithOp = stream.readBoolean();
    }
    
    /**
     * Host bytes leave the entry unchanged.
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream bytes) {
        //No Use
    }
    
    @Override
    public byte[] bodyToBytes() {
        // Order: state code int, planned byte, stop sid long, odometer and fuel floats, trip sid
        // long, UUID and name strings, manual flag boolean, manual site id string, matched-with-op
        // boolean.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendInt(this.getStateCode());
        stream.appendByte(this.mIsPlannedStop);
        stream.appendLong(this.mStopSid);
        stream.appendFloat(this.mOdometer);
        stream.appendFloat(this.mTotalFuelUsed);
        stream.appendLong(this.mTripSid);
        stream.appendString(this.mStopUuid);
        stream.appendString(this.mStopName);
        stream.appendBoolean(this.mIsManualDeparted);
        stream.appendString(this.mManualSiteId);
        stream.appendBoolean(this.mMatchedWithOp);
        return stream.toByteArray();
    }
    
    @Override
    public byte getIsPlannedStop() { return mIsPlannedStop; }
    public void setIsPlannedStop(boolean value) { mIsPlannedStop = (byte)(value ? 1 : 0); }
    /**
     * Narrows to a byte, e.g. 255 is stored as -1.
     */
    public void setIsPlannedStop(int value) { mIsPlannedStop = (byte)value; }
    
    @Override
    public long getStopSid() { return mStopSid; }
    public void setStopSid(long value) { mStopSid = value; }
    
    @Override
    public float getOdometer() { return mOdometer; }
    public void setOdometer(float value) { mOdometer = value; }
    
    @Override
    public float getTotalFuelUsed() { return mTotalFuelUsed; }
    public void setTotalFuelUsed(float value) { mTotalFuelUsed = value; }
    
    @Override
    public String getStopUuid() { return mStopUuid; }
    public void setStopUuid(String value) { mStopUuid = value; }
    
    @Override
    public String getStopName() { return mStopName; }
    public void setStopName(String value) { mStopName = value; }
    
    @Override
    public long getTripSid() { return mTripSid; }
    public void setTripSid(long value) { mTripSid = value; }
    
    // Add manual arrived/departed fields
    @Override
    public boolean isManualDeparted() { return mIsManualDeparted; }
    public void setIsManualDeparted(boolean value) {mIsManualDeparted = value; }
    
    @Override
    public String getManualSiteId(){ return mManualSiteId;}
    public void setManualSiteId(String value) {mManualSiteId = value; }
   
    @Override
    public boolean getMatchedWithOp() { return mMatchedWithOp; }
    
    @Override
    public void setMatchedWithOp(boolean value) { mMatchedWithOp = value; }
}
