/*
 * Records an exception event of type 52 that holds a one-byte type code, a text value and a state
 * code. Entries come from the public constructors, from the keyed string form through fromString,
 * or from a compact comma-separated form through fromStringV2. bodyToBytes writes type, value and
 * state code, and bodyFromLocalBytes reads them back in that order.
 */
package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IExceptionDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class ExceptionDriverLogEntry extends DriverLogEntry implements IExceptionDriverLogEntry
{
	private byte mExceptionType;
	private String mExceptionValue;

	public ExceptionDriverLogEntry()
	{
		super();
		setEventType(52);
	}

	private ExceptionDriverLogEntry(DTDateTime timestamp, String driverId)
	{
		super(timestamp, driverId);
		setEventType(52);
		// Sets the type to 0 so that entries built only from a time and a driver have a defined
		// code.
		setExceptionType(0);
	}

	public ExceptionDriverLogEntry(DTDateTime timestamp,
								   String driverID,
								   int exceptionType,
								   String exceptionValue)
	{
		this(timestamp, driverID);
		// Narrowing to byte keeps only the low eight bits: 300 becomes 44, and 200 reads back from
		// getExceptionType as -56.
		mExceptionType = (byte) exceptionType;
		mExceptionValue = exceptionValue;
	}

	public ExceptionDriverLogEntry(DTDateTime timestamp, String str, byte stringVersion)
	{
		// The driver id starts empty; fromString then fills the base fields and the keyed typ, val
		// and mStateCode values.
		this(timestamp, "");
		fromString(str);
	}

	public static ExceptionDriverLogEntry fromStringV2(String str, DTDateTime origin, String driverID)
	{
		// Returns null when the origin or the string is missing; the driver id may be empty.
		if (origin == null || TextUtils.isEmpty(str))
			return null;

		// The -1 limit keeps trailing empty fields, so "90,3," yields three values; the offset is
		// in seconds, so that input gives a time 90000 after origin.getTime() and type 3.
		String[] values = str.split(",", -1);
		if (values.length < 3)
			return null;

		try
		{
			long offset = Long.parseLong(values[0]);
			if (offset < 0)
				return null;

			DTDateTime timestamp = new DTDateTime(origin.getTime() + (offset * 1000));
			ExceptionDriverLogEntry e = new ExceptionDriverLogEntry(timestamp, driverID);
			e.setExceptionType(Integer.parseInt(values[1]));
			return e;
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(super.toString());
		StringUtils.appendParameter(builder, "typ", getExceptionType());
		StringUtils.appendParameter(builder, "val", getExceptionValue());
		StringUtils.appendParameter(builder, "mStateCode", getStateCode());
		
		return builder.toString();
	}

	@Override
	public void fromString(String str)
	{
		super.fromString(str);
		// Missing keys fall back to type 0, an empty value and state code 0.
		setExceptionType(StringUtils.getParseValue(str, "typ", 0));
		setExceptionValue(StringUtils.getParseValue(str, "val", ""));
		setStateCode(StringUtils.getParseValue(str, "mStateCode", 0));
	}
	
	@Override
	public int getExceptionType()
	{
		return mExceptionType;
	}

	/**
	 * Sets the ExceptionType field
	 * @param exceptionType int
	 */
	public void setExceptionType(int exceptionType)
	{
		mExceptionType = (byte) exceptionType;
	}
	
	@Override
	public String getExceptionValue()
	{
		return mExceptionValue;
	}

	/**
	 * Sets the ExceptionValue field
	 * @param exceptionValue exception value
	 */
	public void setExceptionValue(String exceptionValue)
	{
		mExceptionValue = exceptionValue;
	}

	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream writeStream = Container.getInstance().resolve(ITransactionStream.class, true);
		writeStream.appendByte(mExceptionType);
		writeStream.appendString(mExceptionValue);
		writeStream.appendInt(getStateCode());
		return writeStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream stream)
	{
		mExceptionType = stream.readByte();
		mExceptionValue = stream.readString();
		setStateCode(stream.readInt());
	}

	@Override
	public void bodyFromHostBytes(ITransactionStream stream)
	{
		// Host bodies carry no trailing state code, so the current one is kept.
		mExceptionType = stream.readByte();
		mExceptionValue = stream.readString();
	}
}
