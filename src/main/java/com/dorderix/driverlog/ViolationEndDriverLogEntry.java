package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

/**
 * Driver log entry marking the end of an HOS violation.
 *
 */
public class ViolationEndDriverLogEntry extends DriverLogEntry implements IViolationEndDriverLogEntry
{
	/** Time the violation started. */
	private DTDateTime mViolationStartTime;

	/** The violation type. */
	private int        mType;

	/** Id of the violated rule. */
	private byte       mRuleId;

	/**
	 * Public constructor.
	 */
	public ViolationEndDriverLogEntry()
	{
	    super();
	    
	    this.setEventType(53);
	}

	/**
	 * Public constructor.
	 *
	 * @param eventTime Event time
	 * @param driverId Driver ID
	 */
	public ViolationEndDriverLogEntry(DTDateTime eventTime, String driverId)
	{
		super(eventTime, driverId);
		
        this.setEventType(53);
	}

	/**
	 * Public constructor.
	 *
	 * @param eventTime Event time
	 * @param violationStartTime Time violation occured
	 * @param driverId Driver ID
	 * @param ruleId Id of the rule being violated
	 * @param type Enumeration of the type of violation occured
	 */
	public ViolationEndDriverLogEntry(DTDateTime eventTime, DTDateTime violationStartTime, String driverId, int ruleId, int type)
	{
		this(eventTime, driverId);
		
		this.mViolationStartTime = violationStartTime;
		this.mType = type;
		this.mRuleId = (byte)ruleId;
	}

    /**
     * The version argument is not used; only the data string is parsed.
     */
    public ViolationEndDriverLogEntry(DTDateTime baseTime, String data, byte version)
    {
        this(baseTime, "");
        this.fromString(data);
    }

	
	/**
	 * Gets the Type.
	 */
	@Override
	public int getType()
	{
		return this.mType;
	}
	
	/**
	 * Gets the Rule ID
	 */
	@Override
	public int getRuleId()
	{
		return this.mRuleId;
	}

	

	/**
	 * Returns string representation of the current object.
	 */
    @Override
	public String toString()
	{
		Params params = new Params();

		// The keys written here are the ones fromString reads back.
		params.add("startTime", this.mViolationStartTime);
		params.add("typ", this.mType);
		params.add("rid", this.mRuleId);
		params.add("mStateCode", this.getStateCode());

		return super.toString() + ";" + params.toString();
	}

	/**
	 * Populates the current object from a string.
	 *
	 * @param s String representation of the object.
	 */
	@Override
	public void fromString(String s)
	{
		// A missing key leaves the start time as it was and the type and rule id at 0.
		super.fromString(s);

		this.mViolationStartTime = StringUtils.getParseValue(s, "startTime", this.mViolationStartTime);
		this.mType = StringUtils.getParseValue(s, "typ", 0);
		this.mRuleId = (byte)StringUtils.getParseValue(s, "rid", 0);
	    this.setStateCode(StringUtils.getParseValue(s, "mStateCode", 0));
	}

	/**
	 * Array of bytes in the wire format.
	 * <p/>
	 * This is the Wire format Layout <br/>
	 * <table border="1" >
	 *
	 * <tr bgcolor="#5599FF">
	 * <td>Data Type</td>
	 * <td>Offset</td>
	 * <td>Length</td>
	 * <td>Value</td>
	 * <tr>
	 * <tr>
	 * <td>DateTime</td>
	 * <td>0</td>
	 * <td>8</td>
	 * <td>ViolationStartTime</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>8</td>
	 * <td>4</td>
	 * <td>Type</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>12</td>
	 * <td>1</td>
	 * <td>RuleId</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>13</td>
	 * <td>4</td>
	 * <td>StateCode</td>
	 * </tr>
	 * </table>
	 */
    @Override
	public byte[] bodyToBytes()
	{
        // A new stream is requested from the container, so the bytes returned hold only this body.
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
		byte[] result;


		// Order and widths here must match bodyFromLocalBytes: date-time, int type, byte rule id,
		// int state code.
		transactionStream.appendDateTime(this.mViolationStartTime);
		transactionStream.appendInt      (this.mType);
		transactionStream.appendByte     (this.mRuleId);
        transactionStream.appendInt      (this.getStateCode());

		result = transactionStream.toByteArray();
		return (result);
	}

	/**
	 * Initializes objects of the current class from the array of bytes in wire format.
	 * <p/>
	 * This is the Wire format Layout <br/>
	 * <table border="1" >
	 *
	 * <tr bgcolor="#5599FF">
	 * <td>Data Type</td>
	 * <td>Offset</td>
	 * <td>Length</td>
	 * <td>Value</td>
	 * <tr>
	 * <tr>
	 * <td>DateTime</td>
	 * <td>0</td>
	 * <td>8</td>
	 * <td>ViolationStartTime</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>8</td>
	 * <td>4</td>
	 * <td>Type</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>12</td>
	 * <td>1</td>
	 * <td>RuleId</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>13</td>
	 * <td>4</td>
	 * <td>StateCode</td>
	 * </tr>
	 * </table>
	 */
	@Override
	public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{
		this.mViolationStartTime = transactionStream.readDateTime();
		this.mType   = transactionStream.readInt();
		this.mRuleId = transactionStream.readByte();
		this.setStateCode(transactionStream.readInt());
	}

    @Override
    public void bodyFromHostBytes(ITransactionStream transactionStream)
    {
        // Host and local data share one layout, so both go through the same reader.
        this.bodyFromLocalBytes(transactionStream);
    }
}
