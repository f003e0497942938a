package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IOperatingZoneChangeDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;
import com.pelrarel.ignition.IgnitionApp;

import java.util.UUID;

/**
 * ELD Operating Zone Change event which indicates that the operating zone of the driver has changed.
 */
public class OperatingZoneChangeDriverLogEntry extends DriverLogEntry
        implements IOperatingZoneChangeDriverLogEntry, IOperatingZoneChangeDriverLogEntryEdit, IInspectorDisplayInfo, IEldOperatingZoneChangeData, IDisplayInfo {
    /** ELD Operating zone change event type */
    private static final int ELD_OPERATING_ZONE_CHANGE_EVENT_TYPE = 22;

    /** Record version of this event. */
    private static final int EVENT_VERSION = 0x02;

    private OperatingZone mNewOperatingZone;

    private final EldAttributes mEldAttributes;

    private final RodsAttributes mRodsAttributes;


    private String mOperatingZoneChangeComment;

    private DTDateTime mConfirmedTime;
    private float mConfirmedLatitude;
    private float mConfirmedLongitude;


    /** Constructs an OperatingZoneChangeEntry object. */
    public OperatingZoneChangeDriverLogEntry() {
        super();
        // The internal event type is 106, distinct from the ELD event type 22 returned by
        // getEldEventType.
        setEventType(106);
        setRecordVersion(EVENT_VERSION);

        mEldAttributes = new EldAttributes();
        mRodsAttributes = new RodsAttributes();
    }

    /**
     * Constructs an {@code OperatingZoneChangeDriverLogEntry} object with the specified time stamp,
     * starting from default values and then parsing the given attribute string.
     *
     * @param timeStamp DTDateTime object containing the time stamp for the new entry.
     * @param s String containing the id and attributes for this entry.
     */
    public OperatingZoneChangeDriverLogEntry(DTDateTime timeStamp, String s) {
        // Starts from neutral defaults (USA zone, empty ids, zero coordinates, not downloaded) so
        // that any key missing from the string still leaves a fully initialized entry before
        // fromString overwrites what is present.
        this(timeStamp, "", "", OperatingZone.USA.getValue(), OperatingZone.USA, DTDateTime.now(), 0.0f, 0.0f, false);
        fromString(s);
    }

    public OperatingZoneChangeDriverLogEntry(DTDateTime timeStamp, String driverId,
                                             String operatingZoneChangeComment, int eventCode, OperatingZone newOpZone, DTDateTime confirmedTime,
                                             float confirmedLatitude, float confirmedLongitude, boolean isManualChangeRequested) {
        super(timeStamp, driverId);
        setEventType(106);
        setRecordVersion(EVENT_VERSION);

        mEldAttributes = new EldAttributes();
        // Only the three operating zone values are accepted as event codes for this entry.
        mEldAttributes.setValidEventCodeList(
                new int[] {OperatingZone.CANADA_SOUTH.getValue(), OperatingZone.CANADA_NORTH.getValue(), OperatingZone.USA.getValue()});
        mRodsAttributes = new RodsAttributes();
        setNewOperatingZone(newOpZone);
        mOperatingZoneChangeComment = operatingZoneChangeComment;
        mEldAttributes.setEventCode(eventCode);
        mEldAttributes.setLocalTime(DTUtils.toLocal(timeStamp));
        // Must run after the super constructor, since the linked vehicle name comes from
        // base-class state.
        mEldAttributes.setVehicleId(getLinkedVehicleName());
        // Record origin is 2 for a manually requested change and 1 otherwise.
        if (isManualChangeRequested) {
            mEldAttributes.setRecordOrigin(2);
        } else {
            mEldAttributes.setRecordOrigin(1);
        }
        setRecordStatus(1);

        // The edit comment always starts empty; the given comment is kept as the zone change comment
        // instead.
        setLogEditComment("");

        mConfirmedTime = confirmedTime;
        mConfirmedLatitude = confirmedLatitude;
        mConfirmedLongitude = confirmedLongitude;
    }

    /**
     * Copy constructor.
     *
     * @param entry The operating zone change driver log entry to copy.
     */
    public OperatingZoneChangeDriverLogEntry(OperatingZoneChangeDriverLogEntry entry) {
        super(entry);
        setEventType(entry.getEventType());
        setRecordVersion(entry.getRecordVersion());

        setRecordStatus(entry.getRecordStatus());

        //copy eld info
        mEldAttributes = new EldAttributes(entry.mEldAttributes);

        //copy rods attributes
        mRodsAttributes = new RodsAttributes(entry.mRodsAttributes);

        setNewOperatingZone(entry.getNewOperatingZone());
        setOperatingZoneChangeComment(entry.getOperatingZoneChangeComment());

        setConfirmedTime(entry.mConfirmedTime);
        setConfirmedLatitude(entry.getConfirmedLatitude());
        setConfirmedLongitude(entry.getConfirmedLongitude());

        // Copies the edit comment through the edit object so the clone keeps the same text
        // getLogEditComment returns.
        setLogEditComment(entry.getDriverLogEntryEdit().getLogEditComment());
    }

    @Override
    public OperatingZone getNewOperatingZone() {
        return mNewOperatingZone;
    }

    @Override
    public void setNewOperatingZone(OperatingZone operatingZone) {
        mNewOperatingZone = operatingZone;
    }

    @Override
    public String getOperatingZoneChangeComment() {
        return mOperatingZoneChangeComment;
    }

    @Override
    public void setOperatingZoneChangeComment(String operatingZoneChangeComment) {
        mOperatingZoneChangeComment = operatingZoneChangeComment;
    }

    /**
     * Returns the confirmed time DateTime.
     * @return Returns the confirmed time DateTime object.
     */
    @Override
    public DTDateTime getConfirmedTime() {
        return mConfirmedTime;
    }

    /**
     * Sets the confirmed time.
     * @param confTime The confirmed time DateTime object.
     */
    @Override
    public void setConfirmedTime(DTDateTime confTime) {
        mConfirmedTime = confTime;
    }

    /**
     * Returns the confirmed longitude location.
     * @return Returns the longitude as a float number.
     */
    @Override
    public float getConfirmedLongitude() {
        return mConfirmedLongitude;
    }

    /**
     * Sets the confirmed longitude location.
     * @param confLong The confirmed longitude as a float number.
     */
    @Override
    public void setConfirmedLongitude(float confLong) {
        mConfirmedLongitude = confLong;
    }

    /**
     * Returns the confirmed latitude location.
     * @return Returns the latitude as a float number.
     */
    @Override
    public float getConfirmedLatitude() {
        return mConfirmedLatitude;
    }

    /**
     * Sets the confirmed latitude location.
     * @param confLat The confirmed latitude as a float number.
     */
    @Override
    public void setConfirmedLatitude(float confLat) {
        mConfirmedLatitude = confLat;
    }
    /**
     * Return the records mRodsAttributes.
     * @return The RODS attributes.
     */
    public RodsAttributes getRodsAttributes() {
        return mRodsAttributes;
    }

    /**
     * Returns the comment to display/edit, which is the log edit comment.
     *
     * @return Comment to display/edit.
     */
    @Override
    public String getComment() {
        return getLogEditComment();
    }

    /**
     * Writes the contents of this {@code OperatingZoneChangeDriverLogEntry} to a new
     * ITransactionStream in the internal byte stream form.
     *
     * @return The internal byte form for this {@code OperatingZoneChangeDriverLogEntry}.
     */
    @Override
    public byte[] bodyToBytes() {
        // Field order here must match bodyFromLocalBytes exactly; adding, removing or reordering a
        // field breaks reading of stored records, so changes also need a new record version.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendShort(getRecordStatus());

        stream.appendShort(mEldAttributes.getRecordOrigin());

        stream.appendShort(mEldAttributes.getEventCode());
        stream.appendDateTime(mEldAttributes.getLocalTime());
        stream.appendShort(mRodsAttributes.getMileSinceLastValidCoordinate());
        stream.appendString(mEldAttributes.getVehicleId());
        stream.appendString(getOperatingZoneChangeComment());
        stream.appendString(getManualLocation());
        // Written as a single byte, so operating zone values must fit in one byte. A null zone
        // throws here.
        stream.appendByte(getNewOperatingZone().getValue());
        stream.appendString(getLocation());
        stream.appendDouble(mEldAttributes.getOdometerMiles());
        stream.appendDouble(mEldAttributes.getEngineHours());

        stream.appendByte(getEditAction());
        stream.appendUuid(getRecordUuid());
        stream.appendDateTime(getEditedTime());
        stream.appendLong(getEditedBySid());

        stream.appendString(getDriverLogEntryEdit().getLogEditComment());
        stream.appendString(getRejectReason());
        stream.appendDateTime(getConfirmedTime());
        stream.appendFloat(getConfirmedLatitude());
        stream.appendFloat(getConfirmedLongitude());

        stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
        return stream.toByteArray();
    }

    /**
     * Updates the {@code OperatingZoneChangeDriverLogEntry} by parsing the values from
     * the specified ITransactionStream in the internal byte stream form.
     *
     * @param stream ITransactionStream object containing the internal byte form for this {@code OperatingZoneChangeDriverLogEntry}.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {
        // Reads fields in the same order bodyToBytes writes them; any mismatch shifts every
        // following field.
        mEldAttributes.setRecordSequence(stream.readShort());
        setRecordStatus(stream.readShort());

        mEldAttributes.setRecordOrigin(stream.readShort());
        mEldAttributes.setEventCode(stream.readShort());
        mEldAttributes.setLocalTime(stream.readDateTime());
        mRodsAttributes.setMileSinceLastValidCoordinate(stream.readShort());

        mEldAttributes.setVehicleId(stream.readString());
        setOperatingZoneChangeComment(stream.readString());
        setManualLocation(stream.readString());
        // The zone byte is mapped back through OperatingZone.getZone; an unknown value yields
        // whatever getZone returns for it.
        setNewOperatingZone(OperatingZone.getZone(stream.readByte()));
        setLocation(stream.readString());
        mEldAttributes.setOdometerMiles(stream.readDouble());
        mEldAttributes.setEngineHours(stream.readDouble());

        setEditAction(stream.readByte());
        getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
        setEditedTime(stream.readDateTime());
        setEditedBySid(stream.readLong());
        setLogEditComment(stream.readString());
        setRejectReason(stream.readString());
        setConfirmedTime(stream.readDateTime());
        setConfirmedLatitude(stream.readFloat());
        setConfirmedLongitude(stream.readFloat());

        mEldAttributes.setVehicleInfoAccuracy(stream.readByte());
    }

    /**
     * Override - invokes the base class implementation of
     * fromString and parses the {@code OperatingZoneChangeDriverLogEntry}
     * specific attributes.
     *
     * @param s string containing the id and attributes for this {@code DriverLogEntry}.
     */
    @Override
    public void fromString(String s) {
        // Base attributes are parsed first, then each key below falls back to its default when
        // absent, so a partial string still produces a usable entry.
        super.fromString(s);

        mEldAttributes.setRecordSequence((short) StringUtils.getParseValue(s, "RecSeq", 0));
        setRecordStatus(StringUtils.getParseValue(s, "Status", 0));
        // Missing origin defaults to 4 and missing event code to 3, unlike the constructor
        // defaults.
        mEldAttributes.setRecordOrigin(StringUtils.getParseValue(s, "Origin", 4));
        mEldAttributes.setEventCode(StringUtils.getParseValue(s, "EvtCode", 3));
        mEldAttributes.setLocalTime(StringUtils.getParseValue(s, "LocTime", DTDateTime.now()));
        mRodsAttributes.setMileSinceLastValidCoordinate((short) StringUtils.getParseValue(s, "Distance", 0));
        mEldAttributes.setVehicleId(StringUtils.getParseValue(s, "VehID", "UNKNOWN"));
        setOperatingZoneChangeComment(StringUtils.getParseValue(s, "Comment", "N/A"));
        setManualLocation(StringUtils.getParseValue(s, "Mloc", "UNKNOWN"));
        setNewOperatingZone(OperatingZone.getZone(StringUtils.getParseValue(s, "OpZone", OperatingZone.USA.getValue())));
        setLocation(StringUtils.getParseValue(s, "Location", "UNKNOWN"));
        mEldAttributes.setOdometerMiles(StringUtils.getParseValue(s, "Odo", 0.0));
        mEldAttributes.setEngineHours(StringUtils.getParseValue(s, "EngHours", 0.0));
        setEditAction(StringUtils.getParseValue(s, "Action", 0));
        // With no EvtGUID, each parse generates a new random UUID, so the same string parsed twice
        // yields different record ids.
        getDriverLogEntryEdit().setRecordUuid(UUID.fromString(StringUtils.getParseValue(s, "EvtGUID", UUID.randomUUID().toString())));
        setEditedTime(StringUtils.getParseValue(s, "EdtTime", DTDateTime.now()));
        setEditedBySid(StringUtils.getParseValue(s, "EdtBy", 0));
        setLogEditComment(StringUtils.getParseValue(s, "EditReason", "N/A"));
        setRejectReason(StringUtils.getParseValue(s, "Reason", "N/A"));
        setConfirmedTime(StringUtils.getParseValue(s, "ConfTime", DTDateTime.now()));
        setConfirmedLatitude(StringUtils.getParseValue(s, "ConfLat", 0.0f));
        setConfirmedLongitude(StringUtils.getParseValue(s, "ConfLong", 0.0f));

        // Keys here must stay identical to those written by toString, or round-tripping loses the
        // field.
        mEldAttributes.setVehicleInfoAccuracy(StringUtils.getParseValue(s, "VIAcc", (byte) 0));
    }

    /**
     * Returns the latitude coordinate.
     * @return Returns the latitude coordinate.
     */
    @Override
    public float getLatitude(){
        return super.getLat();
    }

    /**
     * Returns the longitude coordinate.
     * @return Returns the longitude coordinate.
     */
    @Override
    public float getLongitude(){
        return super.getLon();
    }

    /**
     * Returns the miles since the last valid coordinate.
     * @return Returns the short.
     */
    @Override
    public short getMilesSinceLastValidCoordinate(){
        return mRodsAttributes.getMileSinceLastValidCoordinate();
    }

    /**
     * Returns the record origin.
     * @return Returns the int.
     */
    @Override
    public int getRecordOrigin(){
        return mEldAttributes.getRecordOrigin();
    }

    /**
     * Returns the value of the vehicle information accuracy.
     * @return Returns a byte number that indicates the vehicle information accuracy.
     */
    @Override
    public byte getVehicleInfoAccuracy(){
        return mEldAttributes.getVehicleInfoAccuracy();
    }

    @Override
    public EldAttributes getEldAttributes() {
        return mEldAttributes;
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
    public DTDateTime getDate() {
        return getLocalTime();
    }

    @Override
    public DTDateTime getTime() {
        return getLocalTime();
    }

    @Override
    public int getSequenceId() {
        return mEldAttributes.getRecordSequence();
    }

    @Override
    public float getOdometer() {
        // Narrowed from double to float, so very large odometer or engine hour values lose
        // precision.
        return (float) mEldAttributes.getOdometerMiles();
    }

    @Override
    public void setOdometer(double odometer) {
        mEldAttributes.setOdometerMiles(odometer);
    }

    @Override
    public String getLogEditComment() {
        return getDriverLogEntryEdit().getLogEditComment();
    }

    @Override
    public float getEngineHours() {
        return (float) mEldAttributes.getEngineHours();
    }


    @Override
    public String getEldVehicleId() {
        return mEldAttributes.getVehicleId();
    }

    @Override
    public int getEldEventType() {
        return ELD_OPERATING_ZONE_CHANGE_EVENT_TYPE;
    }

    @Override
    public DTDateTime getTimeStamp() {
        return getTimestamp();
    }

    @Override
    public int getOperatingZone() {
        // Throws if no new operating zone has been set.
        return getNewOperatingZone().getValue();
    }

    @Override
    public void nextRecordSequence() {
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public String toString() {
        // Keys and defaults must match fromString so the text form round-trips.
        StringBuilder builder = new StringBuilder(super.toString());

        StringUtils.appendParameter(builder, "RecSeq", mEldAttributes.getRecordSequence());
        StringUtils.appendParameter(builder, "Status", getRecordStatus());
        StringUtils.appendParameter(builder, "Origin", mEldAttributes.getRecordOrigin());
        StringUtils.appendParameter(builder, "EvtCode", mEldAttributes.getEventCode());
        StringUtils.appendParameter(builder, "LocTime", mEldAttributes.getLocalTime());
        StringUtils.appendParameter(builder, "Distance", mRodsAttributes.getMileSinceLastValidCoordinate());
        StringUtils.appendParameter(builder, "VehID", mEldAttributes.getVehicleId());
        StringUtils.appendParameter(builder, "Comment", getOperatingZoneChangeComment());
        StringUtils.appendParameter(builder, "Mloc", getManualLocation());
        StringUtils.appendParameter(builder, "OpZone", getNewOperatingZone().getValue());
        StringUtils.appendParameter(builder, "Location", getLocation());
        StringUtils.appendParameter(builder, "Odo", mEldAttributes.getOdometerMiles());
        StringUtils.appendParameter(builder, "EngHours", mEldAttributes.getEngineHours());
        StringUtils.appendParameter(builder, "Action", getEditAction());
        StringUtils.appendParameter(builder, "EvtGUID", String.valueOf(getRecordUuid()));
        StringUtils.appendParameter(builder, "EdtTime", getEditedTime());
        StringUtils.appendParameter(builder, "EdtBy", getEditedBySid());
        StringUtils.appendParameter(builder, "EditReason", getLogEditComment());
        StringUtils.appendParameter(builder, "Reason", getRejectReason());
        StringUtils.appendParameter(builder, "ConfTime", getConfirmedTime());
        StringUtils.appendParameter(builder, "ConfLat", getConfirmedLatitude());
        StringUtils.appendParameter(builder, "ConfLong", getConfirmedLongitude());
        StringUtils.appendParameter(builder, "VIAcc", mEldAttributes.getVehicleInfoAccuracy());

        // The builder already starts with super.toString(), so the base text appears twice in the
        // result, separated by ';'.
        return super.toString() + ';' + builder.toString();
    }

    /**
     * Host bytes are ignored; this entry is only restored from local bytes.
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream stream) {
    }

    @Override
    public String getInspectionLabel() {
        return getTitleLabel();
    }

    @Override
    public String getTitleLabel() {
        // Throws if no new operating zone has been set.
        return IgnitionApp.getContext().getString(R.string.event_remark_type_operating_zone)+"["+mNewOperatingZone.getDisplayName()+"]";
    }

    @Override
    public String getBodyLabel() {
        // Created only to get the default raw location of a new duty status entry for comparison.
        DutyStatusDriverLogEntry dutyStatusDriverLogEntry = new DutyStatusDriverLogEntry();
        String location = getDriverLogEntryLocation().getRawLocation();
        String manual = getDriverLogEntryLocation().getManualLocation();
        // Fall back to the manual location when the raw location is empty or still the default one
        if ((!StringUtils.hasContent(location)) || location.equalsIgnoreCase(dutyStatusDriverLogEntry.getRawLocation())) {
            if (StringUtils.hasContent(manual)) location = manual;
            else location = "";
        }
        return location;
    }

    @Override
    public IDriverLogEntry clone() {
        return new OperatingZoneChangeDriverLogEntry(this);
    }
}
