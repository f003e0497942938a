/*
 * Represents a driver log entry of event type 101 that carries a begin/end flag byte and a list of
 * edited dates. The base class writes and reads the common header, and this class adds a body of
 * the flag byte followed by a DateTime array, read back in that same order.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEditedDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

import java.util.Arrays;
import java.util.List;

public class DriverLogEditedDriverLogEntry extends DriverLogEntry implements IDriverLogEditedDriverLogEntry
{
	private byte mBeginEndFlag;
	private DTDateTime[] mEditedDates;
	
	public DriverLogEditedDriverLogEntry()
	{
		super();
		// Event type 101 becomes the first header byte written by toLocalBytes; the empty array
		// gives bodyToBytes an array to write before any dates are set.
		setEventType(101);
		mBeginEndFlag = 0;
		mEditedDates = new DTDateTime[0];
	}

	public DriverLogEditedDriverLogEntry(DTDateTime timestamp, String driverId, int beginEndFlag, List<DTDateTime> editedDates)
	{
		super(timestamp, driverId);
		setEventType(101);
		// The cast keeps only the low 8 bits, so 300 is stored as 44.
		mBeginEndFlag = (byte)beginEndFlag;
		if(editedDates!=null)
		{
    		// toArray copies the list into a new array, so later changes to the caller's list do
    		// not reach this entry; a null list gives an empty array.
    		mEditedDates = editedDates.toArray(new DTDateTime[0]);
    	}
    	else
    	{
    		mEditedDates = new DTDateTime[0];
    	}
	}
	
	@Override
	public byte[] bodyToBytes()
	{
        // The flag byte goes first and the array second; bodyFromLocalBytes depends on this order.
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendByte(mBeginEndFlag);
		transactionStream.appendArray(mEditedDates, IgnitionSerializeType.DateTime);
		return transactionStream.toByteArray();
	}

    @Override
    public void bodyFromHostBytes(ITransactionStream transactionStream)
    {
    }
    
    @Override
    public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{
    	// Reads the body in the order bodyToBytes wrote it, after the base class has consumed the
    	// header.
    	setBeginEndFlag(transactionStream.readByte());
		setEditedDates(transactionStream.readArray(IgnitionSerializeType.DateTime, DTDateTime.class));
	}

    /**
     * this is a local variable, no host command will update this
     */
	public byte getBeginEndFlag()
    {
        return mBeginEndFlag;
    }

    public void setBeginEndFlag(byte beginEndFlag)
    {
        this.mBeginEndFlag = beginEndFlag;
    }

    public DTDateTime[] getEditedDates()
    {
        return mEditedDates;
    }

    public void setEditedDates(DTDateTime[] editedDates)
    {
        // The array reference is stored as given and getEditedDates returns that same array, so
        // the caller and the entry share it.
        this.mEditedDates = editedDates;
    }
    
    @Override
    public String toString()
    {
    	Params paramList = new Params();
    	
    	paramList.add("beginEndFlag", getBeginEndFlag());
    	paramList.add("editedDates", Arrays.toString(mEditedDates));
    	
    	return super.toString() + ";" + paramList.toString();
    }
}
