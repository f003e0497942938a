/*
 * Represents a driver log event of type 96 that links an inbound message id to a trip sid and a
 * stop sid. bodyToBytes and bodyFromLocalBytes share one four-value byte layout, toString writes
 * the values as keyed text, and host bytes are not read.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ITripInboundMessageLinkDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class TripInboundMessageLinkDriverLogEntry extends DriverLogEntry implements ITripInboundMessageLinkDriverLogEntry {
    private long   mTripSid;
    private long   mStopSid;
    private String mMessageId;
    
    /**
     * Sets event type 96 only; sids start at 0 and the message id at null until bodyFromLocalBytes
     * fills them.
     */
    public TripInboundMessageLinkDriverLogEntry() {
        this.setEventType(96);
    }

    public TripInboundMessageLinkDriverLogEntry(DTDateTime eventTime, 
            String driverId, 
            long tripSid,
            long stopSid,
            String messageId) {
        super(eventTime, driverId);
        
        this.setEventType(96);
        
        mTripSid     = tripSid;
        mStopSid     = stopSid;
        mMessageId   = messageId;
    }
    
    @Override
    public byte[] bodyToBytes() {
        // Order: state code int, trip sid long, stop sid long, message id string;
        // bodyFromLocalBytes reads the same order.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendInt(this.getStateCode());
        stream.appendLong(this.mTripSid);
        stream.appendLong(this.mStopSid);
        stream.appendString(this.mMessageId);
        return stream.toByteArray();
    }
    
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {
        this.setStateCode(stream.readInt());
        mTripSid   = stream.readLong();
        mStopSid   = stream.readLong();
        mMessageId = stream.readString();
    }
    
    /**
     * Host bytes leave the entry unchanged.
     */
    @Override   
    public void bodyFromHostBytes(ITransactionStream bytes) {
        //No Use
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());
        // The state code uses key StateCd here, unlike the StateCode key of the stop entries.
        StringUtils.appendParameter(builder, "StateCd", this.getStateCode());
        StringUtils.appendParameter(builder, "TripSID", this.mTripSid);
        StringUtils.appendParameter(builder, "StopSID", this.mStopSid);
        StringUtils.appendParameter(builder, "MessageID", this.mMessageId);
        return builder.toString();
    }
}
