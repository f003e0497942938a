/*
 * Represents one personal-conveyance begin or end event in the driver log. It carries ELD
 * attributes (event code, sequence, local time, vehicle, odometer), RODS attributes (engine-on
 * counters, malfunction and diagnostic flags, check value), two comment strings, total engine
 * hours and a related UUID. The begin/end flag sets the ELD event code and picks the title and
 * inspection labels. The record is stored in two forms, key-value text through toString/fromString
 * and a binary body through bodyToBytes/bodyFromLocalBytes, and both are gated by record version,
 * so version 4 adds engine hours and the related UUID. The one-line getters expose the same state
 * through the ELD and inspector interfaces.
 */
package com.dorderix.driverlog;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IEventCheckDataEdit;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.Params;
import com.pelrarel.ignition.session.DriverSession;

import java.util.Locale;
import java.util.UUID;

public class PersonalConveyanceDriverLogEntry extends DriverLogEntry implements IPersonalConveyanceDriverLogEntry, IEldDutyStatusData, IInspectorDisplayInfo, IRecordSequenceEdit, IEventCheckDataEdit
{
    public static final String LOG_TAG = PersonalConveyanceDriverLogEntry.class.getSimpleName();
    /**
     * Stamped on every new or copied entry. The version gates in the text and binary formats read
     * this value back, so raising it changes which fields get written.
     */
    private static final int EVENT_VERSION = 4;

    /**
     * Placeholder for mRelatedUuid when no related event is set or the stored text cannot be
     * parsed.
     */
    private static final UUID DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    /**
     * Returned by getEldEventType for every instance, whether the event is a begin or an end.
     */
    private static final int ELD_PERSONAL_CONVEYANCE_EVENT_TYPE = 3;
    private String mPersonalConveyanceCommentOne;
    private String mPersonalConveyanceCommentTwo;

    private double mTotalEngineHours;
    /**
     * Kept as a byte. 0 means begin, and setBeginEndFlag and the label methods treat any other
     * value as end.
     */
    private byte mBeginEndFlag;
    private final EldAttributes mEldAttributes;
    private final RodsAttributes mRodsAttributes;
    private UUID mRelatedUuid;

    /**
     * The flag, odometer, local time and other ELD fields keep their defaults here until they are
     * set directly or read back from text or a byte stream.
     */
    public PersonalConveyanceDriverLogEntry()
    {
        super();
        setEventType(49);
        setRecordVersion(EVENT_VERSION);
        mEldAttributes = new EldAttributes();
        // The two allowed codes are exactly the values setBeginEndFlag can produce.
        mEldAttributes.setValidEventCodeList(new int[]{0, 1});
        mRodsAttributes = new RodsAttributes();
        mPersonalConveyanceCommentOne = "";
        mPersonalConveyanceCommentTwo = "";
        mRelatedUuid = DEFAULT_UUID;
    }

    /**
     * Builds a new event with record origin fixed at 2. The next constructor is otherwise
     * identical but takes the origin as a parameter.
     */
    public PersonalConveyanceDriverLogEntry(DTDateTime timestamp, String driverId, int beginEndFlag, String manualLocation)
    {
        super(timestamp, driverId);
        setEventType(49);
        setRecordVersion(EVENT_VERSION);
        getDriverLogEntryEdit().setLogEditComment("");
        setManualLocation(manualLocation);
        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[]{0, 1});
        // Must run after mEldAttributes exists, because setting the flag also writes the ELD event
        // code.
        setBeginEndFlag(beginEndFlag);
        mRodsAttributes = new RodsAttributes();
        mEldAttributes.setLocalTime(DTUtils.toLocal(timestamp));
        // Reads the vehicle name linked by the base class during super(timestamp, driverId).
        mEldAttributes.setVehicleId(this.getLinkedVehicleName());
        mEldAttributes.setRecordOrigin(2);
        mPersonalConveyanceCommentOne = "";
        mPersonalConveyanceCommentTwo = "";
        mRelatedUuid = DEFAULT_UUID;
    }

    public PersonalConveyanceDriverLogEntry(DTDateTime timestamp, String driverId, int beginEndFlag, String manualLocation, int recordOrigin)
    {
        super(timestamp, driverId);
        setEventType(49);
        setRecordVersion(EVENT_VERSION);
        getDriverLogEntryEdit().setLogEditComment("");
        setManualLocation(manualLocation);
        mEldAttributes = new EldAttributes();
        mEldAttributes.setValidEventCodeList(new int[]{0, 1});
        setBeginEndFlag(beginEndFlag);
        mRodsAttributes = new RodsAttributes();
        mEldAttributes.setLocalTime(DTUtils.toLocal(timestamp));
        mEldAttributes.setVehicleId(this.getLinkedVehicleName());
        mEldAttributes.setRecordOrigin(recordOrigin);
        mPersonalConveyanceCommentOne = "";
        mPersonalConveyanceCommentTwo = "";
        mRelatedUuid = DEFAULT_UUID;
    }

    /**
     * Copy constructor. It creates new ELD and RODS attribute objects from the source's instead of
     * reusing them. The strings and UUID are immutable, so sharing them is harmless.
     */
    public PersonalConveyanceDriverLogEntry(PersonalConveyanceDriverLogEntry entry)
    {
        super(entry);
        setEventType(49);
        setRecordVersion(EVENT_VERSION);
        mEldAttributes = new EldAttributes(entry.getEldAttributes());
        // Reapplied after copying so the copy allows exactly codes 0 and 1.
        mEldAttributes.setValidEventCodeList(new int[]{0, 1});
        mRodsAttributes = new RodsAttributes(entry.getRodsAttributes());
        mPersonalConveyanceCommentOne = entry.getPersonalConveyanceCommentOne();
        mPersonalConveyanceCommentTwo = entry.getPersonalConveyanceCommentTwo();
        mRelatedUuid = entry.getRelatedUuid();

        // The int getter result is narrowed back to a byte, matching how setBeginEndFlag stores
        // it.
        mBeginEndFlag = (byte) entry.getBeginEndFlag();
        mTotalEngineHours = entry.getTotalEngineHours();
    }

    @Override
    public String toString()
    {
        Params params = new Params();

        params.add("flg", mBeginEndFlag);
        params.add("odo", mEldAttributes.getOdometerMiles());
        params.add("StCo", this.getStateCode());
        if (this.getRecordVersion() >= 3)
        {
            params.add("SCCommentOne", mPersonalConveyanceCommentOne);
            params.add("SCCommentTwo", mPersonalConveyanceCommentTwo);
        }
        if (this.getRecordVersion() >= 4)
        {
            params.add("EngHours", mTotalEngineHours);
            params.add("RelatedUUID", mRelatedUuid.toString());
        }

        return params.toString();
    }

    @Override
    public void fromString(String sStr)
    {
        // Base fields are parsed first, and the version gates below use getRecordVersion() as it
        // stands afterward.
        super.fromString(sStr);

        try
        {
            // A missing flg key defaults to -1, which the label methods treat as end because it is
            // not 0. Assigning the field directly leaves the ELD event code as it was, unlike
            // setBeginEndFlag. A malformed number throws NumberFormatException and skips every
            // later field in this block.
            mBeginEndFlag = Byte.parseByte(StringUtils.getValueStartingWith(sStr, "flg=", ";", "-1"));
            mEldAttributes.setOdometerMiles(Float.parseFloat(StringUtils.getValueStartingWith(sStr, "odo=", ";", "0.0")));
            this.setStateCode(StringUtils.getParseValue(sStr, "StCo", 0));
            if (this.getRecordVersion() >= 3)
            {
                mPersonalConveyanceCommentOne = StringUtils.getParseValue(sStr, "SCCommentOne", "");
                mPersonalConveyanceCommentTwo = StringUtils.getParseValue(sStr, "SCCommentTwo", "");
            }
            if (this.getRecordVersion() >= 4)
            {
                mTotalEngineHours = StringUtils.getParseValue(sStr, "EngHours", 0.0f);
                String strRelatedPCUuid = StringUtils.getParseValue( sStr, "RelatedUUID", "");
                try
                {
                    // A missing or malformed value makes UUID.fromString throw. The catch restores
                    // DEFAULT_UUID and logs the text, so the rest of the parse is kept.
                    mRelatedUuid = UUID.fromString(strRelatedPCUuid);
                } catch (IllegalArgumentException e)
                {
                    mRelatedUuid = DEFAULT_UUID;
                    Logger.get().e(LOG_TAG, "fromString():  IllegalArgumentException:  strRelatedPCUuid = " + strRelatedPCUuid, e);
                }
            }
        } catch (NumberFormatException e)
        {
            Logger.get().e(LOG_TAG, "fromString():  NumberFormatException:  sStr: " + sStr, e);
        }
    }

    /**
     * 0=Begin Transit; 1=End Transit
     *
     * @return value of beginEndFlag
     */
    @Override
    public int getBeginEndFlag()
    {
        return mBeginEndFlag;
    }

    public void setBeginEndFlag(int value)
    {
        mBeginEndFlag = (byte) value;

        // Example: flag 0 (begin) sets event code 1, while flag 1, or any other nonzero value such
        // as -1, sets event code 0.
        if (mBeginEndFlag == 0)
        {
            mEldAttributes.setEventCode(1); // beginning of transit
        }
        else
        {
            mEldAttributes.setEventCode(0); // end of transit
        }
    }

    public void setOdometer(float value)
    {
        mEldAttributes.setOdometerMiles(value);
    }

    @Override
    public byte[] bodyToBytes()
    {
        // The field order here is the wire format and must match bodyFromLocalBytes exactly.
        // Version 1 records carry only the flag, odometer and state code.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendByte(mBeginEndFlag);
        // The odometer is narrowed to a 4-byte float on write, so any extra precision held in the
        // attributes is lost on a round trip.
        stream.appendFloat((float) mEldAttributes.getOdometerMiles());
        stream.appendInt(this.getStateCode());
        if (this.getRecordVersion() >= 2)
        {
            stream.appendByte(getEditAction());
            stream.appendUuid(getRecordUuid());
            stream.appendDateTime(getEditedTime());
            stream.appendLong(getEditedBySid());
            stream.appendDateTime(mEldAttributes.getLocalTime());
            stream.appendShort(mEldAttributes.getRecordSequence());
            stream.appendString(this.getLocation());
            stream.appendString(mEldAttributes.getVehicleId());
            stream.appendShort(mEldAttributes.getEventCode());
            stream.appendShort(mEldAttributes.getRecordOrigin());
            stream.appendShort(getRecordStatus());
            stream.appendString(getRejectReason());
            stream.appendString(getDriverLogEntryEdit().getLogEditComment());
            stream.appendFloat(mRodsAttributes.getMilesSinceEngineOn());
            stream.appendFloat(mRodsAttributes.getHoursSinceEngineOn());
            stream.appendShort(mRodsAttributes.getMileSinceLastValidCoordinate());
            // Booleans are encoded as 1 or 0 bytes, and the reader treats only 1 as true.
            stream.appendByte(mRodsAttributes.isMalfunction() ? (byte) 1 : (byte) 0);
            stream.appendByte(mRodsAttributes.isDiagnostic() ? (byte) 1 : (byte) 0);
            stream.appendShort(mRodsAttributes.getEventDataCheck());
            stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
            // The two comment strings close the version 2 block. They are present in version 2
            // binary records even though toString writes them only from version 3.
            stream.appendString(mPersonalConveyanceCommentOne);
            stream.appendString(mPersonalConveyanceCommentTwo);
        }

        if (this.getRecordVersion() >= 4)
        {
            // Version 4 appends engine hours and the related UUID after everything else, so the
            // version 2 and 3 layouts stay unchanged.
            stream.appendDouble(mTotalEngineHours);
            stream.appendUuid(getRelatedUuid());
        }

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        // Reads fields in exactly the order bodyToBytes writes them; any mismatch shifts every
        // later read.
        mBeginEndFlag = stream.readByte();
        mEldAttributes.setOdometerMiles(stream.readFloat());
        this.setStateCode(stream.readInt());
        if (this.getRecordVersion() >= 2)
        {
            setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            setEditedTime(stream.readDateTime());
            setEditedBySid(stream.readLong());
            mEldAttributes.setLocalTime(stream.readDateTime());
            mEldAttributes.setRecordSequence(stream.readShort());
            setLocation(stream.readString());
            mEldAttributes.setVehicleId(stream.readString());
            mEldAttributes.setEventCode(stream.readShort());
            // The raw shorts for origin and status go through the EldAttributes and
            // DriverLogEntryEdit lookups rather than being stored as read.
            mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(stream.readShort()));
            getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            setRejectReason(stream.readString());
            setLogEditComment(stream.readString());
            mRodsAttributes.setMilesSinceEngineOn(stream.readFloat());
            mRodsAttributes.setHoursSinceEngineOn(stream.readFloat());
            mRodsAttributes.setMileSinceLastValidCoordinate(stream.readShort());
            mRodsAttributes.setMalfunction(stream.readByte() == 1);
            mRodsAttributes.setDiagnostic(stream.readByte() == 1);
            mRodsAttributes.setEventDataCheck(stream.readShort());
            mEldAttributes.setVehicleInfoAccuracy(stream.readByte());
        }
        // The comment strings are read after the version-2 block fields and, like them, only from
        // version 2.
        if (this.getRecordVersion() >= 2)
        {
            setPersonalConveyanceCommentOne(stream.readString());
            setPersonalConveyanceCommentTwo(stream.readString());
        }
        if (this.getRecordVersion() >= 4)
        {
            setTotalEngineHours(stream.readDouble());
            setRelatedUuid(stream.readUuid());
        }
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // Host data carries only the flag and the odometer, and every other field keeps its
        // current value.
        mBeginEndFlag = stream.readByte();
        mEldAttributes.setOdometerMiles(stream.readFloat());
    }

    @Override
    public String getTitleLabel()
    {
        String label;
        String remark = "";
        Context context = IgnitionApp.getContext();
        int hosMode = Config.getInstance().getHosModule().getHostMode();

        if (mBeginEndFlag == 0 )// begin
        {
            label = context.getString(R.string.hos_personal_conveyance_begin_remark_text);
        }
        else
        {
            label = context.getString(R.string.hos_personal_conveyance_end_remark_text);
        }
        // update remark
        if (hosMode == 1)
        {
            DriverSession session = LoginApplication.getInstance().getActiveDriverSession();
            float odometerMiles = (float) mEldAttributes.getOdometerMiles();
            // The odometer is stored in miles and converted to kilometres only for drivers whose
            // unit is km. It is then printed with two decimals in the default locale, so 123.456
            // becomes "123.46", or "123,46" under a locale that uses a comma.
            float odometerDisplay = session.isDriversUnitOfDistanceKm() ? (float) GeoUtils.milesToKm(odometerMiles) : odometerMiles;
            remark = context.getString(R.string.hos_personal_conveyance_remark_odometer_text,
                    String.format(Locale.getDefault(), "%.2f", odometerDisplay), session.getUnitOfDistanceSymbol());
        }

        return String.format(label, remark);
    }

    @Override
    public String getBodyLabel()
    {
        return getLocation();
    }

    @Override
    public String getInspectionLabel()
    {
        // Picks the begin or end event title from the flag alone: 0 gives begin and every other
        // value gives end.
        if (mBeginEndFlag == 0)
        {
            return IgnitionApp.getContext().getString(R.string.eld_event_title_personal_conveyance_begin);
        }
        else
        {
            return IgnitionApp.getContext().getString(R.string.eld_event_title_personal_conveyance_end);
        }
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
        return (float) mEldAttributes.getOdometerMiles();
    }

    @Override
    public String getEldVehicleId()
    {
        return mEldAttributes.getVehicleId();
    }

    @Override
    public DTDateTime getTimeStamp()
    {
        return getTimestamp();
    }

    @Override
    public String getComment()
    {
        return getLogEditComment();
    }

    @Override
    public int getEventDataCheck()
    {
        return mRodsAttributes.getEventDataCheck();
    }

    @Override
    public float getLatitude()
    {
        return getLat();
    }

    @Override
    public float getLongitude()
    {
        return getLon();
    }

    @Override
    public boolean getDiagnostic()
    {
        return mRodsAttributes.isDiagnostic();
    }

    @Override
    public byte getVehicleInfoAccuracy()
    {
        return mEldAttributes.getVehicleInfoAccuracy();
    }

    @Override
    public boolean getMalfunction()
    {
        return mRodsAttributes.isMalfunction();
    }

    @Override
    public int getRecordOrigin()
    {
        return mEldAttributes.getRecordOrigin();
    }

    @Override
    public float getEngineHoursSinceEngineOn()
    {
        return mRodsAttributes.getHoursSinceEngineOn();
    }

    @Override
    public float getMilesSinceEngineOn()
    {
        return mRodsAttributes.getMilesSinceEngineOn();
    }

    @Override
    public short getMilesSinceLastValidCoordinate()
    {
        return mRodsAttributes.getMileSinceLastValidCoordinate();
    }

    @Override
    public float getEngineHours()
    {
        // Always returns -1.0; the stored total engine hours are available only through
        // getTotalEngineHours.
        return -1.0f;
    }

    @Override
    public int getEldEventType()
    {
        return ELD_PERSONAL_CONVEYANCE_EVENT_TYPE;
    }

    @Override
    public EldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    public RodsAttributes getRodsAttributes()
    {
        return mRodsAttributes;
    }

    /**
     * This should only be called after the whole record is in place: Date, time, location, and such.
     */
    @Override
    public void calculateEventCheckData()
    {
        // The resulting check value is kept in mRodsAttributes, then written by bodyToBytes and
        // returned by getEventDataCheck.
        mRodsAttributes.calculateEventCheckData(this, this.getDriverId());
    }

    /**
     * Next Record Sequence
     */
    @Override
    public void nextRecordSequence()
    {
        // Delegates to the ELD attributes. The new sequence is what getSequenceId returns and what
        // bodyToBytes writes.
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public String getPersonalConveyanceCommentOne()
    {
        return mPersonalConveyanceCommentOne;
    }

    @Override
    public void setPersonalConveyanceCommentOne(String mPersonalConveyanceCommentOne)
    {
        this.mPersonalConveyanceCommentOne = mPersonalConveyanceCommentOne;
    }

    @Override
    public String getPersonalConveyanceCommentTwo()
    {
        return mPersonalConveyanceCommentTwo;
    }

    @Override
    public void setPersonalConveyanceCommentTwo(String mPersonalConveyanceCommentTwo)
    {
        this.mPersonalConveyanceCommentTwo = mPersonalConveyanceCommentTwo;
    }

     @Override
     public void setTotalEngineHours(double totalEngineHours)
     {
         mTotalEngineHours = totalEngineHours;
     }

     @Override
     public double getTotalEngineHours()
     {
         return mTotalEngineHours;
     }

    @Override
    public void setRelatedUuid(UUID relatedUuid)
    {
        mRelatedUuid = relatedUuid;
    }

    @Override
    public UUID getRelatedUuid()
    {
        return mRelatedUuid;
    }

    @Override
    public IDriverLogEntry clone()
    {
        // Returns a new entry built by the copy constructor instead of using Object.clone.
        return new PersonalConveyanceDriverLogEntry(this);
    }
}
