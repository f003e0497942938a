package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.Params;

import java.util.UUID;

/**
 * Driver log entry recording a switch of HOS rule, holding the new and previous rule IDs as single
 * bytes; event type 46.
 */
public class RuleChangeDriverLogEntry extends DriverLogEntry implements IRuleChangeDriverLogEntry, IInspectorDisplayInfo
{
	/**
	 * Record version written by the constructors; bodies at this version or higher carry the edit
	 * block after the state code.
	 */
	private static final int EVENT_VERSION = 2;

	/**
	 * Stored as bytes, so rule IDs outside -128..127 wrap when set (for example 200 is kept as
	 * -56).
	 */
	private byte mNewRuleId;
	private byte mPreRuleId;


	/************************************************************************************
	/	Description: Constructor. Sets the event type and record version.
	************************************************************************************/
	public RuleChangeDriverLogEntry() 
	{
		super();
		setEventType(46);
		setRecordVersion(EVENT_VERSION);
	}
	
	/************************************************************************************
	/	Description: Constructor. Sets the event time, driver ID, type and version.
	/
	/ 	Params:   
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public RuleChangeDriverLogEntry(DTDateTime dtTime, String strDriverId)
	{
		super(dtTime, strDriverId);
		setEventType(46);
		setRecordVersion(EVENT_VERSION);
	}

	/************************************************************************************
	/	Description: Constructor. Create RuleChangeDriverLogEntry with given parameters.
	/	
	/ 	Params:         
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	/			iNewRuleId = Contains the rule ID of new rule
	/			iPreRuleId = Contains the rule ID of previous rule
	************************************************************************************/
	public RuleChangeDriverLogEntry(DTDateTime dtTime, String strDriverId, int iNewRuleId, int iPreRuleId)
	{
		// Delegating first sets event type and version before the rule IDs are assigned.
		this(dtTime, strDriverId);
		
		setNewRuleId(iNewRuleId);
		setPreRuleId(iPreRuleId);
	}
	
	/************************************************************************************
	/	Description: Constructor. Sets the event time, type, version and the remaining
	/				members parsed from the given string.
	/ 	Params:   
	/			dtTime = Contains the event time
	/			strLogEntry = Contains the full log entry string
	/			byNo = Only distinguishes this constructor
	************************************************************************************/
	public RuleChangeDriverLogEntry(DTDateTime dtTime, String strLogEntry, byte byNo)
	{
		// Rule IDs start at 0 and are then replaced by the "rid" and "prerid" values in the
		// string, or left at 0 when those keys are absent.
		this(dtTime, "", 0, 0);
		
		fromString(strLogEntry);
	}
	

	/************************************************************************************
	/	Description: Set rule change log entry members
	/ 	Params:   
	/			strLogEntry = Full log entry string
	/ --------------------------------------------------------------------------------
	/ 	Return: none
	/ --------------------------------------------------------------------------------
	/ 	Remarks: Rule Change Event contents
	/			DriverLogEntry data		
	/			NewrId					
	/			PreRid					
	/			TimeOfEdit                   
	/			IdOfUserWhoLastEdited  
	/
	************************************************************************************/
	@Override
	public void fromString(String strLogEntry)
	{
		// The base fields are parsed first; the keys below are read from the same full string.
		super.fromString(strLogEntry);

		setNewRuleId(StringUtils.getParseValue(strLogEntry, "rid", 0));
		setPreRuleId(StringUtils.getParseValue(strLogEntry, "prerid", 0));
		
		getDriverLogEntryLocation().setLat(StringUtils.getParseValue(strLogEntry, "lat", 0.0F));
		getDriverLogEntryLocation().setLon(StringUtils.getParseValue(strLogEntry, "lon", 0.0F));

		setStateCode(StringUtils.getParseValue(strLogEntry, "StCo", 0));

		setEditAction(StringUtils.getParseValue(strLogEntry, "action", 1));
		// A missing "evtguid" gets a fresh random UUID, so parsing the same string twice without
		// that key yields two different record UUIDs; a malformed value makes UUID.fromString
		// throw IllegalArgumentException.
		getDriverLogEntryEdit().setRecordUuid(UUID.fromString(StringUtils.getParseValue(strLogEntry, "evtguid", UUID.randomUUID().toString())));
		// A missing "edttime" falls back to the current time, not to the event time.
		setEditedTime(StringUtils.getParseValue(strLogEntry, "edttime", DTDateTime.now()));
		setEditedBySid(StringUtils.getParseValue(strLogEntry, "edtby", 0));
		setRecordStatus(StringUtils.getParseValue(strLogEntry, "status", 1));
		setRejectReason(StringUtils.getParseValue(strLogEntry, "reason", ""));
	}

	/************************************************************************************
	/	Description: Create a rule change log entry from a comma separated string
	/ 	Params:   
	/			strBinStartTime = comma separated values: time offset in seconds, ...,
	/							new rule ID, previous rule ID
	/			dtObject = base time the offset is added to
	/			strDriverId = driver ID
	/ --------------------------------------------------------------------------------
	/ 	Return: the new entry, or null if the values cannot be parsed
	************************************************************************************/
	public static RuleChangeDriverLogEntry fromStringV2(String strBinStartTime, DTDateTime dtObject, String strDriverId)
	{
		RuleChangeDriverLogEntry clsRuleChangeDriverLogEntry = null;

		// A null strBinStartTime fails this test; otherwise any one non-empty input passes, so an
		// empty strBinStartTime can still reach the split below when dtObject or strDriverId is set.
		if(null != strBinStartTime && (null != dtObject || !TextUtils.isEmpty(strBinStartTime) || !TextUtils.isEmpty(strDriverId)))
		{
			// The -1 limit keeps trailing empty fields, so "10,,5," still yields four values and
			// the empty fourth one fails parseInt.
			String strValues[] = strBinStartTime.split(",", -1);
			// Only fields 0, 2 and 3 are read; field 1 is skipped.
			if(strValues.length >= 4)
			{
				try
				{
					final long lTimeOffset = Long.parseLong(strValues[0]);
					// A negative offset produces no entry, and null is returned.
					if(lTimeOffset >= 0)
					{
						// The offset is in seconds, while the base time is in milliseconds; with
						// no base time the offset counts from 0. Example: base 1,000,000 ms and
						// offset "30" give 1,030,000 ms.
						final long lNewTime = ((null != dtObject) ? dtObject.getTime() : 0) + lTimeOffset * 1000;
						final DTDateTime dtTime = new DTDateTime(lNewTime);
						final int iNewRuleId = Integer.parseInt(strValues[2]);
						final int iPreRuleId = Integer.parseInt(strValues[3]);
						clsRuleChangeDriverLogEntry = new RuleChangeDriverLogEntry(dtTime, strDriverId, iNewRuleId, iPreRuleId);
					}
				}
				catch(NumberFormatException nfe)
				{
					clsRuleChangeDriverLogEntry = null;
				}
			}		
		}
		
		return(clsRuleChangeDriverLogEntry);
	}
	
	/************************************************************************************
	/	Description: Create Rule Change binary for transmission
	/ 	Params: none
	/ --------------------------------------------------------------------------------
	/ 	Return: byte[] - byte array of Rule Change information
	/ --------------------------------------------------------------------------------
	/ 	Remarks: Event Type Rule Change Event
	/
	/			byte mNewRuleId						: 1 Byte
	/			byte mPreRuleId						: 1 Byte
	/			int  state code
	/			edit information (version 2 or greater)
	************************************************************************************/
	@Override
	public byte[] bodyToBytes()
	{
		// Each call resolves its own stream, and the bytes returned are only this entry's body.
		ITransactionStream clsTransactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

		clsTransactionStream.appendByte(mNewRuleId);
		clsTransactionStream.appendByte(mPreRuleId);
		// Written order is new rule, previous rule, state code, then the optional edit block;
		// bodyFromLocalBytes must read in exactly this order.
		clsTransactionStream.appendInt(getStateCode());

		// Append edit information if we are version 2 or greater
		if (this.getRecordVersion() >= EVENT_VERSION)
		{
			clsTransactionStream.appendByte(getEditAction());
			clsTransactionStream.appendUuid(getRecordUuid());
			clsTransactionStream.appendDateTime(getEditedTime());
			clsTransactionStream.appendLong(getEditedBySid());
			clsTransactionStream.appendShort(getRecordStatus());
			clsTransactionStream.appendString(getRejectReason());
        }

		return clsTransactionStream.toByteArray();
	}

	

	/************************************************************************************
	/	Description: Load the Rule Change Event from a given byte array
	/ 	Params: clsTransactionStream - Stream containing the bytes to load
	/ --------------------------------------------------------------------------------
	/ 	Return: none
	/ --------------------------------------------------------------------------------
	/ 	Remarks: Event Type Rule Change Event
	/			mNewRuleId				: 1 Byte
	/			mPreRuleId				: 1 Byte
	************************************************************************************/
	@Override
	public void bodyFromLocalBytes(ITransactionStream clsTransactionStream)
	{
		mNewRuleId = clsTransactionStream.readByte();
		mPreRuleId = clsTransactionStream.readByte();
		setStateCode(clsTransactionStream.readInt());
		
		if (getRecordVersion() >= EVENT_VERSION)
		{
			// Raw byte and short values are mapped back through DriverLogEntryEdit, while the
			// write side appends getEditAction and getRecordStatus as they are.
			setEditAction(DriverLogEntryEdit.getEditAction(clsTransactionStream.readByte()));
			getDriverLogEntryEdit().setRecordUuid(clsTransactionStream.readUuid());
			setEditedTime(clsTransactionStream.readDateTime());
			setEditedBySid(clsTransactionStream.readLong());
			setRecordStatus(DriverLogEntryEdit.getRecordStatus(clsTransactionStream.readShort()));
			setRejectReason(clsTransactionStream.readString());		
		}
	}

	/**
	 * Host bytes hold only the two rule IDs; state code and edit data are not read from this
	 * source.
	 */
	@Override
	public void bodyFromHostBytes(ITransactionStream clsTransactionStream)
	{
		mNewRuleId = clsTransactionStream.readByte();
		mPreRuleId = clsTransactionStream.readByte();
	}
	
	/**
	 * Gets New Rule Id
	 *
	 * @returns New Rule Id.
	 */
	@Override
	public int getNewRuleId()
	{
		// Returned as a sign-extended int, so a stored byte of -56 comes back as -56, not 200.
		return mNewRuleId;
	}

	/**
	 * Sets New Rule Id
	 *
	 * @param iNewRuleId - New Rule Id.
	 * @returns none
	 */
	public void setNewRuleId(int iNewRuleId)
	{
		mNewRuleId = (byte)iNewRuleId;
	}
	
	/**
	 * Gets Previous Rule Id
	 *
	 * @returns Previous Rule Id.
	 */
	@Override
	public int getPreRuleId()
	{
		return mPreRuleId;
	}

	/**
	 * Sets Previous Rule Id
	 *
	 * @param iPreRuleId - Previous Rule Id.
	 * @returns none
	 */
	public void setPreRuleId(int iPreRuleId)
	{
		mPreRuleId = (byte)iPreRuleId;
	}
		
	/**
	 * gets the title label for this Inspector by the back layer ,this is further used by inspector for displaying the title.
	 * @return title
	 */
	@Override
	public String getTitleLabel()
	{
		// The lookup result is used without a null check; its ID is compared to tell a real match
		// from a result for another rule.
		IHosRule clsHosRule = Config.getInstance().getHosRules().getRule(mNewRuleId);
		if(clsHosRule.getRuleId() == mNewRuleId)
		{
			return  IgnitionApp.getContext().getString(R.string.event_remark_type_rule) + "[" + clsHosRule.getRuleAbbreviation() + "]";
		}
		else
		{
			// When no rule matches the ID, the title shows the numeric rule ID instead of an
			// abbreviation.
			return  IgnitionApp.getContext().getString(R.string.event_remark_type_rule) + "[" + IgnitionApp.getContext().getString(R.string.event_remark_type_rule_rule_id, mNewRuleId) + "]";
		}
	}
	
	/**
	 * gets the body label for this entry.
	 * Body label is location information for this event.
	 * @return body string
	 */
	@Override
	public String getBodyLabel()
	{
		// A fresh duty status entry is built only to get its default raw location for the
		// comparison below.
		DutyStatusDriverLogEntry clsDutyStatusEntry = new DutyStatusDriverLogEntry();												
		
		String strLocation = getDriverLogEntryLocation().getRawLocation();
		String strManualLocation = getDriverLogEntryLocation().getManualLocation();
		// An empty raw location, or one equal to that default ignoring case, is treated as no
		// location, and the manual location is used instead, or "" when that is empty too.
		if(!StringUtils.hasContent(strLocation) || strLocation.equalsIgnoreCase(clsDutyStatusEntry.getRawLocation()))
    	{
    		if(StringUtils.hasContent(strManualLocation))
        		strLocation = strManualLocation;
    		else
    			strLocation = "";
    	}
		return strLocation;
	}
	
	/**
	 * gets the inspection label for this entry
	 * @return inspection label.
	 */
	@Override
	public String getInspectionLabel()
	{
		return getTitleLabel();
	}
	
	
	/**
     * gets string representation of RuleChangeDriverLogEntry
     * @return strRuleChange string
     */
    @Override
    public String toString()
    {
        Params clsMap = new Params();
        clsMap.add("rid", getNewRuleId());
        clsMap.add("prerid", getPreRuleId());
        clsMap.add("lat", getLat());
        clsMap.add("lon", getLon());
        clsMap.add("StCo", getStateCode());
        
        clsMap.add("action", getEditAction());
        clsMap.add("evtguid", getRecordUuid().toString());
        clsMap.add("edttime", getEditedTime());
        clsMap.add("edtby", getEditedBySid());
        clsMap.add("status", getRecordStatus());
        clsMap.add("reason", getRejectReason());        
        
        // Keys here must match those read in fromString so a round trip keeps the values; the base
        // string comes first, joined by ";".
        return super.toString() + ";" + clsMap.toString();
    }
	
}
