/*
 * Represents one duty-status change record in a driver log and converts it between three forms: a
 * key/value parameter string (fromString and toString), a local binary body (bodyToBytes and
 * bodyFromLocalBytes), and a shorter host binary body (bodyFromHostBytes). Duty status and change
 * mode are kept as bytes next to two attribute holders: EldAttributes holds the event code, record
 * origin, sequence, local time, vehicle id, odometer and engine hours, and RodsAttributes holds
 * engine-on counters, flags and check data. setDutyStatus also sets the event code and setMode
 * also sets the record origin, which keeps those pairs in step; the byte readers assign the bytes
 * directly and skip that step. Sections of every format are gated by the record version, which
 * each constructor sets to 5.
 */
package com.dorderix.driverlog;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.DriverLogEntryLocation;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.assist.SpecialDrivingCondition;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.application.hos.HOSApplication;

public class DutyStatusDriverLogEntry extends DriverLogEntry implements IDutyStatusDriverLogEntry, IDutyStatusDriverLogEntryEdit,
    IInspectorDisplayInfo, IEldDutyStatusData, IDualDriverApproval {
    /**
     * Record version set by every constructor; each format includes every version-gated section
     * whose threshold is at or below the entry's current record version, so version 5 carries all
     * of them.
     */
    private static final int EVENT_VERSION = 5;
    
    /**
     * Modulus used by setRecordSequence to wrap a long sequence into 16 bits before it is stored
     * as a short.
     */
    private static final int MAX_UNSIGNED_SHORT_VALUE = 65536;
    
    /**
     * Returned by getEldEventType; it is separate from the base entry event type 41 that the
     * constructors set.
     */
    private static final int ELD_DUTY_STATUS_EVENT_TYPE = 1;
    
    /**
     * Replaced, never shared, by the copy constructor; setDutyStatus writes its event code,
     * setMode and setRecordOrigin write its origin, and setTimestamp writes its local time.
     */
    private EldAttributes mEldAttributes;
    /**
     * Filled by calculateEventCheckData and by bodyFromLocalBytes; its counters, flags and check
     * value are written by toString and by bodyToBytes for version 2 and above.
     */
    private RodsAttributes mRodsAttributes;
    /**
     * Both change comments start empty; the binary body carries them from version 2, the parameter
     * string only from version 3.
     */
    private String mDutyStatusChangeCommentOne;
    private String mDutyStatusChangeCommentTwo;
    /**
     * Matched against by isPartOfThisDualDriverApproval; an empty value never matches.
     */
    private String mDdaTransactionId;
    /**
     * Approval codes compared with the IDualDriverApproval constants in isAwaitingApproval; both
     * start at 0.
     */
    private int mDdaDriver1Approval;
    private int mDdaDriver2Approval;
    private String mDdaDriver2Id;
    private String mUvaPairGuid;
    /**
     * Held only in memory: none of the string or byte formats in this class writes or reads it.
     */
    private boolean mIsUvaStart;
    /**
     * Not part of any serialized format; only the copy constructor carries it over to another
     * instance.
     */
    private boolean mIsLocationAutoFilled = false;
    
    /**
     * The two bytes are set through setDutyStatus and setMode in normal use, so the event code and
     * record origin follow them; the binary readers assign them directly.
     */
    private byte mDutyStatus;
    private byte mMode;
    private int mDutyTimeOffset;
    
    /**
     * Resolved from the Container once per instance during field initialization, which runs after
     * the superclass constructor and before the constructor body; every label and correction
     * comment is read from it.
     */
    private final Context mApplicationContext = Container.getInstance().resolve(Context.class);
    
    /**
     * Creates an empty object
     */
    public DutyStatusDriverLogEntry()
    {
        // Unlike the timed constructor, this one calls neither setDutyStatus nor setMode, so both
        // bytes keep their default 0 and the event code is not derived from them.
        super();
        mEldAttributes = new EldAttributes();
        // Codes 1 to 4 are exactly the event codes that setDutyStatus can assign, one for each
        // duty status value.
        mEldAttributes.setValidEventCodeList(new int[]{1, 2, 3, 4});
        mRodsAttributes = new RodsAttributes();
        setEventType(41);
        setRecordVersion(EVENT_VERSION);
        // Origin 2 is the value setMode gives for any mode other than 2, so an empty entry starts
        // as a non-automatic record.
        getEldAttributes().setRecordOrigin(2);
        // Text and id fields start as empty strings rather than null; these are also the fallbacks
        // fromString passes for missing keys.
        mDutyStatusChangeCommentOne = "";
        mDutyStatusChangeCommentTwo = "";
        mDdaTransactionId = "";
        mDdaDriver2Id = "";
        mDdaDriver1Approval = 0;
        mDdaDriver2Approval = 0;
        mUvaPairGuid = "";
    }
    
    public DutyStatusDriverLogEntry(DutyStatusDriverLogEntry copy)
    {
        // Each attribute holder goes through its own copy constructor, so edits to the clone's
        // holders do not reach the source entry.
        super(copy);
        mEldAttributes = new EldAttributes(copy.mEldAttributes);
        mRodsAttributes = new RodsAttributes(copy.mRodsAttributes);
        mDutyStatus = copy.mDutyStatus;
        mMode = copy.mMode;
        mDutyTimeOffset = copy.mDutyTimeOffset;
        mIsLocationAutoFilled = copy.mIsLocationAutoFilled;
        mDutyStatusChangeCommentOne = copy.mDutyStatusChangeCommentOne;
        mDutyStatusChangeCommentTwo = copy.mDutyStatusChangeCommentTwo;
        mDdaTransactionId = copy.mDdaTransactionId;
        mDdaDriver2Id = copy.mDdaDriver2Id;
        mDdaDriver1Approval = copy.mDdaDriver1Approval;
        mDdaDriver2Approval = copy.mDdaDriver2Approval;
        mUvaPairGuid = copy.mUvaPairGuid;
        // The version is reset after copying, so a clone of an entry with a lower record version
        // serializes every section.
        setRecordVersion(EVENT_VERSION);
    }
    
    /**
     * Creates a log entry object for the given time and driver.
     * @param rawTime - Time of the Log Event
     * @param driverId - Id of the driver that this log is for
     */
    public DutyStatusDriverLogEntry(DTDateTime rawTime, String driverId)
    {
        super(rawTime, driverId);
        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[]{1, 2, 3, 4});
        mRodsAttributes = new RodsAttributes();
        // ELD local time is derived from the raw time here; setTimestamp applies the same
        // conversion whenever the timestamp changes later.
        mEldAttributes.setLocalTime(DTUtils.toLocal(rawTime));
        // Vehicle id is taken from the base entry's linked vehicle name at construction, not at
        // serialization.
        mEldAttributes.setVehicleId(getLinkedVehicleName());
        // Cleared here so that processManualDutyStatusCorrection, which runs after this
        // constructor in the chained constructors, can replace it.
        setLogEditComment("");
        setRecordVersion(EVENT_VERSION);
        setEventType(41);
        // setDutyStatus(0) gives event code 1 and setMode(0) gives origin 2, so a fresh entry has
        // consistent defaults before the chained constructors override them.
        setDutyStatus(0);
        setMode(0);
        // Repeats the origin 2 that setMode(0) already set on the previous line.
        getEldAttributes().setRecordOrigin(2);
        mDutyStatusChangeCommentOne = "";
        mDutyStatusChangeCommentTwo = "";
        mDdaTransactionId = "";
        mDdaDriver2Id = "";
        mDdaDriver1Approval = 0;
        mDdaDriver2Approval = 0;
        mUvaPairGuid = "";
    }
    
    /**
     * Creates a log entry object when the log is a duty status change
     * @param rawTime - Time of the Log Event
     * @param dutyStatus - Duty Status being entered
     * @param mode - Duty status change mode
     */
    public DutyStatusDriverLogEntry(DTDateTime rawTime, String driverId, int dutyStatus, int mode)
    {
        // Status and mode are applied after the defaults, so their derived values win; for
        // example, status 2 and mode 2 give event code 3 and record origin 1.
        this(rawTime, driverId);
        setDutyStatus(dutyStatus);
        setMode(mode);
    }
    
    /**
     * Creates a log entry object when the log is a manual duty status change with a location
     * @param rawTime - Time of the Log Event
     * @param dutyStatus - Duty Status being entered
     * @param mode - Duty status change mode
     * @param location - Manual location for the log
     * @param isCorrection - Indicates if this manual entry is a correction
     */
    public DutyStatusDriverLogEntry(DTDateTime rawTime, String driverId, int dutyStatus, String location, int mode, boolean isCorrection)
    {
        // The correction comment is applied last so that it replaces the empty edit comment set in
        // the chained constructor.
        this(rawTime, driverId, dutyStatus, mode);
        setManualLocation(location);
        processManualDutyStatusCorrection(isCorrection);
    }
    
    /**
     * Creates a log entry object when the log is a duty status change
     * @param rawTime - Time of the Log Event
     * @param dutyStatus - Duty Status being entered
     * @param mode - Duty status change mode
     * @param offset - Duty time offset
     * @param isCorrection - Indicates if this manual entry is a correction
     */
    public DutyStatusDriverLogEntry(DTDateTime rawTime, String driverId, int dutyStatus, int mode, int offset, boolean isCorrection)
    {
        this(rawTime, driverId, dutyStatus, mode);
        setDutyTimeOffset(offset);
        processManualDutyStatusCorrection(isCorrection);
    }
    
    /**
     * Creates a log entry object from a parameter string.
     * @param timeStr - Time of the Log Event
     * @param data - Parameter string to parse
     * @param eldLog - Unused
     */
    public DutyStatusDriverLogEntry(DTDateTime timeStr, String data, byte eldLog) {
        // Defaults are set first; fromString then overwrites parsed fields, while sections above
        // the current record version keep these constructor values.
        this(timeStr, "");
        fromString(data);
    }
    
    /*
     * Sets the manual duty status correction comment when the entry is a correction.
     */
    private void processManualDutyStatusCorrection(boolean isCorrection)
    {
        // When isCorrection is false, the edit comment stays as the chained constructor left it.
        if (isCorrection)
        {
            setLogEditComment(mApplicationContext.getString(R.string.driver_log_comment_manual_duty_status_correction));
        }
    }
    
    /**
     * Set the timestamp including RODS specific Local Time;
     */
    @Override
    public void setTimestamp(DTDateTime timestamp)
    {
        // The base timestamp is set first, and the ELD local time is then derived from the same
        // value so that the two stay in step.
        super.setTimestamp(timestamp);
        mEldAttributes.setLocalTime(DTUtils.toLocal(timestamp));
    }
    
    /**
     * @return True if this duty status was Automatically Created. 
     */
    @Override
    public boolean isAutoChanged() {
        // Mode 2 is the automatic mode; setMode also maps it to record origin 1, which
        // getTitleLabel uses.
        return mMode == 2;
    }
    
    @Override
    public boolean isUvaChanged() {
        // Mode 4 marks a UVA change; setMode maps it, like every mode other than 2, to record
        // origin 2.
        return mMode == 4;
    }
    
    /**
     * Extracts the Duty Status from a log.
     */
    @Override
    public void fromString(String str) {
        // Base fields are parsed first; the keys below then fill this entry, with each
        // getParseValue default used when a key is absent.
        super.fromString(str);
        mEldAttributes.setOdometerMiles(StringUtils.getParseValue(str, "odom", 0));
        DriverLogEntryLocation location = getDriverLogEntryLocation();
        // Latitude, longitude and location text are written into the base entry's location object,
        // not into fields of this class.
        location.setLat(StringUtils.getParseValue(str, "lat", 0.0f));
        location.setLon(StringUtils.getParseValue(str, "lon", 0.0f));
        location.setLocation(StringUtils.getParseValue(str, "mloc", ""));
        // getDutyStatusMode passes the value through unchanged, so any parsed number becomes the
        // mode and setMode derives the origin from it.
        setMode(getDutyStatusMode(StringUtils.getParseValue(str, "cmod", 0)));
        // The parsed number goes through DutyStatus.getType and then setDutyStatus, which
        // validates it again and sets the matching event code.
        setDutyStatus(DutyStatus.getType(StringUtils.getParseValue(str, "ds", 0)));
        setDutyTimeOffset(getOdometerMode(StringUtils.getParseValue(str, "tofs", 0)));
        // A missing state code becomes the GPS invalid-state marker rather than 0.
        setStateCode(StringUtils.getParseValue(str, "StCo", GpsLocation.GPS_STATE_CODE_INVALID_VALUE));
        
        // Each section is read only when the record version at this point reaches its threshold; a
        // lower version leaves those fields as they were before parsing.
        if (getRecordVersion() >= 3) {
            setDutyStatusChangeCommentOne(StringUtils.getParseValue(str, "dscco", ""));
            setDutyStatusChangeCommentTwo(StringUtils.getParseValue(str, "dscct", ""));
        }
        if (getRecordVersion() >= 4) {
            setDdaTransactionId(StringUtils.getParseValue(str, "DTSTransactId", ""));
            setDdaDriver2Id(StringUtils.getParseValue(str, "DTSCoDriverId", ""));
            // The two approval keys fill the driver slot and the co-driver slot respectively.
            setDdaDriverApproval(StringUtils.getParseValue(str, "DTSApproval", 0), IDualDriverApproval.DRIVER_APPROVAL);
            setDdaDriverApproval(StringUtils.getParseValue(str, "DTSCoApproval", 0), IDualDriverApproval.CO_DRIVER_APPROVAL);
        }
        if (getRecordVersion() >= 5) {
            setUvaPairGuid(StringUtils.getParseValue(str, "UvaPairGuid", ""));
        }
    }
    
    /**
     * @return IDriverLogEntry - Returns a deep clone of this object 
     */
    @Override
    public IDriverLogEntry clone()
    {
        // The deep copy comes from the copy constructor, which rebuilds both attribute holders.
        return new DutyStatusDriverLogEntry(this);
    }
    
    /**
     * Maps 0 to the off label, 1 to sl, 2 to dr and 3 to on; any other value falls back to the off
     * label, like 0.
     */
    private String getDutyStatusLabel(int dutyStatus) {
        switch (dutyStatus)
        {
            case 0:
                return mApplicationContext.getString(R.string.hos_duty_status_of);
            case 3:
                return mApplicationContext.getString(R.string.hos_duty_status_on);
            case 2:
                return mApplicationContext.getString(R.string.hos_duty_status_dr);
            case 1:
                return mApplicationContext.getString(R.string.hos_duty_status_sl);
            default:
                return mApplicationContext.getString(R.string.hos_duty_status_of);
        }
    }
    
    /**
     * @return String - Returns a log in a string buffer format.
     */
    @Override
    public String toString()
    {
        // Starts from the base class parameters and appends one named value per call; nullable
        // strings and times pass through notNullStr first so that null is never appended.
        StringBuilder builder = new StringBuilder(super.toString());
        StringUtils.appendParameter(builder, "lat", getLat());
        StringUtils.appendParameter(builder, "lon", getLon());
        StringUtils.appendParameter(builder, "ds", getDutyStatus());
        StringUtils.appendParameter(builder, "cmod", getMode());
        StringUtils.appendParameter(builder, "Tofs", getDutyTimeOffset());
        StringUtils.appendParameter(builder, "manualLocation", StringUtils.notNullStr(getManualLocation()));
        StringUtils.appendParameter(builder, "StCo", getStateCode());
        StringUtils.appendParameter(builder, "Action", getEditAction());
        StringUtils.appendParameter(builder, "EvtGUID", StringUtils.notNullStr(getRecordUuid().toString()));
        StringUtils.appendParameter(builder, "EdtTime", DTUtils.notNullStr(getEditedTime()));
        StringUtils.appendParameter(builder, "EdtBy", getEditedBySid());
        StringUtils.appendParameter(builder, "RecSeq", mEldAttributes.getRecordSequence());
        StringUtils.appendParameter(builder, "Location", StringUtils.notNullStr(getLocation()));
        StringUtils.appendParameter(builder, "VehID", StringUtils.notNullStr(getEldVehicleId()));
        StringUtils.appendParameter(builder, "EvtCode", mEldAttributes.getEventCode());
        StringUtils.appendParameter(builder, "Origin", mEldAttributes.getRecordOrigin());
        StringUtils.appendParameter(builder, "Status", getRecordStatus());
        StringUtils.appendParameter(builder, "Reason", StringUtils.notNullStr(getRejectReason()));
        StringUtils.appendParameter(builder, "Comment", StringUtils.notNullStr(getLogEditComment()));

        StringUtils.appendParameter(builder, "Miles", mRodsAttributes.getMilesSinceEngineOn());
        StringUtils.appendParameter(builder, "Hours", mRodsAttributes.getHoursSinceEngineOn());
        StringUtils.appendParameter(builder, "Distance", mRodsAttributes.getMileSinceLastValidCoordinate());
        StringUtils.appendParameter(builder, "Malfunction", mRodsAttributes.isMalfunction());
        StringUtils.appendParameter(builder, "Diagnostic", mRodsAttributes.isDiagnostic());
        StringUtils.appendParameter(builder, "Checksum", mRodsAttributes.getEventDataCheck());
        
        StringUtils.appendParameter(builder, "VIAcc", mEldAttributes.getVehicleInfoAccuracy());
        // Odometer and engine hours are appended as their double text, for example 12.5 becomes
        // "12.5".
        StringUtils.appendParameter(builder, "Odom", String.valueOf(mEldAttributes.getOdometerMiles()));
        StringUtils.appendParameter(builder, "EngHours", String.valueOf(mEldAttributes.getEngineHours()));
        
        // The version thresholds 3, 4 and 5 match the ones fromString uses for the same groups of
        // fields.
        if (getRecordVersion() >= 3) {
            StringUtils.appendParameter(builder, "DSChangeCommentOne", String.valueOf(mDutyStatusChangeCommentOne));
            StringUtils.appendParameter(builder, "DSChangeCommentTwo", String.valueOf(mDutyStatusChangeCommentTwo));
        }
        if (getRecordVersion() >= 4) {
            StringUtils.appendParameter(builder, "DTSTransactId", String.valueOf(getDdaTransactionId()));
            StringUtils.appendParameter(builder, "DTSCoDriverId", String.valueOf(getDdaDriver2Id()));
            // Literal driver numbers 1 and 2 select the slots; getDdaDriverApproval reads the
            // driver slot only for DRIVER_APPROVAL and the co-driver slot for anything else.
            StringUtils.appendParameter(builder, "DTSApproval", getDdaDriverApproval(1));
            StringUtils.appendParameter(builder, "DTSCoApproval", getDdaDriverApproval(2));
        }
        if (getRecordVersion() >= 5) {
            StringUtils.appendParameter(builder, "UvaPairGuid", String.valueOf(getUvaPairGuid()));
        }
        return builder.toString();
    }
    
    /**
     * Serializes the body of this entry into a byte array
     * @return - Byte Array of Data
     */
    @Override
    public byte[] bodyToBytes() {
        // The body has no field tags, so the write order here must match bodyFromLocalBytes read
        // for read; adding or moving a field in one method without the other shifts every later
        // value.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendByte(mDutyStatus);
        stream.appendByte(mMode);
        
        // A fixed 0.0 fills the float slot that bodyFromLocalBytes reads into the odometer; for
        // version 2 and above that value is replaced by the double written further down.
        stream.appendFloat(0.0f);
        
        stream.appendInt(mDutyTimeOffset);        
        stream.appendString(getManualLocation());
        stream.appendInt(getStateCode());
               
        // The binary version 2 block also carries both change comments, which the parameter string
        // includes only from version 3.
        if (getRecordVersion() >= 2) {
            stream.appendByte(getEditAction());
            stream.appendUuid(getRecordUuid());
            stream.appendDateTime(getEditedTime());
            stream.appendLong(getEditedBySid());
            stream.appendDateTime(mEldAttributes.getLocalTime());
            // The sequence is written as a short, matching the 16-bit wrap applied in
            // setRecordSequence.
            stream.appendShort(mEldAttributes.getRecordSequence());
            stream.appendString(getLocation());
            stream.appendString(mEldAttributes.getVehicleId());
            stream.appendShort(mEldAttributes.getEventCode());
            stream.appendShort(mEldAttributes.getRecordOrigin());
            stream.appendShort(getRecordStatus());
            stream.appendString(getRejectReason());
            stream.appendString(getLogEditComment());

            stream.appendFloat(mRodsAttributes.getMilesSinceEngineOn());
            stream.appendFloat(mRodsAttributes.getHoursSinceEngineOn());
            stream.appendShort(mRodsAttributes.getMileSinceLastValidCoordinate());
            // Booleans become byte 1 or 0; the reader treats only 1 as true.
            stream.appendByte(mRodsAttributes.isMalfunction() ? (byte)1 : (byte)0);
            stream.appendByte(mRodsAttributes.isDiagnostic() ? (byte)1 : (byte)0);
            stream.appendShort(mRodsAttributes.getEventDataCheck());

            stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
            // Odometer and engine hours are written as doubles, so they keep more precision than
            // the float getters return.
            stream.appendDouble(mEldAttributes.getOdometerMiles());
            stream.appendDouble(mEldAttributes.getEngineHours());

            stream.appendString(mDutyStatusChangeCommentOne);
            stream.appendString(mDutyStatusChangeCommentTwo);
        }
        
        // Record version 4 and above.  Includes Dual Driver Approval.
        if (getRecordVersion() >= 4) {
            // Empty defaults from the constructors mean these strings are present even when no
            // dual driver approval happened.
            stream.appendString(getDdaTransactionId());
            stream.appendString(getDdaDriver2Id());
            stream.appendShort(getDdaDriverApproval(1));
            stream.appendShort(getDdaDriverApproval(2));
        }
        // Record version 5 and above.  Includes UvaPairGuid
        if (getRecordVersion() >= 5) {
            stream.appendString(getUvaPairGuid());
        }
        // Returns the bytes accumulated in the resolved stream.
        return stream.toByteArray();
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {                  
        // Direct assignment skips the setters, so the event code and origin are not derived from
        // these bytes; for version 2 and above they are read from the stream below, and below
        // version 2 they keep their constructor values.
        mDutyStatus = stream.readByte();
        mMode = stream.readByte();
       
        // Holds the float written as a placeholder by bodyToBytes; for version 2 and above the
        // double read later overwrites it.
        mEldAttributes.setOdometerMiles(stream.readFloat());
        
        mDutyTimeOffset = stream.readInt();
        setManualLocation(stream.readString());
        setStateCode(stream.readInt());

        if (getRecordVersion() >= 2) {
            // Raw bytes and shorts for the edit action, record origin and record status are
            // converted through their getEditAction, getRecordOrigin and getRecordStatus helpers
            // before storage.
            setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            setEditedTime(stream.readDateTime());
            setEditedBySid(stream.readLong());
            mEldAttributes.setLocalTime(stream.readDateTime());
            mEldAttributes.setRecordSequence(stream.readShort());
            getDriverLogEntryLocation().setLocation(stream.readString());
            mEldAttributes.setVehicleId(stream.readString());
            mEldAttributes.setEventCode(stream.readShort());
            mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(stream.readShort()));
            getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            setRejectReason(stream.readString()); 
            setLogEditComment(stream.readString());

            mRodsAttributes.setMilesSinceEngineOn(stream.readFloat());
            mRodsAttributes.setHoursSinceEngineOn(stream.readFloat());
            mRodsAttributes.setMileSinceLastValidCoordinate(stream.readShort());
            // Only byte 1 counts as true; any other value, including 0, sets the flag false.
            mRodsAttributes.setMalfunction(stream.readByte() == 1);
            mRodsAttributes.setDiagnostic(stream.readByte() == 1);
            mRodsAttributes.setEventDataCheck(stream.readShort());

            mEldAttributes.setVehicleInfoAccuracy(stream.readByte());
            // Overwrites the odometer value taken from the placeholder float near the start of the
            // body.
            mEldAttributes.setOdometerMiles(stream.readDouble());
            mEldAttributes.setEngineHours(stream.readDouble());
            
            setDutyStatusChangeCommentOne(stream.readString());
            setDutyStatusChangeCommentTwo(stream.readString());
        }
        // Record version 4 and above. Includes Dual Driver Approval.
        if (getRecordVersion() >= 4) {
            setDdaTransactionId(stream.readString());
            setDdaDriver2Id(stream.readString());
            // Approvals are read back into slot 1 and then slot 2, in the order bodyToBytes wrote
            // them.
            setDdaDriverApproval(stream.readShort(), 1);
            setDdaDriverApproval(stream.readShort(), 2);
        }
        // Record version 5 and above.  Includes UvaPairGuid
        if (getRecordVersion() >= 5) {
            // Assigns the field directly, which has the same effect as setUvaPairGuid.
            mUvaPairGuid = stream.readString(); 
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream stream) {
        // The host layout is shorter and ordered differently from the local one: a status byte, an
        // odometer double, then a mode byte. The setters are skipped here too, so the event code
        // and origin are left unchanged.
        mDutyStatus = stream.readByte();
        mEldAttributes.setOdometerMiles(stream.readDouble());
        mMode = stream.readByte();
    }

    /* (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry#isAutomaticDrivingDutyStatusChange()
     */
    @Override
    public boolean isAutomaticDrivingDutyStatusChange()
    {
        // True only when the stored status is 2 and the mode is 2, the automatic mode.
        return ((mDutyStatus == 2) && isAutoChanged());
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry#getDutyStatus()
     */
    @Override
    public int getDutyStatus()
    {
        // The stored byte is passed through DutyStatus.getType rather than returned raw.
        return DutyStatus.getType(mDutyStatus);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry#setDutyStatus(int)
     */
    @Override
    public void setDutyStatus(int dutyStatus)
    {
        // The value is validated before it is narrowed to a byte; the switch then maps 0 to 1, 1
        // to 2, 2 to 3 and 3 to 4, and anything else to 1, so setDutyStatus(3) stores event code
        // 4.
        dutyStatus = DutyStatus.validDutyStatus(dutyStatus);
        mDutyStatus = ((byte)dutyStatus);
        switch (mDutyStatus)
        {
            case 0:
                mEldAttributes.setEventCode(1);
                break;
            case 3:
                mEldAttributes.setEventCode(4);
                break;
            case 2:
                mEldAttributes.setEventCode(3);
                break;
            case 1:
                mEldAttributes.setEventCode(2);
                break;
            default:
                mEldAttributes.setEventCode(1);
        }
    }

    /**
     * Get Duty Status Change Mode.
     */
    @Override
    public int getMode()
    {
        return mMode;
    }

    @Override
    public void setMode(int mode)
    {
        // Any mode other than 2 gives origin 2; for example, UVA mode 4 gives origin 2 and
        // automatic mode 2 gives origin 1.
        mMode = ((byte)mode);
        if (mMode == 2)
            mEldAttributes.setRecordOrigin(1);
        else {
            mEldAttributes.setRecordOrigin(2);
        }
    }

    @Override
    public void nextRecordSequence() {
        // Advances the counter held in EldAttributes; setRecordSequence below replaces it
        // outright.
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public void setRecordSequence(long sequence) {
        // Wrap the sequence at 65536 before storing it as a short.
        short value = (short) (sequence % MAX_UNSIGNED_SHORT_VALUE);
        // For example, 70000 % 65536 = 4464 is stored as is, while 40000 stays 40000 and becomes
        // -25536 after the short cast, which getSequenceId then returns widened to int.
        mEldAttributes.setRecordSequence(value);
    }

    /* (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDriverLogEntry#calculateEventCheckData()
     */
    @Override
    public void calculateEventCheckData() {
        // Passes this entry and its driver id; the result lands in RodsAttributes, where
        // getEventDataCheck and both serializers read it.
        mRodsAttributes.calculateEventCheckData(this,  getDriverId());
    }

    @Override
    public boolean isLocationAutoFilled() {
        return mIsLocationAutoFilled;
    }

    @Override
    public void setLocationAutoFilled(boolean isLocationAutoFilled) {
        this.mIsLocationAutoFilled = isLocationAutoFilled;
    }
    
    @Override
    public String getTitleLabel() {
        // The title follows the record origin, not the mode, so calling setRecordOrigin(1)
        // directly also gives the automatic wording.
        if (mEldAttributes.getRecordOrigin() == 1) {
            return mApplicationContext.getString(R.string.event_remark_type_ds_auto, getDutyStatusLabel(mDutyStatus));
        }
        return mApplicationContext.getString(R.string.event_remark_type_ds, getDutyStatusLabel(mDutyStatus));
    }
    
    @Override
    public String getBodyLabel() {
        
        String body = "";
        
        // This default entry is used only to read the default raw location for the comparison
        // below.
        DutyStatusDriverLogEntry dseEmpty = new DutyStatusDriverLogEntry();
        
        String log = getDriverLogEntryLocation().getRawLocation();
        String manual = getDriverLogEntryLocation().getManualLocation();
        
        // The raw location is used only when it has content and differs, ignoring case, from a
        // default entry's raw location; otherwise the manual location is used, and an empty string
        // is returned if neither applies.
        if (StringUtils.hasContent(log) && !log.equalsIgnoreCase(dseEmpty.getRawLocation())) {
            body = log;   
        }
        
        else if (StringUtils.hasContent(manual)) {
            body = manual;
        }
        return body;
    }
    
    @Override
    public String getInspectionLabel() {
        // Uses DutyStatus.toString with the raw stored byte, unlike the title, which uses
        // getDutyStatusLabel.
        return DutyStatus.toString(mApplicationContext, mDutyStatus);
    }
    
    @Override
    public DTDateTime getLocalTime() {
        return mEldAttributes.getLocalTime();
    }
    
    @Override
    public int getEventCode() {
        return mEldAttributes.getEventCode();
    }
    
    @Override
    public int getSequenceId() {
        return mEldAttributes.getRecordSequence();
    }
    
    @Override
    public float getEngineHours() {
        // The double held in EldAttributes is narrowed to float here; the full value is still
        // serialized as a double.
        return (float)mEldAttributes.getEngineHours();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEngineHours(double engineHours) {
        mEldAttributes.setEngineHours(engineHours);        
    }
    
    @Override
    public String getEldVehicleId() {
        return mEldAttributes.getVehicleId();
    }

    @Override
    public DTDateTime getTimeStamp() {
        // Alias for the base getTimestamp, with the capitalization that the ELD data interface
        // uses.
        return getTimestamp();
    }

    /* (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry#getDutyTimeOffset()
     */
    @Override
    public int getDutyTimeOffset()
    {
        return mDutyTimeOffset;
    }

    public void setDutyTimeOffset(int dutyTimeOffset)
    {
        mDutyTimeOffset = ((byte)dutyTimeOffset);
    }

    @Override
    public int getEventDataCheck() {
        return mRodsAttributes.getEventDataCheck();
    }

    @Override
    public float getLatitude() {
        return getLat();
    }

    @Override
    public float getLongitude() {
        return getLon();
    }

    @Override
    public boolean getDiagnostic() {
        return mRodsAttributes.isDiagnostic();
    }

    @Override
    public byte getVehicleInfoAccuracy() {
        return mEldAttributes.getVehicleInfoAccuracy();
    }

    @Override
    public boolean getMalfunction() {
        return mRodsAttributes.isMalfunction();
    }

    @Override
    public int getRecordOrigin() {
        return mEldAttributes.getRecordOrigin();
    }

    @Override
    public void setRecordOrigin(int origin) {
        mEldAttributes.setRecordOrigin(origin);
    }

    @Override
    public float getOdometer() {
        // Narrowed to float like getEngineHours; setOdometer stores the full double.
        return (float)mEldAttributes.getOdometerMiles();
    }

    @Override
    public void setOdometer(double miles) {
        mEldAttributes.setOdometerMiles(miles);
    }

    @Override
    public float getEngineHoursSinceEngineOn() {
        return mRodsAttributes.getHoursSinceEngineOn();
    }

    @Override
    public float getMilesSinceEngineOn() {
        return mRodsAttributes.getMilesSinceEngineOn();
    }

    @Override
    public short getMilesSinceLastValidCoordinate() {
        return mRodsAttributes.getMileSinceLastValidCoordinate();
    }

    @Override
    public String getEditRemark() {
        // getEditRemark and getComment both return the same log edit comment.
        return getLogEditComment();
    }

    @Override
    public String getComment() {
        return getLogEditComment();
    }

    @Override
    public int getEldEventType() {
        // A fixed value of 1 for every instance, whatever the duty status is.
        return ELD_DUTY_STATUS_EVENT_TYPE;
    }

    @Override
    public String getDutyStatusChangeCommentOne() {
        return mDutyStatusChangeCommentOne;
    }

    @Override
    public void setDutyStatusChangeCommentOne(String value) {
        mDutyStatusChangeCommentOne = value;
    }
    
    @Override
    public String getDutyStatusChangeCommentTwo() {
        return mDutyStatusChangeCommentTwo;
    }

    @Override
    public void setDutyStatusChangeCommentTwo(String value) {
        mDutyStatusChangeCommentTwo = value;
    }

    @Override
    public void setSerialNumber(long serialNumber) {
        super.setSerialNumber(serialNumber);
    }
    
    /**
     * Accessor for EldAttributes member.
     */
    @Override
    public EldAttributes getEldAttributes() {
        // Returns the live holder rather than a copy, so changes made through it alter this entry
        // and what it serializes.
        return mEldAttributes;
    }

    /**
     * Accessor for RodsAttributes member.
     */
    public RodsAttributes getRodsAttributes() {
        // Also returns the live holder, so callers can change check data and flags in place.
        return mRodsAttributes;
    }

    /**
     * Helper method returning the special driving condition currently pending in the HOS application.
     */ 
    public SpecialDrivingCondition getSpecialDrivingCondition() {
        // Nothing here is stored in the entry; each call asks the HOS application singleton again.
        return HOSApplication.getInstance().getPendingSpecialDrivingCondition();
    }

    /* (non-Javadoc)
     * @see com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry#getDdaTransactionId()
     */
    @Override
    public String getDdaTransactionId() {
        return mDdaTransactionId;
    }

    @Override
    public void setDdaTransactionId(String value) {
        mDdaTransactionId = value;
    }
    
    @Override
    public String getDdaDriver2Id() {
        return mDdaDriver2Id;
    }

    @Override
    public void setDdaDriver2Id(String value) {
        mDdaDriver2Id = value;
    }
    
    @Override
    public int getDdaDriverApproval(int driverNumber) {
        // Any driver number other than DRIVER_APPROVAL reads the co-driver slot.
        return (driverNumber == IDualDriverApproval.DRIVER_APPROVAL) ? mDdaDriver1Approval : mDdaDriver2Approval;
    }

    @Override
    public void setDdaDriverApproval(int value, int driverNumber) {
        // Writes mirror the reads: only DRIVER_APPROVAL selects slot 1, and every other number
        // writes slot 2.
        if (driverNumber == IDualDriverApproval.DRIVER_APPROVAL) {
            mDdaDriver1Approval = value;
        }
        else {
            mDdaDriver2Approval = value;
        }
    }
    
    @Override
    public boolean isAwaitingApproval() {
        int status1 = getDdaDriverApproval(IDualDriverApproval.DRIVER_APPROVAL);
        int status2 = getDdaDriverApproval(IDualDriverApproval.CO_DRIVER_APPROVAL);
        // A rejected driver approval ends the wait whatever the co-driver's code is.
        if (status1 == IDualDriverApproval.INACTIVE_REJECTED) {
            return false;
        }
        // Otherwise the entry waits while either code is neither ACTIVE nor rejected. For example,
        // both ACTIVE gives false, driver ACTIVE with co-driver rejected gives false, and driver
        // ACTIVE with co-driver at any other code gives true.
        return ((status1 != IDualDriverApproval.ACTIVE) && (status1 != IDualDriverApproval.INACTIVE_REJECTED)) || ((status2 != IDualDriverApproval.ACTIVE) && (status2 != IDualDriverApproval.INACTIVE_REJECTED));
    }
    
    @Override
    public boolean isPartOfThisDualDriverApproval(String transactionId) {
        String uvaTransaction = getDdaTransactionId();
        // An entry with an empty transaction id never matches, even when the argument is also
        // empty, and a null argument fails equals.
        return StringUtils.hasContent(uvaTransaction) && (uvaTransaction.equals(transactionId));
    }

    /**
     * Sets the pair guid for this UVA DS log.
     */
    @Override
    public void setUvaPairGuid(String id) {
        mUvaPairGuid = id;
    }

    /**
     * Gets the UVA pair guid, if any, for this log entry which is used to find the matching pair for the start and stop UVA events.
     */
    @Override
    public String getUvaPairGuid() {
        return mUvaPairGuid;
    }
    
    /**
     * Gets a value indicating whether this dutyStatus UVA entry is the start of the UVA event, or the stop.
     */
    @Override
    public boolean isUvaStart() {
        return mIsUvaStart;
    }

    /**
     * Sets a value indicating whether this dutyStatus UVA entry is the start of the UVA event, or the stop.
     */
    @Override
    public void setUvaStart(boolean isUvaStart) {
        mIsUvaStart = isUvaStart;
    }

    /**
     * Returns the parsed duty status mode unchanged.
     */
    private int getDutyStatusMode(int retValue) {
        return retValue;
    }

    /**
     * Returns the parsed time offset unchanged.
     */
    private int getOdometerMode(int retValue) {
        return retValue;
    }
}
