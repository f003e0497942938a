/*
 * ViolationDriverLogEntry records an HOS violation as a driver log event of type 48 that holds a
 * violation type and a rule id, each kept as a byte. An entry moves between three forms: the keyed
 * text of toString and fromString, a comma-separated compact form parsed by fromStringV2, and a
 * binary body written by bodyToBytes and read back by bodyFromLocalBytes or bodyFromHostBytes.
 * Each constructor resolves the IoC container and the application Context. getTitleLabel and
 * getViolationDetails use that Context, with a rule looked up through Config, to build localized
 * strings. The binary body must be read in the order it is written, and records of version 2 or
 * later carry edit fields after the state code.
 */
package com.dorderix.driverlog;

import android.content.Context;
import android.text.TextUtils;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDetails;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.Params;

import java.util.Locale;

/**
 * Driver log entry recording an HOS violation.
 *
 */
public class ViolationDriverLogEntry extends DriverLogEntry implements IViolationDriverLogEntry, IViolationDetails, IDisplayInfo
{
    /**
     * Records whose version is at least this value carry the edit fields in the binary body;
     * bodyToBytes and bodyFromLocalBytes both test against it, so the two must agree.
     */
    private final static int EVENT_VERSION = 2;

    private final Context   mApplicationContext;
    private final IPortableIoC mContainer;

    /**
     * Both values are stored as signed bytes, so every int passed in keeps only its low 8 bits:
     * setType(300) stores 44, and setType(200) reads back from getType as -56.
     */
    private byte mType;
    private byte mRuleId;

	/**
	 * Public constructor
	 */
	public ViolationDriverLogEntry()
	{
	    super();

	    // Event type 48 marks violation entries; the (eventTime, driverId) constructor sets it
	    // too, and the ruleId/type and data-string constructors reach it by chaining to that one.
	    this.setEventType(48);
	    this.setRecordVersion(EVENT_VERSION);
	    
	    // The Context is resolved once per entry and later dereferenced by getTitleLabel and every
	    // branch of getViolationDetails.
	    mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
	}

	/**
	 * Public constructor
	 * 
	 * @param eventTime Event time
	 * @param driverId Driver ID
	 */
	public ViolationDriverLogEntry(DTDateTime eventTime, String driverId)
	{
		super(eventTime, driverId);
		
        this.setEventType(48);
        this.setRecordVersion(EVENT_VERSION);

        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
	}

	/**
	 * Public constructor
	 * 
	 * @param vdle Instance of ViolationDriverLogEntry
	 */
	public ViolationDriverLogEntry(ViolationDriverLogEntry vdle)
	{
		super(vdle);
		
		this.mType   = vdle.mType;
		this.mRuleId = vdle.mRuleId;

        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
	}

	public ViolationDriverLogEntry(DTDateTime eventTime, String driverId, int ruleId, int type)
	{
		this(eventTime, driverId);
		
		// The byte casts truncate values outside -128..127, for example a ruleId of 130 becomes
		// -126.
		this.mType   = (byte)type;
		this.mRuleId = (byte)ruleId;
	}

    /**
     * The version argument is not used; the entry is filled only from the data string through
     * fromString.
     */
    public ViolationDriverLogEntry(DTDateTime baseTime, String data, byte version)
    {
        // The driver id is empty at this point, so any other value has to come from the parsed
        // data string.
        this(baseTime, "");
        this.fromString(data);
    }

    /**
     * Returns instance of ViolationDriverLogEntry created from a string.
     */
    public static ViolationDriverLogEntry fromStringV2(String encodedData, DTDateTime baseTime, String driverId)
    {
        // A null or empty driver id yields null.
        if (baseTime == null || TextUtils.isEmpty(encodedData) || TextUtils.isEmpty(driverId))
        {
            return null;
        }

        // A split limit of -1 keeps trailing empty fields, so "5,1," yields three parts whose last
        // one is empty; Integer.parseInt then throws and the method returns null.
        String[] parts = (encodedData != null) ?
                encodedData.split(",", -1) :
                new String[0];

        // The three required fields are the seconds offset, the type and the rule id; any fields
        // after the third are ignored.
        if (parts.length < 3)
        {
            return null;
        }

        try
        {
            long eventTimeDelta = Long.parseLong(parts[0]);
            // A negative offset would place the event before baseTime and is rejected with null.
            if (eventTimeDelta < 0)
            {
                return null;
            }

            // The offset is in seconds and the base time in milliseconds: an offset of "90" on
            // base time T gives T + 90000.
            DTDateTime eventTime    = new DTDateTime(baseTime.getTime() + (eventTimeDelta * 1000));
            ViolationDriverLogEntry entry = new ViolationDriverLogEntry(eventTime, driverId);

            // getType returns its argument unchanged, so the parsed integer goes straight to
            // setType and is cut to a byte there.
            entry.setType(getType(Integer.parseInt(parts[1])));
            entry.setRuleId(Integer.parseInt(parts[2]));

            return entry;
        }
        catch (NumberFormatException e)
        {
            // A malformed number in any of the three fields returns null rather than a partly
            // filled entry.
            return null;
        }
    }

    @Override
	public IDriverLogEntry clone()
	{
		return new ViolationDriverLogEntry(this);
	}


	/**
	 * Gets the violation type.
	 * 
	 */
	@Override
	public int getType()
	{
		return this.mType;
	}

	/**
	 * Sets the violation type.
	 * 
	 */
    public void setType(int type)
	{
		this.mType = (byte)type;
	}

	/**
	 * Gets the violation rule id.
	 * 
	 */
	@Override
	public int getRuleId()
	{
		return this.mRuleId;
	}

	/**
	 * Sets the violation rule id.
	 * 
	 */
    public void setRuleId(int ruleId)
	{
		this.mRuleId = (byte)ruleId;
	}


	/**
	 * Creates a string from an object of this class.
	 * 
	 */
    @Override
	public String toString()
	{
		Params params = new Params();
		
		// These keys must match the ones fromString reads: typ, rid and StCo.
		params.add("typ",  this.mType);
		params.add("rid", this.mRuleId);
		params.add("StCo", this.getStateCode());
		
		// The subclass fields follow the base text after a semicolon, and fromString hands the
		// whole string both to super.fromString and to the key lookups.
		return super.toString() + ";" + params.toString();
	}

	/**
	 * Populates the object from  a string.
	 * 
	 */
	@Override
	public void fromString(String s)
	{
		super.fromString(s);
		
		// A missing key parses as 0, so an absent type or rule id resets the field to 0 rather
		// than keeping its earlier value.
		this.setType(getType(StringUtils.getParseValue(s, "typ", 0)));
		this.setRuleId(StringUtils.getParseValue(s, "rid", 0));
	    this.setStateCode(StringUtils.getParseValue(s, "StCo", 0));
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
	 * <td>byte</td>
	 * <td>0</td>
	 * <td>1</td>
	 * <td>Type</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>1</td>
	 * <td>1</td>
	 * <td>RuleId</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>2</td>
	 * <td>4</td>
	 * <td>StateCode</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>6</td>
	 * <td>1</td>
	 * <td>Edit Action</td>
	 * </tr>
	 * <tr>
	 * <td>UUID(16 bytes)</td>
	 * <td>7</td>
	 * <td>16</td>
	 * <td>Unique Id as an array of 16 bytes.</td>
	 * </tr>
	 * </table>
	 */
    @Override
	public byte[] bodyToBytes()
	{
		
	    ITransactionStream transactionStream = mContainer.resolve(ITransactionStream.class, true);

		// The append order here must match the read order in bodyFromLocalBytes.
		transactionStream.appendByte(this.mType);
		transactionStream.appendByte(this.mRuleId);
		transactionStream.appendInt(this.getStateCode());

	    // Below version 2 the body is only 6 bytes: type, rule id and the 4-byte state code.
	    if (this.getRecordVersion() >= EVENT_VERSION)
	    {
	        transactionStream.appendByte(this.getEditAction());
	        transactionStream.appendUuid(this.getRecordUuid());
	        // After the UUID come the edited time, the editor sid as a long and the record status
	        // as a short, in the order bodyFromLocalBytes reads them.
	        transactionStream.appendDateTime(this.getEditedTime());
            transactionStream.appendLong(this.getEditedBySid());
            transactionStream.appendShort(this.getRecordStatus());
	    }		

		return transactionStream.toByteArray();
	}

	/**
	 * Initializes the object from an array of bytes in the wire format.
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
	 * <td>byte</td>
	 * <td>0</td>
	 * <td>1</td>
	 * <td>Type</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>1</td>
	 * <td>1</td>
	 * <td>RuleId</td>
	 * </tr>
	 * <tr>
	 * <td>int</td>
	 * <td>2</td>
	 * <td>4</td>
	 * <td>StateCode</td>
	 * </tr>
	 * <tr>
	 * <td>byte</td>
	 * <td>6</td>
	 * <td>1</td>
	 * <td>Edit Action</td>
	 * </tr>
	 * <tr>
	 * <td>UUID(16 bytes)</td>
	 * <td>7</td>
	 * <td>16</td>
	 * <td>Unique Id as an array of 16 bytes.</td>
	 * </tr>
	 * </table>
	 */
	@Override
	public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{
		// The record version must already be set before this call, because it decides whether the
		// edit fields that follow the state code are read.
		this.mType   = transactionStream.readByte();
		this.mRuleId = transactionStream.readByte();
		this.setStateCode(transactionStream.readInt());
		
		if (this.getRecordVersion() >= EVENT_VERSION)
		{
		    this.setEditAction(DriverLogEntryEdit.getEditAction(transactionStream.readByte()));
		    this.getDriverLogEntryEdit().setRecordUuid(transactionStream.readUuid());
		    this.setEditedTime(transactionStream.readDateTime());
		    this.setEditedBySid(transactionStream.readLong());
		    this.getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(transactionStream.readShort()));
		}
	}

    @Override
    public void bodyFromHostBytes(ITransactionStream transactionStream)
    {
        // Host bytes carry only the type and the rule id; the state code and the edit fields keep
        // whatever values they already had.
        this.mType = transactionStream.readByte();
        this.mRuleId = transactionStream.readByte();
    }

	/**
	 * Returns display label of ViolationDriverLogEntry.
	 * 
	 */
	@Override
    public String getTitleLabel()
	{
		StringBuilder violationString = new StringBuilder();
		// If no rule matches the stored id, nothing is appended and the label is an empty string.
		IHosRule rule = Config.getInstance().getHosRules().getRule(this.mRuleId);
		if (null != rule)
		{
			// If the rule returned has a different id from the one requested, the label shows the
			// numeric rule id in place of the rule abbreviation.
			if (rule.getRuleId() == this.mRuleId)
			{
                violationString.append(mApplicationContext.getString(R.string.event_remark_type_violation,
                        rule.getRuleAbbreviation(), getViolationDetails(mType, rule)));
			}
			else
			{
                violationString.append(mApplicationContext.getString(R.string.event_remark_type_violation_rule_id,
                        mRuleId, getViolationDetails(mType, rule)));
			}
		}
		return violationString.toString();
	}
	
	/**
	 * Gets the Body Label
	 */
	@Override
    public String getBodyLabel()
	{
		return "";
	}
	
	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Implement IViolationDetails
    @Override
	public String getViolationDetails(int violationType, IHosRule rule)
	{
		String violationDetailsMessage;

		// Each case reads a limit in seconds from the rule and converts it for display: divided by
		// 3600 for hours, 60 for minutes or 86400 for days.
		switch (violationType)
		{
			case 0:
				// For example, a getMaxTotalDriveSeconds of 39600 is shown as 11.
				violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_drive_time_11h_detail,
                        rule.getMaxTotalDriveSeconds() / 3600);
				break;
			case 1:
				violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_short_onduty_14h_detail,
                        rule.getMaxShortOnDutySeconds() / 3600);
				break;
			case 2:
				violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_long_onduty_7d_detail,
                        rule.getMaxTotalLongOnDutySeconds() / 3600);
				break;
			case 3:
				violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_can_accum_work_time_detail,
                        rule.getCanadianMaxAccumulatedWorkSeconds() / 3600);
				break;
			case 4:
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_can_daily_drive_time_detail,
                        rule.getCanadianMaxDailyDriveSeconds() / 3600);
				break;
			case 5:
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_can_daily_work_time_detail,
                        rule.getCanadianMaxDailyOnDutySeconds() / 3600);
				break;
			case 6:
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_can_daily_offduty_detail,
                        rule.getCanadianMinDailyOffDutySeconds() / 3600);
				break;
			case 7:
                // The first argument is passed exactly as the rule returns it, while the time
                // frame is converted from seconds to days.
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_required_offduty_detail,
                        rule.getCanadianMinReqConsecBreakTime(),
                        rule.getCanadianMinReqConsecBreakTimeFrameSeconds() / 86400);
				break;
			case 8:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_cycle2_restriction_detail,
                        rule.getCanadianMaxExtraCumulOnDutySeconds() / 3600,
                        rule.getCanadianMinExtraCumulOffDutySeconds() / 3600);
				break;
			case 9:
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_can_pc_distance_detail);
				break;
			case 10:
                // Hours before a break and break minutes, so 28800 and 1800 are shown as 8 and 30.
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_name_rest_break_detail,
                        rule.getMaxTimeBeforeBreakRequiredSeconds() / 3600,
                        rule.getMinBreakPeriodSeconds() / 60);
				break;
			case 11:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_deferral_drive_time_detail,
                        rule.getMaxTotalDriveSeconds() * 2 / 3600);
				break;
			case 12:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_deferral_offduty_detail,
                        rule.getCanadianMinDailyOffDutySeconds() * 2 / 3600);
				break;
			case 13:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_deferral_day_1_mandatory_offduty_detail,
                        rule.getSmallResetSeconds() / 3600);
				break;
			case 14:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_deferral_day_2_mandatory_offduty_detail,
                        rule.getCanadianMinDailyOffDutySeconds() / 3600);
				break;
			case 15:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_can_spare_offduty_detail,
                        (rule.getCanadianMinDailyOffDutySeconds() - rule.getSmallResetSeconds()) / 3600);
				break;
			case 16:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_bigday_short_onduty_16h_detail,
                        rule.getMaxShortOnDutySeconds(true, false, false) / 3600);
				break;
			case 17:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_split_berth_short_onduty_18h_detail,
                        rule.getMaxShortOnDutySeconds(false, true, false) / 3600);
				break;
			case 18:
                violationDetailsMessage = mApplicationContext.getString(
                        R.string.hos_violation_name_passenger_seat_detail,
                        rule.getMaxShortOnDutySeconds(false, true, false) / 3600);
				break;
			default:
                // An unknown type is shown with its raw number, so new types still produce a
                // message.
                violationDetailsMessage = mApplicationContext.getString(R.string.hos_violation_explanation_default, violationType);
				break;
		}

		return violationDetailsMessage;
	}

   @Override
    protected String getSubIdentifyKey()
    {
        // The key is the zero-padded two-digit rule id followed by the type: rule 3 and type 10
        // give "0310". A negative value widens the key, so rule -5 and type 1 give "-501".
        return String.format(Locale.US, "%1$02d%2$02d",
                this.mRuleId, this.mType);
    }

   /**
    * The value is returned unchanged; both fromStringV2 and fromString pass the parsed type
    * through it.
    */
   private static int getType(int toAds)
   {
       return toAds;
   }

}
