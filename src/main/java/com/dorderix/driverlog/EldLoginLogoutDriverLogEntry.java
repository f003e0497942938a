/*
 * Holds an ELD login or logout event (event type 64, record version 2), with its ELD values kept
 * in an EldAttributes object whose valid event codes are 1 and 2. The event constructor fills
 * those attributes from the UTC time, the linked vehicle name and the given code, while the
 * default constructor leaves them for bodyFromLocalBytes to fill from a stored stream. bodyToBytes
 * and bodyFromLocalBytes walk the same eleven fields in the same order, and host bytes go through
 * the same reader. The getters expose the attributes to the export, inspector display and
 * record-sequence interfaces, reading code 1 as login and any other code as logout.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldLoginLogoutData;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.module.HOSModule;

/**
 * This class is an ELD specific driver log entry for login/logout events,
 * which includes the event data for an electronic log
 */
public class EldLoginLogoutDriverLogEntry extends DriverLogEntry implements IEldLoginLogoutDriverLogEntry,
        IEldLoginLogoutData, IInspectorDisplayInfo, IRecordSequenceEdit
{
    /**
     * Both constructors pass this to setRecordVersion, so every instance built here starts at
     * version 2.
     */
    private static final int EVENT_VERSION = 2;

    /**
     * Each constructor creates this object, and getEldAttributes returns that same object, so
     * changes made through it alter what bodyToBytes writes.
     */
    private final EldAttributes mEldAttributes;
    private String mComment;
    private String mEldId;

    /**
     * Default constructor
     */
    public EldLoginLogoutDriverLogEntry()
    {
        super();
        setEventType(64);
        setRecordVersion(EVENT_VERSION);
        mEldAttributes = new EldAttributes();
        // Only codes 1 and 2 are listed as valid, but getTitleLabel and isEldLogin treat 1 as
        // login and anything else as logout.
        mEldAttributes.setValidEventCodeList(new int[] { 1, 2 });
        mComment = "";
        // A default ELD ID is set here so an entry built for reading has one even before
        // bodyFromLocalBytes runs.
        mEldId = HOSModule.getDefaultEldId();
    }

    /**
     * Constructor for a new login/logout event
     * 
     * @param utc date time
     * @param driverId the driver ID
     * @param eventCode the event code
     * @param comment the comment
     * @param eldId the eld ID
     */
    public EldLoginLogoutDriverLogEntry(DTDateTime utc,
                                        String driverId,
                                        int eventCode,
                                        String comment,
                                        String eldId)
    {
        super(utc, driverId);
        setEventType(64);
        setRecordVersion(EVENT_VERSION);

        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[] { 1, 2 });
        // The attributes keep a local time converted from the UTC event time, and bodyToBytes
        // writes that local value as the first field.
        mEldAttributes.setLocalTime(DTUtils.toLocal(utc));
        // The vehicle ID is copied once from the base entry's linked vehicle name, and it is not
        // looked up again when serialising.
        mEldAttributes.setVehicleId(getLinkedVehicleName());
        mEldAttributes.setEventCode(eventCode);
        mEldAttributes.setRecordOrigin(2);

        mComment = comment;
        mEldId = eldId;
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Field order here is the stored format: bodyFromLocalBytes reads the same eleven values
        // in the same order and widths (short for sequence, event code and origin, byte for
        // accuracy), so any change must be made in both places.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendDateTime(mEldAttributes.getLocalTime()); // DateIn
        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendString(getLocation());
        stream.appendDouble(mEldAttributes.getOdometerMiles()); // OdometerInMiles
        stream.appendDouble(mEldAttributes.getEngineHours()); // EngineHours
        stream.appendString(mEldAttributes.getVehicleId());
        stream.appendShort(mEldAttributes.getEventCode());
        stream.appendShort(mEldAttributes.getRecordOrigin());
        stream.appendString(getComment()); // AnnotationCode.considered as addition information, like comment
        stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
        stream.appendString(getEldId());

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mEldAttributes.setLocalTime(stream.readDateTime());
        mEldAttributes.setRecordSequence(stream.readShort());
        setLocation(stream.readString());
        mEldAttributes.setOdometerMiles(stream.readDouble());
        mEldAttributes.setEngineHours(stream.readDouble());
        mEldAttributes.setVehicleId(stream.readString());
        mEldAttributes.setEventCode(stream.readShort());
        mEldAttributes.setRecordOrigin(stream.readShort());
        setComment(stream.readString());
        mEldAttributes.setVehicleInfoAccuracy(stream.readByte());

        // fall back to the default ELD ID when none was stored
        String eldId = stream.readString();
        setEldId(StringUtils.isEmpty(eldId) ? HOSModule.getDefaultEldId() : eldId);
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // there are no differences for Local vs. Hosted version of this transaction
        bodyFromLocalBytes(stream);
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append(super.toString());
        StringUtils.appendParameter(str, "lat", getLat());
        StringUtils.appendParameter(str, "lon", getLon());
        StringUtils.appendParameter(str, "state", getStateCode());
        StringUtils.appendParameter(str, "location", StringUtils.notNullStr(getLocation()));
        StringUtils.appendParameter(str, "odometer", mEldAttributes.getOdometerMiles());
        StringUtils.appendParameter(str, "engineHours", mEldAttributes.getEngineHours());
        StringUtils.appendParameter(str, "vehicleId", mEldAttributes.getVehicleId());
        StringUtils.appendParameter(str, "eventCode", mEldAttributes.getEventCode());
        StringUtils.appendParameter(str, "origin", mEldAttributes.getRecordOrigin());
        StringUtils.appendParameter(str, "comment", StringUtils.notNullStr(getComment()));
        StringUtils.appendParameter(str, "accuracy", mEldAttributes.getVehicleInfoAccuracy());
        StringUtils.appendParameter(str, "eldId", StringUtils.notNullStr(getEldId()));
        return str.toString();
    }

    @Override
    public String getTitleLabel()
    {
        // Event code 1 gives the login label, and every other code, including unexpected ones,
        // gives the logout label.
        return (getEventCode() == 1) ? IgnitionApp.getContext().getString(R.string.event_remark_type_eld_login)
                : IgnitionApp.getContext().getString(R.string.event_remark_type_eld_logout);
    }

    @Override
    public String getBodyLabel()
    {
        return getLocation();
    }

    @Override
    public String getInspectionLabel()
    {
        // The inspector sees the same login or logout text as the title.
        return getTitleLabel();
    }

    @Override
    public DTDateTime getLocalTime()
    {
        return mEldAttributes.getLocalTime();
    }

    @Override
    public int getEventCode()
    {
        return mEldAttributes.getEventCode();
    }

    @Override
    public int getSequenceId()
    {
        return mEldAttributes.getRecordSequence();
    }

    @Override
    public float getOdometer()
    {
        // The attributes hold doubles, and the cast to float keeps about seven significant digits,
        // so for example 1234567.89 miles becomes 1234567.875.
        return (float) mEldAttributes.getOdometerMiles();
    }

    @Override
    public float getEngineHours()
    {
        return (float) mEldAttributes.getEngineHours();
    }

    @Override
    public boolean isEldLogin()
    {
        return (getEventCode() == 1);
    }

    @Override
    public String getEldVehicleId()
    {
        return mEldAttributes.getVehicleId();
    }

    @Override
    public DTDateTime getTimeStamp()
    {
        // Bridges the interface's getTimeStamp spelling to the base class's getTimestamp.
        return getTimestamp();
    }

    @Override
    public void nextRecordSequence()
    {
        // Advancing the sequence is left to EldAttributes, and the new value is what bodyToBytes
        // writes as the record sequence.
        mEldAttributes.nextRecordSequence();
    }

    public EldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    @Override
    public String getEldId()
    { 
        return mEldId;
    }

    @Override
    public void setEldId(String eldId)
    {
        // No fallback is applied here; only bodyFromLocalBytes swaps an empty stored ID for the
        // default.
        mEldId = eldId;
    }
}
