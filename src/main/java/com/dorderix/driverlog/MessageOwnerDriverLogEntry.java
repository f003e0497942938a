package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IMessageOwnerDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Represents a Message Ownership driver log entry meaning that another driver
 * has taken ownership of a message.
 */
public class MessageOwnerDriverLogEntry extends DriverLogEntry
                                             implements IMessageOwnerDriverLogEntry
{
    private List<String> mMessageSids; // The MsgSids now owned by the new driver


    /*--------------------------------------------------------------------------------------
     * MessageOwnerDriverLogEntry() – Constructor
     * A blank DriverLogEntry
     *------------------------------------------------------------------------------------*/
    public MessageOwnerDriverLogEntry()
    {
        setEventType(93);
    }

    /*--------------------------------------------------------------------------------------
     * MessageOwnerDriverLogEntry() – Constructor
     * A DriverLogEntry with the specified value for timestamp, driver id and message sids
     *------------------------------------------------------------------------------------*/
    public MessageOwnerDriverLogEntry(DTDateTime timeStamp, String driverId, List<String> messageSids)
    {
        super(timeStamp, driverId);
        mMessageSids = messageSids;

        setEventType(93);
    }


    @Override // From DriverLogEntry
    public byte[] bodyToBytes()
    {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

        // The state code precedes the list here and in the reader; both must change together.
        transactionStream.appendInt(getStateCode());
        transactionStream.appendList(mMessageSids, IgnitionSerializeType.String);

        return transactionStream.toByteArray();
    }
    
    @Override // From DriverLogEntry
    public void bodyFromLocalBytes(ITransactionStream transactionStream)
    {
        setStateCode(transactionStream.readInt());
        mMessageSids = transactionStream.readList(IgnitionSerializeType.String, String.class);
    }

    @Override // From DriverLogEntry
    public void bodyFromHostBytes(ITransactionStream transactionStream)
    {
        // Host and local bytes share one layout for this entry.
        bodyFromLocalBytes(transactionStream);
    }

    /*--------------------------------------------------------------------------------------
     * toString() : Public Method
     * Get a string with the data values for this object.
     *------------------------------------------------------------------------------------*/
    @Override
    public String toString()
    {
        StringBuilder bodyBuilder = new StringBuilder(super.toString());

        StringUtils.appendParameter(bodyBuilder, "mStateCode", getStateCode());
        
        String messageIds = "";

        // Each id is followed by a comma, including the last; a null or empty list gives an empty
        // value.
        if (mMessageSids != null && mMessageSids.size() > 0)
        {
            for (String msg : mMessageSids)
            {
                messageIds += msg + ",";
            }
        }
        
        StringUtils.appendParameter(bodyBuilder, "mMessageSids", messageIds);
        
        return bodyBuilder.toString();
    }
}
