package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ILogAcknowledgeDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Represents a String type LogAcknowledgeDriverLogEntry Driver Log Entry
 */
public class LogAcknowledgeDriverLogEntry   extends DriverLogEntry 
                                             implements ILogAcknowledgeDriverLogEntry
{
	private DTDateTime mLatestLogTime  = null;
	private int        mAcknowledgeDays;
	private Long[]     mAuditIds;

	/*------------------------------------------------------------------------------------
	 * LogAcknowledgeDriverLogEntry() – Constructor
	 * A blank DriverLogEntry
	 *----------------------------------------------------------------------------------*/
	public LogAcknowledgeDriverLogEntry()
	{
		setEventType(51);
	} // LogAcknowledgeDriverLogEntry()
	
	/*------------------------------------------------------------------------------------
	 * LogAcknowledgeDriverLogEntry() – Constructor
	 * A DriverLogEntry with the specified value for timestamp and driver id
	 * @param timeStamp DTDateTime the timeStamp of the new DriverLogEntry
	 * @param driverId String the driver id of the new DriverLogEntry
	 * @param latestLogTime DTDateTime the latest received log date from the driver 
	 * @param acknowledgeDays int the number of days required to log.
	 * @param auditIds Long[] the audit Ids being acknowledged.
	 *----------------------------------------------------------------------------------*/
	public LogAcknowledgeDriverLogEntry(DTDateTime timeStamp, String driverId, 
	                                    DTDateTime latestLogTime, int acknowledgeDays, Long[] auditIds)
	{
		super(timeStamp, driverId);
		setEventType(51);
	    
	  mLatestLogTime    = latestLogTime;
	  mAcknowledgeDays  = acknowledgeDays;
	  mAuditIds         = auditIds;
	} // LogAcknowledgeDriverLogEntry()

	/*------------------------------------------------------------------------------------
	 * bodyToBytes() : Public Method
	 *----------------------------------------------------------------------------------*/
	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream aStream = Container.getInstance().resolve(ITransactionStream.class, true);

		// Field order must match what readClass expects in bodyFromLocalBytes; the state code is
		// written last.
		aStream.appendDateTime(mLatestLogTime);
    aStream.appendInt(mAcknowledgeDays);
    aStream.appendArray(mAuditIds, IgnitionSerializeType.Long);
    aStream.appendInt(getStateCode());
		
		return aStream.toByteArray();
	}

	/*------------------------------------------------------------------------------------
	 * bodyFromLocalBytes() : Public Method
	 *----------------------------------------------------------------------------------*/
	@Override
	public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{
	  // Reading is delegated to the stream's reflective reader instead of a field-by-field mirror
	  // of bodyToBytes.
	  transactionStream.readClass(this);
	}

  /*------------------------------------------------------------------------------------
   * bodyFromHostBytes() : Public Method
   *----------------------------------------------------------------------------------*/
  @Override
  public void bodyFromHostBytes(ITransactionStream transactionStream)
  {
  }
  
  /*------------------------------------------------------------------------------------
   * getLatestLogTime() 
   *@return {@link DTDateTime}  
   *----------------------------------------------------------------------------------*/
	public DTDateTime getLatestLogTime()
	{
	  return mLatestLogTime;
	}
	
  /*------------------------------------------------------------------------------------
   * getAcknowledgeDays() 
   *@return int 
   *----------------------------------------------------------------------------------*/
	public int getAcknowledgeDays()
	{
	  return mAcknowledgeDays;
	}
	
  /*------------------------------------------------------------------------------------
   * getAuditIds()
   *@return Long[] 
   *----------------------------------------------------------------------------------*/
	public Long[] getAuditIds()
	{
	  return mAuditIds;
	}
	
	public String toString()
	{
    DTDateTime latestLogTime = null;
    StringBuilder stringBuilder = new StringBuilder(super.toString());
    StringBuilder auditIdsStringBuilder = null;
    
    latestLogTime = getLatestLogTime();
    
    // A null latest time is written as the text "null"; fromString does not turn it back into
    // null.
    StringUtils.appendParameter(stringBuilder, "mLatestLogTime", (latestLogTime == null) ? "null" : latestLogTime.toUniversalString());
    StringUtils.appendParameter(stringBuilder, "mAcknowledgeDays", mAcknowledgeDays);
    
    Long[] auditIds = getAuditIds();
    if(null != auditIds) 
    {
      auditIdsStringBuilder = new StringBuilder();
      
      for(Long tempLong : auditIds)
      {
        if(auditIdsStringBuilder.length() > 0) auditIdsStringBuilder.append( '|' );
        auditIdsStringBuilder.append( Long.toString(tempLong) );
      }
      
      // This logs the pipe-joined ids built above, so fromString can parse them back into numbers.
      StringUtils.appendParameter(stringBuilder, "mAuditIds", auditIdsStringBuilder.toString());
      
    }
    else
    {
      // Written as "Null", which fromString turns back into null.
      StringUtils.appendParameter(stringBuilder, "mAuditIds", "Null");
    }
	  
    StringUtils.appendParameter(stringBuilder, "StCo", getStateCode());
	   
	  return stringBuilder.toString();
	} // toString()
	
  /*------------------------------------------------------------------------------------
   * fromString() : Public Method
   * Set data elements in a LogAcknowledgeDriverLogEntry object from a string
   *----------------------------------------------------------------------------------*/
	public void fromString(String input)
	{
		super.fromString(input);
    
    // A missing time falls back to "0" for the DTDateTime constructor.
    mLatestLogTime = new DTDateTime(StringUtils.getParseValue(input, "mLatestLogTime", "0"));
    mAcknowledgeDays = StringUtils.getParseValue(input, "mAcknowledgeDays", 0);

    String tempString = StringUtils.getParseValue(input, "mAuditIds", "");
    // Ids are expected to be separated by '|'; each piece must parse as a long or Long.parseLong
    // throws NumberFormatException.
    String[] tempAuditIds = "Null".equals(tempString) ? new String[0] : StringUtils.split(tempString, '|');
    Long[]   buildArray   = new Long[tempAuditIds.length];
    for(int ii = 0; ii < tempAuditIds.length; ++ii)
    {
      buildArray[ii] = Long.parseLong(tempAuditIds[ii]);
    }
    // The whole array is replaced, never merged with earlier ids.
    mAuditIds = "Null".equals(tempString) ? null : buildArray;
    
    setStateCode(StringUtils.getParseValue(input, "StCo", 0));
	}
	
}
