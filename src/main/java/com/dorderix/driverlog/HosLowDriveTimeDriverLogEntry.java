/*
 * Carries a low-drive-time notice as a driver log event of type 55, holding a rule ID narrowed to
 * a byte and a remaining-time value. It converts to a string made of the base-class text, a ";"
 * and the keys rid, rem and mStateCode, which fromString reads back by the same names. Its binary
 * body is the rule ID byte, the remaining time and the state code, which bodyFromLocalBytes reads
 * back in that order.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IHosLowDriveTimeDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

public class HosLowDriveTimeDriverLogEntry extends DriverLogEntry implements IHosLowDriveTimeDriverLogEntry
{
    private byte mRuleId;
    private int mRemainingTime;

    public HosLowDriveTimeDriverLogEntry()
	{
		super();
		setEventType(55);
	}
	public HosLowDriveTimeDriverLogEntry( DTDateTime dateTime, String nDriverId, 
										  int ruleId,
										  int remainingTime
										)
	{
		super( dateTime, nDriverId );
		setEventType(55);
		setRuleID(ruleId);
		setRemainingTime(remainingTime);
	}

	/**
	 * Rebuilds an entry from text in toString's format, passing an empty driver ID to the base
	 * class and letting fromString fill the fields.
	 */
	public HosLowDriveTimeDriverLogEntry( DTDateTime dateTime, String srcString, byte mode )
	{
		super( dateTime, "" );
		fromString(srcString);
	}

	public String toString()
	{
        Params params = new Params();
        params.add("rid", getRuleID());
        params.add("rem", getRemainingTime());
        // The state code is written under "mStateCode", and fromString reads the same key, so the
        // state code survives a string round trip.
        params.add("mStateCode", getStateCode());
        return super.toString() + (";" + params.toString());
	}

	public void fromString(String srcString)
	{
		super.fromString(srcString);
        setRuleID(StringUtils.getParseValue  (
				srcString,
				"rid",
				0));
        setRemainingTime(StringUtils.getParseValue  (
				srcString,
				"rem",
				0));
        setStateCode(StringUtils.getParseValue  (
				srcString,
				"mStateCode",
				0));
	}

	public byte[] bodyToBytes()
	{
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		// bodyFromLocalBytes reads fields in this order, so the two methods must change together.
		stream.appendByte(mRuleId);
		stream.appendInt(mRemainingTime);
		stream.appendInt(getStateCode());
		return stream.toByteArray();
	}

	public void bodyFromLocalBytes(ITransactionStream intStream)
	{
		mRuleId = intStream.readByte();
		mRemainingTime = intStream.readInt();
        setStateCode(intStream.readInt());
	}

	public void bodyFromHostBytes(ITransactionStream intStream)
	{
		bodyFromLocalBytes(intStream);
	}

	public byte getRuleID()       { return mRuleId; }
	/**
	 * Narrows to a byte, so a rule ID of 300 is stored as 44.
	 */
	public void setRuleID(int ruleId) { mRuleId = (byte)ruleId; }
	public int getRemainingTime() { return mRemainingTime; }
	public void setRemainingTime(int remainingTime) { mRemainingTime = remainingTime; }

}
