/*
 * Records a driver-vehicle link event (event type 60) whose only body data is the base entry's
 * state code. The binary form writes that code as one int, and host and local reads parse it back
 * the same way. The text form adds it to the base toString output, so fromString, which the string
 * constructor uses, can restore it.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverVehicleLinkDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class DriverVehicleLinkDriverLogEntry extends DriverLogEntry implements IDriverVehicleLinkDriverLogEntry
{
    public DriverVehicleLinkDriverLogEntry()
    {
        super();
        setEventType(60);
    }

    /**
     * Constructor for recreating itself from string
     * @param ts the timestamp
     * @param str is string to recreate itself
     * @param marker only distinguishes this constructor
     */
    public DriverVehicleLinkDriverLogEntry(DTDateTime ts, String str, byte marker)
    {
    	// Delegates with an empty driver ID so the base fields and event type are set first, and
    	// then fromString fills in the entry from the text.
    	this(ts, "");
    	fromString(str);
    }
    
    public DriverVehicleLinkDriverLogEntry(DTDateTime ts, String driverId)
    {
        super(ts, driverId);
        setEventType(60);
    }
    	
    @Override
    public byte[] bodyToBytes()
    {                
        ITransactionStream eventStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // The state code is the whole body, and bodyFromLocalBytes reads exactly one int back, so
        // any field added here needs a matching read there.
        eventStream.appendInt(getStateCode());

        return eventStream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream eventStream)
    {
        setStateCode(eventStream.readInt());
    }
    
    @Override
    public void bodyFromHostBytes(ITransactionStream eventStream)
    {
        bodyFromLocalBytes(eventStream);
    }
    
    @Override
    public String toString()
    {
    	StringBuilder sb = new StringBuilder(super.toString());
        StringUtils.appendParameter(sb, "mStateCode", getStateCode());

        return sb.toString();
    }
    
    @Override
    public void fromString(String str)
    {
        super.fromString(str);
        // Reads the mStateCode parameter that toString appends, passing 0 as the default.
        setStateCode(StringUtils.getParseValue(str, "mStateCode", 0));
    }
}
