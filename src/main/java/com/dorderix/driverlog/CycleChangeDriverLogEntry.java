/*
 * Represents a cycle change event (log event type 105, reported as ELD event type 21) that holds
 * the new cycle value, an event code and a comment. Its ELD data (record sequence, origin, vehicle
 * id, odometer, engine hours) lives in an EldAttributes object. The rule-number constructor takes
 * the cycle value and event code from the configured HOS rule, or falls back to 7 and 1. toString
 * and fromString round-trip short keys, bodyToBytes and bodyFromLocalBytes share one fixed field
 * order, and host bytes carry only the cycle value. The event code is held both in a field and in
 * the attributes, so setEventCode updates both.
 */
package com.dorderix.driverlog;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.ICycleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldCycleChangeData;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.Params;

import java.util.UUID;

/**
 * CycleChangeEntry
 */
public class CycleChangeDriverLogEntry extends DriverLogEntry implements ICycleChangeDriverLogEntry, IInspectorDisplayInfo, IEldCycleChangeData
{
    /**
     * Written as the record version, but the binary body here has no version gates.
     */
    private static final int EVENT_VERSION = 1;
    /**
     * Returned by getEldEventType; it differs from the log event type 105 that the constructors
     * set.
     */
    private static final int ELD_CYCLE_CHANGE_EVENT_TYPE = 21;

    public static final int CYCLE_ONE = 1;
    public static final int CYCLE_ONE_DAYS = 7;
	public static final int CYCLE_TWO = 2;
    public static final int CYCLE_TWO_DAYS = 14;

    /**
     * This fallback event code and DFT_LODD_CAN, the fallback cycle value, are used when no HOS
     * rule exists for the rule number.
     */
    public final int DFT_CYCN_CAN = 1;
    private static final int DFT_LODD_CAN = 7;
    
    /**
     * Holds the record sequence, origin, vehicle id, event code, odometer and engine hours; the
     * odometer and engine-hours getters and setters pass straight through to it.
     */
    private EldAttributes mEldAttributes = new EldAttributes();
    private String mComment;
    private int mEventCode;
    /**
     * setNewCycleUsedId narrows to a byte and bodyToBytes writes one byte, so only the byte range
     * survives.
     */
    private int mNewCycleId;

    public CycleChangeDriverLogEntry()
    {
        setEventType(105);
        setRecordVersion(EVENT_VERSION);
    }
    /**
     * Used by clone. It builds a new EldAttributes from the source's attributes and sets origin 2,
     * but assigns mEventCode directly, so the attributes keep whatever event code that copy
     * carried.
     */
    public CycleChangeDriverLogEntry(CycleChangeDriverLogEntry src)
    {
        super(src);
        setEventType(105);
        setRecordVersion(EVENT_VERSION);
        mEldAttributes = new EldAttributes(src.getEldAttributes());
        mEldAttributes.setRecordOrigin(2);
        mComment = src.getCycleChangeComment();
        mEventCode = src.getEventCode();
        mNewCycleId = src.getNewCycleUsedId();
    }

    public CycleChangeDriverLogEntry(DTDateTime eventTs, String driverId)
    {
        super(eventTs, driverId);
        setEventType(105);
        setRecordVersion(EVENT_VERSION);
        // getLinkedVehicleName reads the linked OBC through VehicleApplication, so this
        // constructor needs a linked vehicle at call time.
        mEldAttributes.setVehicleId(this.getLinkedVehicleName());
        mEldAttributes.setRecordOrigin(2);
        mComment = "";
    }
    
    public CycleChangeDriverLogEntry(DTDateTime eventTs, String driverId, int ruleNumber)
    {
        this(eventTs, driverId);
        // Replaces the attributes built by the delegated constructor; record origin stays 2, the
        // EldAttributes default.
        mEldAttributes = new EldAttributes();
        // Only event codes 1 and 2 are listed as valid for this event.
        mEldAttributes.setValidEventCodeList(new int[]{1, 2} );
        mEldAttributes.setVehicleId(this.getLinkedVehicleName());
        IHosRule rule = Config.getInstance().getHosRules().getRule(ruleNumber);
        if (rule != null)
        {
            // The rule's long on-duty time frame becomes the cycle value, so 14 stays 14, but it
            // is narrowed to a byte: 200 would be stored as -56.
            this.setNewCycleUsedId((int)rule.getLongOnDutyTimeFrame());
            this.setEventCode(rule.getCanadianCycleNo());
        }
        else
        {
            this.setNewCycleUsedId(DFT_LODD_CAN);
            this.setEventCode(DFT_CYCN_CAN);
        }
    }

    @Override
    public void fromString(String src)
    {
        // Reads back the keys toString writes; a missing key leaves its field as it was.
        super.fromString(src);
        setNewCycleUsedId(StringUtils.getParseValue(src, "ncu", getNewCycleUsedId()));
        setEventCode(StringUtils.getParseValue(src, "ec", getEventCode()));
        setCycleChangeComment(StringUtils.getParseValue(src, "ccc", ""));
        getDriverLogEntryLocation().setLat(StringUtils.getParseValue(src, "lat", getLat()));
        getDriverLogEntryLocation().setLon(StringUtils.getParseValue(src, "lon", getLon()));
        setStateCode(StringUtils.getParseValue(src, "StCo", getStateCode()));
        setEditAction(StringUtils.getParseValue(src, "action", getEditAction()));
        // UUID.fromString throws IllegalArgumentException on malformed text; when the key is
        // missing, the default is the current record UUID, so it is kept.
        getDriverLogEntryEdit().setRecordUuid(UUID.fromString(StringUtils.getParseValue(src, "evtguid", getRecordUuid().toString())));
        setEditedTime(StringUtils.getParseValue(src, "edttime", getEditedTime()));
        setEditedBySid(StringUtils.getParseValue(src, "edtby", getEditedBySid()));
        setRecordStatus(StringUtils.getParseValue(src, "status", getRecordStatus()));
        setRejectReason(StringUtils.getParseValue(src, "reason", ""));
        // toString writes the engine hours and odometer as float text, and they are read back here
        // as doubles.
        setEngineHours(StringUtils.getParseValue(src, "engHours", (double)getEngineHours()));
        setOdometer(StringUtils.getParseValue(src, "odometer", (double)getOdometer()));
    }
    
    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Each field must stay in the same order as bodyFromLocalBytes reads it; the timestamp and
        // record status are part of this body.
        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendShort(getRecordStatus());
        stream.appendShort(mEldAttributes.getRecordOrigin());
        stream.appendShort(getEventCode());
        stream.appendDateTime(getTimestamp());
        stream.appendString(getEldVehicleId());
        stream.appendString(getCycleChangeComment());
        // Only the low byte of the cycle value is written.
        stream.appendByte(getNewCycleUsedId());
        stream.appendString(getLocation());
        stream.appendDouble(getOdometer());
        stream.appendDouble(getEngineHours());
        stream.appendUuid(getRecordUuid());
        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mEldAttributes.setRecordSequence(stream.readShort());
        setRecordStatus(stream.readShort());
        mEldAttributes.setRecordOrigin(stream.readShort());
        setEventCode(stream.readShort());
        setTimestamp(stream.readDateTime());
        mEldAttributes.setVehicleId(stream.readString());
        setCycleChangeComment(stream.readString());
        setNewCycleUsedId(stream.readByte());
        setLocation(stream.readString());
        setOdometer(stream.readDouble());
        setEngineHours(stream.readDouble());
        getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // Host bytes set only the cycle value; every other field keeps what it had.
        mNewCycleId = stream.readByte();
    }

    /**
     * @see ICycleChangeDriverLogEntry#getNewCycleUsedId()
     * @return The new cycle value
     */
    @Override
    public int getNewCycleUsedId()
    {
        return mNewCycleId;
    }

    /**
     * @see IEldCycleChangeData#getEngineHours()
     * @return The engine hours of the associated cycle change event.
     */
    @Override
    public float getEngineHours()
    {
        return (float)mEldAttributes.getEngineHours();
    }
    
    /**
     * @return The cumulative odometer (miles) of the associated cycle change event.
     */
    @Override
    public float getOdometer()
    {
        return (float)mEldAttributes.getOdometerMiles();
    }
    
    /**
     * @param odometerMiles the cumulative odometer in miles.
     */
    @Override
    public void setOdometer(double odometerMiles)
    {
        mEldAttributes.setOdometerMiles(odometerMiles);
    }
    
    /**
     * @param engineHours the engine hours.
     */
    @Override
    public void setEngineHours(double engineHours)
    {
        mEldAttributes.setEngineHours(engineHours);
    }
    
    @Override
    public String getEldVehicleId()
    {
        return mEldAttributes.getVehicleId();
    }

    /**
     * Access to the internal timestamp.
     * This is a GMT based object.
     * @return the event timestamp.
     */
    @Override
    public DTDateTime getTimeStamp()
    {
    	return this.getTimestamp();
    }

    @Override
    public int getCycleChangeUsed()
    {
    	return this.getNewCycleUsedId();
    }
    
    /**
     * @param remark the cycle change comment.
     */
    @Override
    public void setCycleChangeComment(String remark)
    {
        mComment = remark;
    }

    @Override
    public String getCycleChangeComment()
    {
        return mComment;
    }

    @Override
    public int getRecordOrigin()
    {
    	return mEldAttributes.getRecordOrigin();
    }

    public EldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    @Override
    public void setNewCycleUsedId(int newCycleUsed)
    {
        mNewCycleId = (byte)newCycleUsed;
    }

    @Override
    public String getLinkedVehicleName()
    {
        // Warning! VehicleApplication dependency!
        return VehicleApplication.getLinkedObc().getVehicleName();
    }

    @Override
    public String getTitleLabel()
    {
        // The title is the localized cycle text followed by the cycle value in brackets, for
        // example the text then "[14]".
        return IgnitionApp.getContext().getString(R.string.event_remark_type_cycle) + "[" + mNewCycleId + "]";
    }

    @Override
    public String getBodyLabel()
    {
        // A fresh DutyStatusDriverLogEntry supplies the raw-location value meaning no information.
        // An empty raw location, or one equal to that value ignoring case, is replaced by the
        // manual location, or by "" when that is empty too.
        DutyStatusDriverLogEntry noInfoDle = new DutyStatusDriverLogEntry();
        String rawLocation = getDriverLogEntryLocation().getRawLocation();
        String manualLocation = getDriverLogEntryLocation().getManualLocation();

        if (!StringUtils.hasContent(rawLocation) || rawLocation.equalsIgnoreCase(noInfoDle.getRawLocation()))
        {
            // Use the manual location instead.
            if (StringUtils.hasContent(manualLocation))
            {
                rawLocation = manualLocation;
            }
            else
            {
                rawLocation = "";
            }
        }

        return rawLocation;
    }

    @Override
    public String getInspectionLabel()
    {
        return getTitleLabel();
    }
    
    @Override
    public String toString()
    {
        Params keyValuePairs = new Params();
        // These keys are the ones fromString reads back, so renaming one here breaks the round
        // trip.
        keyValuePairs.add("ncu", getNewCycleUsedId());
        keyValuePairs.add("ec", getEventCode());
        keyValuePairs.add("ccc", getCycleChangeComment());
        keyValuePairs.add("lat", getLat());
        keyValuePairs.add("lon", getLon());
        keyValuePairs.add("StCo", getStateCode());
        keyValuePairs.add("action", getEditAction());
        keyValuePairs.add("evtguid", getRecordUuid().toString());
        keyValuePairs.add("edttime", getEditedTime());
        keyValuePairs.add("edtby", getEditedBySid());
        keyValuePairs.add("status", getRecordStatus());
        keyValuePairs.add("reason", getRejectReason());
        keyValuePairs.add("engHours", String.valueOf(getEngineHours()));
        keyValuePairs.add("odometer", String.valueOf(getOdometer()));

        StringBuilder retVal = new StringBuilder(super.toString()).append(";").append(keyValuePairs.toString());

        return retVal.toString();
    }

    @Override
    public void nextRecordSequence()
    {
        // Advances the sequence held in the ELD attributes, which bodyToBytes writes first and
        // getSequenceId returns.
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public DTDateTime getLocalTime()
    {
        // getDate and getTime both return this local conversion of the GMT timestamp.
        return DTUtils.toLocal(getTimestamp());
    }

    @Override
    public int getEventCode()
    {
        return mEventCode;
    }

    @Override
    public DTDateTime getDate()
    {
        return getLocalTime();
    }

    @Override
    public DTDateTime getTime()
    {
        return getLocalTime();
    }

    @Override
    public int getSequenceId()
    {
        return mEldAttributes.getRecordSequence();
    }

    public void setEventCode(int eventCode)
    {
        // Setting both keeps getEventCode and the event code in the ELD attributes in agreement.
        mEventCode = eventCode;
        mEldAttributes.setEventCode(eventCode);
    }

    @Override
    public IDriverLogEntry clone()
    {
        // The copy goes through the copy constructor, so its record origin is always 2.
        return new CycleChangeDriverLogEntry(this);
    }

    @Override
    public int getEldEventType()
    {
        return ELD_CYCLE_CHANGE_EVENT_TYPE;
    }
}
