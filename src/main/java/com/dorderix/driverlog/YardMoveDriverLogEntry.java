/*
 * Holds a yard-move begin or end record in the driver log; getTitleLabel treats event code 2 as
 * begin and any other code as end. The ELD fields (local time, sequence, odometer, vehicle id,
 * event code, origin, engine hours) live in an EldAttributes object. The engine-on counters,
 * malfunction and diagnostic flags and the event check value live in a RodsAttributes object, and
 * the interface getters read through to both. bodyToBytes and bodyFromLocalBytes share one fixed
 * field order, and the related record UUID is added from record version 3.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IEventCheckDataEdit;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.IgnitionApp;

import java.util.UUID;

public class YardMoveDriverLogEntry extends DriverLogEntry implements IYardMoveDriverLogEntry, IEldDutyStatusData, IInspectorDisplayInfo, IRecordSequenceEdit, IEventCheckDataEdit
{
  /**
   * Every constructor sets this as the record version, so new and copied entries both write the
   * related UUID.
   */
  private static final int EVENT_VERSION = 3;
  /**
   * getEldEventType reports this for every entry of the class.
   */
  private static final int ELD_YARD_MOVE_EVENT_TYPE = 3;
  /**
   * Starting related id for new entries, kept until setRelatedUuid or bodyFromLocalBytes replaces
   * it.
   */
  private static final UUID DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

  /**
   * Both holders are final: each constructor creates them once and later code only mutates them,
   * so the getters hand out the live objects.
   */
  private final EldAttributes mEldAttributes;
  private final RodsAttributes mRodsAttributes;
  private String mYardMoveCommentOne;
  private String mYardMoveCommentTwo;
  private UUID mRelatedUuid;

  @Override
  public void bodyFromHostBytes(ITransactionStream in)
  {
    //nothing to read from host bytes for this record
  }

  public YardMoveDriverLogEntry()
  {
    super();

    setEventType(68);
    setRecordVersion(EVENT_VERSION);

    mEldAttributes = new EldAttributes();
    // Accepts only event codes 2 and 0, the two codes getTitleLabel distinguishes as begin and
    // end.
    mEldAttributes.setValidEventCodeList(new int[]{2, 0});
    mRodsAttributes = new RodsAttributes();
    mYardMoveCommentOne = "";
    mYardMoveCommentTwo = "";
    mRelatedUuid = DEFAULT_UUID;
  }

  /**
   * Sets the location manually, takes local time from DTUtils.toLocal on the timestamp and the
   * vehicle id from the linked vehicle name, and marks the ELD record origin as 2.
   */
  public YardMoveDriverLogEntry(DTDateTime timestamp, String driverId, int locationAction, String location)
  {
    super(timestamp, driverId);

    setEventType(68);
    setRecordVersion(EVENT_VERSION);

    getDriverLogEntryEdit().setLogEditComment("");

    setManualLocation(location);

    mEldAttributes = new EldAttributes();
    mEldAttributes.setValidEventCodeList(new int[]{2, 0});
    mRodsAttributes = new RodsAttributes();

    mEldAttributes.setLocalTime(DTUtils.toLocal(timestamp));
    mEldAttributes.setVehicleId(getLinkedVehicleName());
    mEldAttributes.setEventCode(locationAction);
    mEldAttributes.setRecordOrigin(2);

    mYardMoveCommentOne = "";
    mYardMoveCommentTwo = "";
    mRelatedUuid = DEFAULT_UUID;
  }

  /**
   * Same as the four-argument form, except that the caller chooses the ELD record origin.
   */
  public YardMoveDriverLogEntry(DTDateTime timestamp, String driverId, int locationAction, String location, int eldRecordOrigin)
  {
    super(timestamp, driverId);

    setEventType(68);
    setRecordVersion(EVENT_VERSION);

    getDriverLogEntryEdit().setLogEditComment("");

    setManualLocation(location);

    mEldAttributes = new EldAttributes();
    mEldAttributes.setValidEventCodeList(new int[]{2, 0});
    mRodsAttributes = new RodsAttributes();

    mEldAttributes.setLocalTime(DTUtils.toLocal(timestamp));
    mEldAttributes.setVehicleId(getLinkedVehicleName());
    mEldAttributes.setEventCode(locationAction);
    mEldAttributes.setRecordOrigin(eldRecordOrigin);

    mYardMoveCommentOne = "";
    mYardMoveCommentTwo = "";
    mRelatedUuid = DEFAULT_UUID;
  }

  /**
   * Builds new attribute holders from the source's, so the two entries do not share them, and
   * resets the valid event codes to 2 and 0. The comment strings and the related UUID are
   * immutable, so sharing their references is harmless.
   */
  public YardMoveDriverLogEntry(YardMoveDriverLogEntry copy)
  {
    super(copy);

    setEventType(68);
    setRecordVersion(EVENT_VERSION);

  	mEldAttributes = new EldAttributes(copy.getEldAttributes());
    mEldAttributes.setValidEventCodeList(new int[]{2, 0});
    mRodsAttributes = new RodsAttributes(copy.getRodsAttributes());

    mYardMoveCommentOne = copy.getYardMoveCommentOne();
    mYardMoveCommentTwo = copy.getYardMoveCommentTwo();
    mRelatedUuid = copy.getRelatedUuid();
  }

  ////////////////////////////////////////////////////////////////////////////
  //bodyToBytes, bodyFromLocalBytes
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public byte[] bodyToBytes()
  {
    // Writes edit metadata, then the ELD fields, review status, event code and origin, the edit
    // comment, the RODS counters, flags and check value, accuracy, engine hours and both yard-move
    // comments. Flags go out as byte 1 or 0. Only the related UUID depends on the version, being
    // written from version 3 on, and bodyFromLocalBytes relies on the same order and condition.
    ITransactionStream transactionOut = Container.getInstance().resolve(ITransactionStream.class, true);

    transactionOut.appendByte(getEditAction());
    transactionOut.appendUuid(getRecordUuid());
    transactionOut.appendDateTime(getEditedTime());
    transactionOut.appendLong(getEditedBySid());
    transactionOut.appendDateTime(mEldAttributes.getLocalTime());
    transactionOut.appendShort(mEldAttributes.getRecordSequence());
    transactionOut.appendString(getLocation());
    transactionOut.appendDouble(mEldAttributes.getOdometerMiles());
    transactionOut.appendString(mEldAttributes.getVehicleId());
    transactionOut.appendShort(getRecordStatus());
    transactionOut.appendString(getRejectReason());
    transactionOut.appendShort(mEldAttributes.getEventCode());
    transactionOut.appendShort(mEldAttributes.getRecordOrigin());
    transactionOut.appendString(getDriverLogEntryEdit().getLogEditComment());
    transactionOut.appendFloat(mRodsAttributes.getMilesSinceEngineOn());
    transactionOut.appendFloat(mRodsAttributes.getHoursSinceEngineOn());
    transactionOut.appendShort(mRodsAttributes.getMileSinceLastValidCoordinate());
    transactionOut.appendByte(mRodsAttributes.isMalfunction() ? (byte)1: 0);
    transactionOut.appendByte(mRodsAttributes.isDiagnostic() ? (byte)1: 0);
    transactionOut.appendShort(mRodsAttributes.getEventDataCheck());
    transactionOut.appendByte(mEldAttributes.getVehicleInfoAccuracy());
    transactionOut.appendDouble(mEldAttributes.getEngineHours());
    transactionOut.appendString(mYardMoveCommentOne);
    transactionOut.appendString(mYardMoveCommentTwo);
    if (getRecordVersion() >= 3)
    {
   	  transactionOut.appendUuid(getRelatedUuid());
    }

    return transactionOut.toByteArray();
  }

  @Override
  public void bodyFromLocalBytes(ITransactionStream in)
  {
    // Reads in bodyToBytes order. Any flag byte other than 1 reads as false, and the stored origin
    // short is mapped back through EldAttributes.getRecordOrigin. Below version 3 no UUID is read
    // and the current related id stays.
    setEditAction(DriverLogEntryEdit.getEditAction(in.readByte()));
    getDriverLogEntryEdit().setRecordUuid(in.readUuid());
    setEditedTime(in.readDateTime());
    setEditedBySid(in.readLong());
    mEldAttributes.setLocalTime(in.readDateTime());
    mEldAttributes.setRecordSequence(in.readShort());
    setLocation(in.readString());
    mEldAttributes.setOdometerMiles(in.readDouble());
    mEldAttributes.setVehicleId(in.readString());
    getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(in.readShort()));
    setRejectReason(in.readString());
    mEldAttributes.setEventCode(in.readShort());
    mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(in.readShort()));
    getDriverLogEntryEdit().setLogEditComment(in.readString());
    mRodsAttributes.setMilesSinceEngineOn(in.readFloat());
    mRodsAttributes.setHoursSinceEngineOn(in.readFloat());
    mRodsAttributes.setMileSinceLastValidCoordinate(in.readShort());
    mRodsAttributes.setMalfunction(in.readByte() == 1);
    mRodsAttributes.setDiagnostic(in.readByte() == 1);
    mRodsAttributes.setEventDataCheck(in.readShort());
    mEldAttributes.setVehicleInfoAccuracy(in.readByte());
    mEldAttributes.setEngineHours(in.readDouble());
    setYardMoveCommentOne(in.readString());
    setYardMoveCommentTwo(in.readString());
    if (getRecordVersion() >= 3)
    {
      setRelatedUuid(in.readUuid());
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  //getTitleLabel, getBodyLabel, getInspectionLabel
  ////////////////////////////////////////////////////////////////////////////
  @Override
  public String getTitleLabel()
  {
    // Resolves the Context through IgnitionApp rather than the container.
    return (getEventCode() == 2)
        ? (IgnitionApp.getContext().getString(R.string.event_remark_type_yard_move_begin))
        : (IgnitionApp.getContext().getString(R.string.event_remark_type_yard_move_end));
  }

  @Override
  public String getBodyLabel()
  {
    // The body text is the location set at construction or read from bytes.
    return getLocation();
  }

  @Override
  public String getInspectionLabel()
  {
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
      return (float) mEldAttributes.getOdometerMiles();
  }

  @Override
  public float getEngineHours()
  {
      return (float) mEldAttributes.getEngineHours();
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
    // The ELD comment is the log edit comment, not either yard-move comment.
    return getDriverLogEntryEdit().getLogEditComment();
  }

  @Override
  public int getEventDataCheck()
  {
      return mRodsAttributes.getEventDataCheck();
  }

  @Override
  public float getLatitude()
  {
      // Latitude and longitude come from the base entry's location, not from the ELD attributes.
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
  public int getEldEventType()
  {
      return ELD_YARD_MOVE_EVENT_TYPE;
  }

  @Override
  public int getRecordOrigin()
  {
      return mEldAttributes.getRecordOrigin();
  }

  @Override
  public float getEngineHoursSinceEngineOn()
  {
    // Hours since engine on, distinct from the total engine hours that getEngineHours reads from
    // the ELD attributes.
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
  public EldAttributes getEldAttributes()
  {
      return mEldAttributes;
  }

  /**
   * Returns the live holder; the copy constructor reads the source's holder through this.
   */
  public RodsAttributes getRodsAttributes()
  {
      return mRodsAttributes;
  }

  @Override
  public void calculateEventCheckData()
  {
    // Hands the check computation to the RODS attributes, passing this entry and its driver id.
    // getEventDataCheck and bodyToBytes read the value held there.
    mRodsAttributes.calculateEventCheckData(this, getDriverId());
  }

  @Override
  public void nextRecordSequence()
  {
      // Advances the sequence held in the ELD attributes, which bodyToBytes writes and
      // getSequenceId reports.
      mEldAttributes.nextRecordSequence();
  }

  @Override
  public String getYardMoveCommentOne()
  {
    return mYardMoveCommentOne;
  }

  @Override
  public void setYardMoveCommentOne(String comment)
  {
    mYardMoveCommentOne = comment;
  }

  @Override
  public String getYardMoveCommentTwo()
  {
    return mYardMoveCommentTwo;
  }

  @Override
  public void setYardMoveCommentTwo(String comment)
  {
    mYardMoveCommentTwo = comment;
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
    // Goes through the copy constructor, so the clone gets its own attribute holders.
    return new YardMoveDriverLogEntry(this);
  }
}
