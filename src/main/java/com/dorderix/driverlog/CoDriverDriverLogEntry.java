/*
 * Represents a co-driver change event (log event type 43) in a driver log. It holds the co-driver
 * id, a type flag, a comment, an event UUID, dual-driver approval fields and a login flag. It has
 * several encodings: key-value text through toString and fromString, a versioned binary body
 * through bodyToBytes and bodyFromLocalBytes, a shorter host binary form read by
 * bodyFromHostBytes, and an older comma-separated form parsed by fromStringV2. The record version
 * decides which sections are written and read, so writer and reader must see the same version and
 * keep the same field order. The type flag picks the title label, which also seeds the comment in
 * the full constructor, and together with the login flag it decides coDriverRemoved.
 */
package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.Params;

/**
 * CoDriverDriverLogEntry - co-driver driver log entry.
 */
public class CoDriverDriverLogEntry extends DriverLogEntry implements ICoDriverDriverLogEntry, IInspectorDisplayInfo, IDualDriverApproval
{
    /**
     * Every constructor writes this as the record version. bodyToBytes, bodyFromLocalBytes,
     * toString and fromString add sections at versions 2, 3 and 4, so raising it changes the
     * layout that both sides expect.
     */
    private static final int EVENT_VERSION = 4;

    private String mCoDid;
    /**
     * Held as a byte, so the int passed to the full constructor is narrowed; getTitleLabel gives
     * text only for 0, 1 and 2.
     */
    private byte mTypeFlag;
    private String mComment;
    private String mEventUUID;
    /**
     * Written and read only for record version 4 or later, and coDriverRemoved treats 0 as
     * removed.
     */
    private byte mIsLoginFlag;

    /**
     * Dual-driver approval fields, written and read only for record version 3 or later; the
     * constructors that take ids set them to empty strings and zero.
     */
    private String mDdaTransactionId;
    private String mDdaDriver2Id;
    /**
     * getDdaDriverApproval and setDdaDriverApproval reach this slot only with driver 1; every
     * other driver number uses mDdaDriver2Approval.
     */
    private int mDdaDriver1Approval;
    private int mDdaDriver2Approval;

    /**
     * The no-argument form leaves every string field null until fromString or bodyFromLocalBytes
     * fills it.
     */
    public CoDriverDriverLogEntry()
    {
        setEventType(43);
        setRecordVersion(EVENT_VERSION);
    }

    /**
     * Leaves mEventUUID null and builds a minimal entry with type flag 0 and an empty comment;
     * fromStringV2 and the text constructor start from it.
     */
    public CoDriverDriverLogEntry(DTDateTime eventTs, String driverId, String coDriverId)
    {
        super(eventTs, driverId);
        setEventType(43);
        setRecordVersion(EVENT_VERSION);

        mCoDid = coDriverId;
        mTypeFlag = 0;
        mComment = "";

        mDdaTransactionId = "";
        mDdaDriver2Id = "";
        mDdaDriver1Approval = 0;
        mDdaDriver2Approval = 0;

        mIsLoginFlag = 0;
    }

    public CoDriverDriverLogEntry(DTDateTime eventTs, String driverId, int driverChangeType, String coDriverId, String eventUUID, int isLoggedIn)
    {
        super(eventTs, driverId);
        setEventType(43);
        setRecordVersion(EVENT_VERSION);

        // The co-driver id and type flag must be set before getTitleLabel runs two lines down,
        // because the label is chosen by mTypeFlag and for flag 2 it embeds mCoDid.
        mCoDid = coDriverId;
        mTypeFlag = (byte)driverChangeType;
        // The comment starts as the localized title, so it matches the type flag given here.
        mComment = getTitleLabel();
        mEventUUID = eventUUID;

        mDdaTransactionId = "";
        mDdaDriver2Id = "";
        mDdaDriver1Approval = 0;
        mDdaDriver2Approval = 0;

        mIsLoginFlag = (byte)isLoggedIn;
    }
    
    public CoDriverDriverLogEntry(DTDateTime timeStamp, String data, byte deliveredByMobile)
    {
        // Starts from the empty-id defaults and then overwrites them from the key-value text; a
        // missing key falls back to the fromString default, not to these values.
        this(timeStamp, "", "");
        this.fromString(data);
    }

    /**
     * The original version of the co-driver event encoding in the pre-logs csv format.
     * @param data Comma separated fields representing structured data.
     * @param eventTs The timestamp of the event.
     * @param driverId The driver id.
     * @return A co-driver object, or null when the data is invalid.
     */
    public static CoDriverDriverLogEntry fromStringV2(String data, DTDateTime eventTs, String driverId)
    {
        // Returns null when eventTs or data is missing; the driver id may be empty.
        if (eventTs == null || TextUtils.isEmpty(data))
        {
            return null;
        }
        else
        {
            // The -1 limit keeps trailing empty fields, so "30,D2,1," still yields four fields
            // with an empty comment; any fields after the fourth are ignored.
            String[] fields = data.split(",", -1);
            if (fields.length < 4)
            {
                return null;
            }
            else
            {
                long correction;
                CoDriverDriverLogEntry retObj;

                try
                {
                    // Field 0 is an offset in seconds added to eventTs, so an offset of 30 gives
                    // an entry time of eventTs plus 30000 ms; a negative offset rejects the data.
                    correction = Long.parseLong(fields[0]);
                    if (correction < 0) { return null; }
                    
                    retObj = new CoDriverDriverLogEntry(
                        new DTDateTime(eventTs.getTime() + correction * 1000),
                        driverId,
                        StringUtils.unescapeField(fields[1]));

                    // A flag outside the byte range, such as "300", throws NumberFormatException,
                    // and the whole parse then returns null.
                    retObj.setTypeFlag(Byte.parseByte(fields[2]));
                    retObj.setComment(StringUtils.unescapeField(fields[3]));
                    
                    return retObj;
                }
                catch (NumberFormatException ex)
                {
                    return null;
                }
            }
        }
    }

    /**
     * @see com.dorderix.driverlog.contract.ICoDriverDriverLogEntry#toString()
     * @return the object literally represented as string value.
     */
    @Override
    public String toString()
    {
        // The text form is the base entry text, a semicolon, these keys, and then the version 3
        // approval and version 4 login parameters.
        Params keyValuePairs = new Params();

        keyValuePairs.add("mCoDid", mCoDid);
        keyValuePairs.add("mTypeFlag", mTypeFlag);
        keyValuePairs.add("mComment", mComment);
        keyValuePairs.add("mStateCode", getStateCode());
        keyValuePairs.add("mEventUUID", mEventUUID);

        StringBuilder retVal = new StringBuilder(super.toString()).append(";").append(keyValuePairs.toString());
        
        if (getRecordVersion() >= 3)
        {
            StringUtils.appendParameter(retVal, "DTSTransactId", String.valueOf(getDdaTransactionId()));
            StringUtils.appendParameter(retVal, "DTSCoDriverId", String.valueOf(getDdaDriver2Id()));
            StringUtils.appendParameter(retVal, "DTSApproval", getDdaDriverApproval(1));
            StringUtils.appendParameter(retVal, "DTSCoApproval", getDdaDriverApproval(2));
        }
        
        if (getRecordVersion() >= 4)
        {
            StringUtils.appendParameter(retVal, "IsLogin", String.valueOf(getIsLoginFlag()));
        }
        
        return retVal.toString();
    }

    @Override
    public void fromString(String src)
    {
        // The version checks below use getRecordVersion as it stands after super.fromString.
        super.fromString(src);

        // A missing key gives an empty string or zero rather than keeping the earlier value.
        mCoDid = StringUtils.getParseValue(src, "mCoDid", "");
        mTypeFlag = StringUtils.getParseValue(src, "mTypeFlag", (byte)0);
        mComment = StringUtils.getParseValue(src, "mComment", "");

        setStateCode(StringUtils.getParseValue(src, "mStateCode", 0));
        mEventUUID = StringUtils.getParseValue(src, "mEventUUID", "");

        if (getRecordVersion() >= 3)
        {
            this.setDdaTransactionId(StringUtils.getParseValue(src, "DTSTransactId", ""));
            this.setDdaDriver2Id(StringUtils.getParseValue(src, "DTSCoDriverId", ""));
            this.setDdaDriverApproval(StringUtils.getParseValue(src, "DTSApproval", 0), 1);
            this.setDdaDriverApproval(StringUtils.getParseValue(src, "DTSCoApproval", 0), 2);
        }
        
        if (getRecordVersion() >= 4)
        {
            setIsLoginFlag(StringUtils.getParseValue(src, "IsLogin", (byte)0));
        }
    }

    @Override
    public byte[] bodyToBytes()
    {
        // The field order here must match bodyFromLocalBytes exactly, including every version
        // gate.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        
        stream.appendString(mCoDid);
        stream.appendByte(mTypeFlag);
        stream.appendString(mComment);
        stream.appendInt(getStateCode());
        stream.appendString(mEventUUID);

        // Version 2 adds the edit block: action, record UUID, edit time, editor id, status and
        // reject reason.
        if (getRecordVersion() >= 2)
        {
            stream.appendByte(getEditAction());
            stream.appendUuid(getRecordUuid());
            stream.appendDateTime(getEditedTime());
            stream.appendLong(getEditedBySid());
            stream.appendShort(getRecordStatus());
            stream.appendString(getRejectReason());
        }

        if (getRecordVersion() >= 3)
        {
            stream.appendString(getDdaTransactionId());
            stream.appendString(getDdaDriver2Id());
            stream.appendShort(getDdaDriverApproval(1));
            stream.appendShort(getDdaDriverApproval(2));
        }

        if (getRecordVersion() >= 4)
        {
            stream.appendByte(getIsLoginFlag());
        }

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mCoDid = stream.readString();
        mTypeFlag = stream.readByte();
        mComment = stream.readString();

        setStateCode(stream.readInt());
        mEventUUID = stream.readString();

        if (getRecordVersion() >= 2)
        {
            // The raw byte and short are converted through DriverLogEntryEdit before they are
            // stored.
            setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            setEditedTime(stream.readDateTime());
            setEditedBySid(stream.readLong());
            getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            setRejectReason(stream.readString());
        }
        
        if (getRecordVersion() >= 3)
        {
            this.setDdaTransactionId(stream.readString());
            this.setDdaDriver2Id(stream.readString());
            this.setDdaDriverApproval(stream.readShort(), 1);
            this.setDdaDriverApproval(stream.readShort(), 2);
        }
        
        if (getRecordVersion() >= 4)
        {
            setIsLoginFlag(stream.readByte());
        }
    }

    /**
     * Host bytes carry only the first three fields; the state code, UUID and versioned blocks keep
     * their current values.
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        mCoDid = stream.readString();
        mTypeFlag = stream.readByte();
        mComment = stream.readString();
    }

    /**
     * @see com.dorderix.driverlog.contract.ICoDriverDriverLogEntry#getCoDid()
     * @return co-driver id.
     */
    @Override
    public String getCoDid()
    {
        return mCoDid;
    }

    /**
     * @param coDid co-driver id.
     */
    public void setCoDid(String coDid)
    {
        mCoDid = coDid;
    }

    /**
     * @see com.dorderix.driverlog.contract.ICoDriverDriverLogEntry#getComment()
     * @return a comment describing the event.
     */
    @Override
    public String getComment()
    {
        return mComment;
    }

    /**
     * @param comment a comment describing the event.
     */
    public void setComment(String comment)
    {
        mComment = comment;
    }
    
    /**
     * @see com.dorderix.driverlog.contract.ICoDriverDriverLogEntry#getTypeFlag()
     * @return code describing the event: 0 switched to secondary, 1 switched to primary, 2 removed.
     */
    @Override
    public int getTypeFlag()
    {
        return mTypeFlag;
    }
    
    /**
     * @param typeFlag code describing the event: 0 switched to secondary, 1 switched to primary, 2 removed.
     */
    public void setTypeFlag(byte typeFlag)
    {
        mTypeFlag = typeFlag;
    }
    
    /**
     * @param eventUuid unique identifier for the co-driver on this specific primary.
     */
    public void setEventUuid(String eventUuid)
    {
        mEventUUID = eventUuid;
    }
    
    /**
     * @return unique identifier for the co-driver.
     */
    @Override
    public String getUuid()
    {
        return mEventUUID;
    }

    @Override
    public boolean coDriverRemoved()
    {
        // True for type flag 2 or 1, or whenever the login flag is 0. For example, flag 0 with
        // login flag 1 gives false, and flag 0 with login flag 0 gives true.
        return ((getTypeFlag() == 2) ||
                (getTypeFlag() == 1)) ||
                (getIsLoginFlag() == 0);
    }

    /**
     * @see com.dorderix.driverlog.contract.ICoDriverDriverLogEntry#getIsLoginFlag()
     * @return 1 when a co-driver is logged in.
     */
    @Override
    public int getIsLoginFlag()
    {
        return mIsLoginFlag;
    }
    
    /**
     * @param isLoginFlag 1 when a co-driver is logged in.
     */
    public void setIsLoginFlag(byte isLoginFlag)
    {
        mIsLoginFlag = isLoginFlag;
    }

    @Override
    public String getTitleLabel()
    {
        String retVal = "";

        // A flag outside 0 to 2 gives an empty label; flag 2 formats the co-driver id into its
        // text.
        switch (mTypeFlag)
        {
        case 0:
            retVal = IgnitionApp.getContext().getString(R.string.event_remark_type_cdr_switch_to_secondary);
            break;

        case 1:
            retVal = IgnitionApp.getContext().getString(R.string.event_remark_type_cdr_switch_to_primary);
            break;

        case 2:
            retVal = IgnitionApp.getContext().getString(R.string.event_remark_type_cdr_removed, mCoDid);
            break;

            default : break;
        }

        return retVal;
    }

    @Override
    public String getBodyLabel()
    {
        // Co-driver events have no body text, and inspections show the title instead.
        return "";
    }

    @Override
    public String getInspectionLabel()
    {
        return getTitleLabel();
    }

    @Override
    public String getDdaTransactionId()
    {
        return mDdaTransactionId;
    }

    @Override
    public void setDdaTransactionId(String transactionId)
    {
        mDdaTransactionId = transactionId;
    }

    @Override
    public String getDdaDriver2Id()
    {
        return mDdaDriver2Id;
    }

    @Override
    public void setDdaDriver2Id(String ddaDriver2Id)
    {
        mDdaDriver2Id = ddaDriver2Id;
    }

    @Override
    public int getDdaDriverApproval(int driver)
    {
        // Driver 1 reads the first slot; any other value, such as 0 or 3, reads the second slot.
        if (driver == 1)
        {
            return mDdaDriver1Approval;
        }
        else
        {
            return mDdaDriver2Approval;
        }
    }

    @Override
    public void setDdaDriverApproval(int approval, int driver)
    {
        if (driver == 1)
        {
            mDdaDriver1Approval = approval;
        }
        else
        {
            mDdaDriver2Approval = approval;
        }
    }

    @Override
    public boolean isAwaitingApproval()
    {
        int driverApproval = getDdaDriverApproval(1);
        int coDriverApproval = getDdaDriverApproval(2);

        // A driver approval of 4 ends the wait whatever the co-driver value is. Otherwise the
        // entry waits while either side holds a value other than 1 or 4: driver 1 with co-driver 0
        // is waiting, and driver 1 with co-driver 1 is not.
        if (driverApproval == 4)
        {
            return false;
        }

        return (driverApproval != 1 && driverApproval != 4) ||
               (coDriverApproval != 1 && coDriverApproval != 4);
    }

    @Override
    public boolean isPartOfThisDualDriverApproval(String transactionId)
    {
        // A stored id without content never matches, even when transactionId is empty too; the
        // comparison calls equals on the stored id.
        if (StringUtils.hasContent(getDdaTransactionId()) && getDdaTransactionId().equals(transactionId))
        {
            return true;
        }
        return false;
    }
}
