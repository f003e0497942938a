/*
 * Carries a low-duty-time notice as a driver log event of type 56, with a rule ID and a
 * low-duty-time type, both narrowed to bytes, and the remaining time. Its string form is the
 * base-class text, a ";" and the Params keys mRuleId, mType, mRemainingTime and mStateCode, which
 * fromString reads back by the same names. Its binary body is two bytes followed by the remaining
 * time and the state code, read back in that order. getLowDutyTimeType(int) is a separate helper
 * that turns an operation flag into a type value without touching the entry.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IHosLowDutyTimeDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

public class HosLowDutyTimeDriverLogEntry extends DriverLogEntry implements IHosLowDutyTimeDriverLogEntry 
{
    private byte mRuleId;
    private byte mLowDutyTimeType;
    private int mRemainingTime;	
	
	 public HosLowDutyTimeDriverLogEntry( DTDateTime dateTime, String nDriverId, 
	                                      int ruleId,
                                          int lowDutyTimeType,
                                          int remainingTime 
                                        )
     {
        super( dateTime, nDriverId );
        setEventType(56);

        setRuleID(ruleId);
        setLowDutyTimeType(lowDutyTimeType);
        setRemainingTime(remainingTime);
     }
	
	 /**
	  * Builds the entry from text in toString's format; the base class gets an empty driver ID,
	  * and fromString fills the fields.
	  */
	 public HosLowDutyTimeDriverLogEntry( DTDateTime dateTime, String srcString, byte byMode )
	{
        super( dateTime, "" );
        fromString(srcString);
	}
    
	 public HosLowDutyTimeDriverLogEntry()
	{
		super();
		setEventType(56);
	}
    
	 public byte getRuleID()       { return mRuleId; }
	 public void setRuleID(int ruleId) { mRuleId = (byte)ruleId; }
     public int  getLowDutyTimeType()  { return mLowDutyTimeType; }
     /**
      * Narrowed to a byte while the getter widens it back to int, so values above 127 come back
      * negative: 200 is returned as -56.
      */
     public void setLowDutyTimeType(int lowDutyTimeType) { mLowDutyTimeType = (byte)lowDutyTimeType; }
	 public int  getRemainingTime() { return mRemainingTime; }
	 public void setRemainingTime(int remainingTime) { mRemainingTime = remainingTime; }
      
     public String toString()
     {
        Params params = new Params();
        params.add("mRuleId",mRuleId);
        params.add("mType", mLowDutyTimeType);
        params.add("mRemainingTime", mRemainingTime);
    	params.add("mStateCode", getStateCode());
        return super.toString() + (";" + params.toString());
     }
      
     public void fromString(String srcString)
     {
     	super.fromString(srcString);
         setRuleID(StringUtils.getParseValue  (
				srcString,
				"mRuleId",
				0));
         setLowDutyTimeType(StringUtils.getParseValue  (
 				srcString,
 				"mType",
 				0));
         setRemainingTime(StringUtils.getParseValue  (
				srcString,
				"mRemainingTime",
				0));
         setStateCode(StringUtils.getParseValue  (
				srcString,
				"mStateCode",
				0));
     }
      
     public byte[] bodyToBytes()
     {
         ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
         stream.appendByte(mRuleId);
         stream.appendByte(mLowDutyTimeType);
         stream.appendInt(mRemainingTime);
         stream.appendInt(getStateCode());
         return stream.toByteArray();         
     }

     public void bodyFromLocalBytes(ITransactionStream stream)
     {
         // Must read in the order bodyToBytes writes: rule ID byte, type byte, remaining time,
         // then state code.
         mRuleId = stream.readByte();
         mLowDutyTimeType = stream.readByte();
         mRemainingTime = stream.readInt();
         setStateCode(stream.readInt());
     }
      
     public void bodyFromHostBytes(ITransactionStream intStream)
     {
         bodyFromLocalBytes(intStream);
     }
     
 	/** 
	 * @param isIntraStateOperation 2 for intrastate, anything else for interstate.
	 * @return   the low duty time type: 2 for intrastate, otherwise 1.
	 */
	public int getLowDutyTimeType(int isIntraStateOperation)
	{
		// getLowDutyTimeType(2) returns 2 and getLowDutyTimeType(1) returns 1; the result depends
		// only on the argument, never on the stored mLowDutyTimeType.
		int nLowDutyTimeType = 1; // default interstate

		if(isIntraStateOperation == 2) // intrastate status
		{
			nLowDutyTimeType = 2;
		}
		
		return nLowDutyTimeType;
	}
}
