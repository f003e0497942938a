package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IMobileAuditDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

/**
 * Driver log entry representing when the mobile audit log has a message being updated.
 */
public class MobileAuditDriverLogEntry extends DriverLogEntry implements IMobileAuditDriverLogEntry
{
    private String mOriginalEvent;
    private String mUpdatedEvent;
    
    public MobileAuditDriverLogEntry()
    {
        super();
        setEventType(102);

        mOriginalEvent = "";
        mUpdatedEvent = "";
    }
    
    /**
     * MobileAuditDriverLogEntry() – Constructor
     * A DriverLogEntry with the specified values
     * @param timeStamp
     * @param driverId
     * @param orignalEvent
     * @param updatedEvent
     */
    public MobileAuditDriverLogEntry(DTDateTime timeStamp, String driverId, 
            String orignalEvent, String updatedEvent)
    {
        super(timeStamp, driverId);
        super.setEventType(102);

        mOriginalEvent = orignalEvent;
        mUpdatedEvent = updatedEvent;
    }

    /**
     * Construct the entry from a string representation of a log offline.
     * 
     * @param offLineTime   Time stamp of the event.
     * @param stringData    String representation of users actions.
     */
    public MobileAuditDriverLogEntry(DTDateTime offLineTime, String stringData, byte convertFromOldLogOffline)
    {
        // Delegates to the blank constructor, so the offline time parameter is not used; the
        // timestamp comes only from the parsed string.
        this();
        fromString(stringData);
    }
    
    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // The updated event is written before the original; bodyFromLocalBytes reads them in the
        // same order.
        transactionStream.appendString(getUpdatedEvent());
        transactionStream.appendString(getOriginalEvent());

        return transactionStream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream transactionStream)
    {
        setUpdatedEvent(transactionStream.readString());
        setOriginalEvent(transactionStream.readString());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream transactionStream)
    {
    }
    
    public void setUpdatedEvent(String updatedEvent)
    {
        mUpdatedEvent = updatedEvent;
    }
    
    public String getUpdatedEvent()
    {
        return mUpdatedEvent;
    }
    
    public void setOriginalEvent(String originalEvent)
    {
        mOriginalEvent = originalEvent;
    }
    
    public String getOriginalEvent()
    {
        return mOriginalEvent;
    }
    
    public String toString()
    {
        Params bodyParams = new Params();
        
        // Original and updated events are stored under the keys "originalEvt" and "updatedEvt".
        bodyParams.add("originalEvt", getOriginalEvent());
        bodyParams.add("updatedEvt", getUpdatedEvent());
        
        String finalString = super.toString() + ";" + bodyParams.toString();

        return finalString;
    }
}
