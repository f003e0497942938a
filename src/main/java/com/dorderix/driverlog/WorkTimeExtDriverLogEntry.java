/*
 * Holds one driver-log record for a work-time extension or exemption, selected by a type byte and
 * a detail byte: type 0 is adverse conditions (detail 1 to 5), 1 big day, 2 emergency, 3 oilfield
 * site wait start or end, and 4 off-duty deferral. Entries come from the constructors, from a
 * comma-separated line via fromStringV2, from key-value text via fromString, or from binary
 * bodies, and go back out through toString and bodyToBytes. getLabel and the Android string
 * resources in getTitleLabel turn type and detail into display text. The ELD getters report event
 * type 20, with the deferral status as the event code.
 */
package com.dorderix.driverlog;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldWorkTimeExtData;

import java.util.Locale;

public class WorkTimeExtDriverLogEntry extends DriverLogEntry implements IWorkTimeExtDriverLogEntry, IInspectorDisplayInfo, IEldWorkTimeExtData, IRecordSequenceEdit
{
  /**
   * The non-copy constructors set this as the record version, so bodyToBytes always includes the
   * version 2 block for entries created here.
   */
  private static final int EVENT_VERSION = 3;
  private static final int ELD_OFF_DUTY_TIME_DEFERRAL_EVENT_TYPE = 20;

  /**
   * Resolves the Android Context for titles and a transaction stream for each bodyToBytes call.
   */
  private final IPortableIoC mContainer;
  private byte mType;
  private byte mDetail;
  private EldAttributes mEldAttributes;
  private String mComment;
  private byte mDeferralStatus;
  private short mDeferredTime;
  private short mOrigin;
  private String mVehicleId;
  private DTDateTime mLocalTime;
  private short mRecordSequence;

  /**
   * Type and detail stay 0 until fields are read in, and getLabel(0, 0) gives an empty string.
   */
  public WorkTimeExtDriverLogEntry()
  {
  	super();
  	mContainer = Container.getInstance();

  	setEventType(47);
    setRecordVersion(EVENT_VERSION);

    mEldAttributes = new EldAttributes();
    // Both this and the two-argument constructor accept event codes 0 to 4 and mark the record
    // origin as 2.
    mEldAttributes.setValidEventCodeList(new int[]{0, 1, 2, 3, 4});
    getEldAttributes().setRecordOrigin(2);
  }

  /**
   * Starts as type 0, detail 1, which getLabel shows as Rain.
   */
  public WorkTimeExtDriverLogEntry(DTDateTime timestamp, String driverId)
  {
    super(timestamp, driverId);
    mEldAttributes = new EldAttributes();
    mEldAttributes.setValidEventCodeList(new int[]{0, 1, 2, 3, 4});
    getEldAttributes().setRecordOrigin(2);

    mContainer = Container.getInstance();

    setEventType(47);
    setRecordVersion(EVENT_VERSION);

    setType(0);
    setDetail(1);
  }

  /**
   * Applies the given values on top of the two-argument defaults, then stores the linked vehicle
   * name, passed through StringUtils.notNullStr, as the ELD vehicle id.
   */
  public WorkTimeExtDriverLogEntry(DTDateTime timestamp, String driverId, int type, int detail, short origin, String comment, byte deferralStatus, short deferredTime, DTDateTime localTime)
  {
    this(timestamp, driverId);

    setType(type);
    setDetail(detail);

    setOrigin(origin);

    setVehicleId(StringUtils.notNullStr(getLinkedVehicleName()));
    setComment(comment);

    setDeferralStatus(deferralStatus);
    setDeferredTime(deferredTime);
    setLocalTime(localTime);
  }

  /**
   * The byte parameter is never read; it only sets this signature apart from the (timestamp,
   * driverId) form. The driver id starts empty and fromString then parses the data.
   */
  public WorkTimeExtDriverLogEntry(DTDateTime timestamp, String data, byte fromV1)
  {
    this(timestamp, "");
    fromString(data);
  }

  /**
   * Copies field by field and builds a new EldAttributes from the source's, so the two entries do
   * not share that object.
   */
  public WorkTimeExtDriverLogEntry(WorkTimeExtDriverLogEntry copy)
  {
    super(copy);

    mContainer = Container.getInstance();

    setType(copy.getType());
    setDetail(copy.getDetail());
    mEldAttributes = new EldAttributes(copy.mEldAttributes);
    mComment = copy.getComment();
    setOrigin(copy.getOrigin());

    // Copies the source's vehicle id so the copy keeps the original record's vehicle.
    setVehicleId(copy.getEldVehicleId());
    setLocalTime(copy.getLocalTime());
    // Mirrors the record sequence held in the copied attributes into this entry's own field.
    setRecordSequence(mEldAttributes.getRecordSequence());

    // Deferral status and deferred time are copied only for off-duty deferrals (type 4). For any
    // other type they stay 0 in the copy.
    if (copy.getType() == 4)
    {
      setDeferralStatus(copy.getDeferralStatus());
      setDeferredTime(copy.getDeferredTime());
      setComment(copy.getComment());
    }
  }

  /**
   * Returns a fixed English label. Under type 0 an unknown detail gives an empty string, type 3
   * gives start only for detail 0, and any type outside 0 to 3, including 4, returns "C?".
   * Example: getLabel(0, 3) gives "Ice" and getLabel(2, 7) gives "Emergency".
   */
  public static String getLabel(int type, int detail)
  {
    String ret = "C?";

    switch (type)
    {
      case 0:
      {
        switch (detail)
        {
          case 2:
            ret = "Snow";
            break;
          case 1:
            ret = "Rain";
            break;
          case 3:
            ret = "Ice";
            break;
          case 4:
            ret = "Fog";
            break;
          case 5:
            ret = "Other";
            break;
          default:
            ret = "";
            break;
        }
        break;
      }
      case 1:
        ret = "Big Day";
        break;
      case 2:
        ret = "Emergency";
        break;
      case 3:
        ret = detail == 0 ? "Start Oilfield site wait" : "End Oilfield site wait";
        break;
      default:
        break;
    }

    return ret;
  }

  /**
   * Parses "offsetSeconds,type,detail,location" against timestamp. It returns null for a null
   * timestamp, empty data or driver id, fewer than four fields, a negative offset or a non-numeric
   * number, and ignores fields after the fourth. Example: "90,0,2,Yard" at time T yields an entry
   * at T plus 90000 ms, type 0, detail 2 (Snow), location "Yard".
   */
  public static WorkTimeExtDriverLogEntry fromStringV2(String data, DTDateTime timestamp, String driverID)
  {
    if (timestamp != null && !StringUtils.isEmpty(data) && !StringUtils.isEmpty(driverID))
    {
      String[] parts;
      if(data != null)
      {
        // A limit of -1 keeps trailing empty fields, so "5,1,0," still splits into four parts,
        // with an empty location.
        parts = data.split(",", -1);
      }
      else
      {
        parts = new String[0];
      }
      if (parts.length < 4)
      {
        //Invalid number of parts
        return null;
      }
      try
      {
        long offset = Long.parseLong(parts[0]);
        if (offset < 0) return null;
        // offset is in seconds from the given timestamp
        DTDateTime hoursOfServiceTS = new DTDateTime(timestamp.getTime() + (offset*1000));
        WorkTimeExtDriverLogEntry entry = new WorkTimeExtDriverLogEntry(
            hoursOfServiceTS,
            driverID);

        entry.setType(getType(Integer.parseInt(parts[1])));
        entry.setDetail(getDetail(Integer.parseInt(parts[2])));
        entry.setLocation(StringUtils.unescapeField(parts[3].trim()));

        return entry;
      }
      catch (NumberFormatException e)
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Adds typ, det, lat, lon, StCo and RecSeq to the base key-value text. fromString reads back all
   * of these except RecSeq.
   */
  @Override
  public String toString()
  {
    StringBuilder ret = new StringBuilder();

    ret.append(super.toString());
    StringUtils.appendParameter(ret, "typ", getType());
    StringUtils.appendParameter(ret, "det", getDetail());
    StringUtils.appendParameter(ret, "lat", getLat());
    StringUtils.appendParameter(ret, "lon", getLon());
    StringUtils.appendParameter(ret, "StCo", getStateCode());
    StringUtils.appendParameter(ret, "RecSeq", mEldAttributes.getRecordSequence());

    return ret.toString();
  }

  /**
   * A missing typ or det key yields an empty string, which toInt turns into 0. A missing or
   * unparsable lat or lon becomes 0f.
   */
  @Override
  public void fromString(String data)
  {
    super.fromString(data);

    setType(StringUtils.getValueStartingWith(data, "typ=", ";", ""));
    setDetail(StringUtils.getValueStartingWith(data, "det=", ";", ""));
    getDriverLogEntryLocation().setLat(StringUtils.toFloat(StringUtils.getValueStartingWith(data, "lat=", ";", "0"), 0f));
    getDriverLogEntryLocation().setLon(StringUtils.toFloat(StringUtils.getValueStartingWith(data, "lon=", ";", "0"), 0f));
    setStateCode(StringUtils.getParseValue(data, "StCo", 0));
  }

  @Override
  public IDriverLogEntry clone()
  {
    return new WorkTimeExtDriverLogEntry(this);
  }

  /**
   * Resolves the Context on each call. Type 4 selects the day 1, day 2 or none title by detail 0,
   * 1 or other, type 3 selects start or end, and type 0 inserts getLabel's condition into the
   * adverse conditions title. Any other type uses getLabel directly, so type 1 gives "Big Day".
   */
  @Override
  public String getTitleLabel()
  {
    Context context = mContainer.resolve(Context.class);

    StringBuilder strBuilder = new StringBuilder();

    int type = getType();
    int detail = getDetail();

    switch (type)
    {
      case 4:
      {
        if (detail == 0)
        {
          strBuilder.append(context.getString(R.string.hos_can_offduty_deferral_day_1_title));
        }
        else if (detail == 1)
        {
          strBuilder.append(context.getString(R.string.hos_can_offduty_deferral_day_2_title));
        }
        else
        {
          strBuilder.append(context.getString(R.string.hos_can_offduty_deferral_day_none_title));
        }
        break;
      }
      case 3:
      {
        if (detail == 0)
        {
          strBuilder.append(context.getString(R.string.hos_oilfield_exemption_title_start));
        }
        else
        {
          strBuilder.append(context.getString(R.string.hos_oilfield_exemption_title_end));
        }
        break;
      }
      case 0:
      {
        strBuilder.append(context.getString(R.string.hos_adverse_conditions_title, getLabel(type, detail)));
        break;
      }
      default:
      {
        strBuilder.append(getLabel(type, detail));
      }
    }

    return strBuilder.toString();
  }

  @Override
  public String getBodyLabel()
  {
    return "";
  }

  @Override
  public String getInspectionLabel()
  {
    return getTitleLabel();
  }

  @Override
  public int getType()
  {
    return mType;
  }

  /**
   * Text falls back to 0, so "" or "abc" sets type 0.
   */
  private void setType(String data)
  {
    setType(getType(StringUtils.toInt(data, 0)));
  }

  public void setType(int type)
  {
    // The cast keeps only the low byte, so a value outside -128 to 127 wraps; for example, 200 is
    // stored as -56.
    mType = (byte)type;
  }

  @Override
  public int getDetail()
  {
    return mDetail;
  }

  public void setDetail(String data)
  {
    setDetail(getDetail(StringUtils.toInt(data, 0)));
  }

  public void setDetail(int detail)
  {
    mDetail = (byte)detail;
  }

  @Override
  public short getOrigin()
  {
    return mOrigin;
  }

  public void setOrigin(short origin)
  {
    mOrigin = origin;
  }

  @Override
  public String getEldVehicleId()
  {
    return mVehicleId;
  }

  @Override
  public DTDateTime getTimeStamp()
  {
    return getTimestamp();
  }

  public void setVehicleId(String vehicleId)
  {
    mVehicleId = vehicleId;
  }

  @Override
  public String getComment()
  {
    return mComment;
  }

  public void setComment(String comment)
  {
    mComment = comment;
  }

  @Override
  public byte getDeferralStatus()
  {
    return mDeferralStatus;
  }

  @Override
  public boolean isOffDutyDeferral()
  {
    return getType() == 4;
  }

  @Override
  public DTDateTime getDate()
  {
    return getTimestamp();
  }

  @Override
  public DTDateTime getTime()
  {
    return getTimestamp();
  }

  public void setDeferralStatus(byte deferralStatus)
  {
    mDeferralStatus = deferralStatus;
  }

  @Override
  public short getDeferredTime()
  {
    return mDeferredTime;
  }

  public void setDeferredTime(short deferredTime)
  {
    mDeferredTime = deferredTime;
  }

  @Override
  public int getEldEventType()
  {
    return ELD_OFF_DUTY_TIME_DEFERRAL_EVENT_TYPE;
  }

  @Override
  public boolean isDeferralStatusValid(int deferralStatus)
  {
    return deferralStatus == 0
        || deferralStatus == 1
        || deferralStatus == 2;
  }

  @Override
  public DTDateTime getLocalTime()
  {
    return mLocalTime;
  }

  @Override
  public int getEventCode()
  {
    return getDeferralStatus();
  }

  @Override
  public int getSequenceId()
  {
    return mEldAttributes.getRecordSequence();
  }

  @Override
  public float getOdometer()
  {
    return (float)mEldAttributes.getOdometerMiles();
  }

  @Override
  public float getEngineHours()
  {
    return (float)mEldAttributes.getEngineHours();
  }

  public void setLocalTime(DTDateTime localTime)
  {
    mLocalTime = localTime;
  }

  @Override
  public short getRecordSequence()
  {
    return mEldAttributes.getRecordSequence();
  }

  public void setRecordSequence(short recordSequence)
  {
    mRecordSequence = recordSequence;
    mEldAttributes.setRecordSequence(recordSequence);
  }

  @Override
  public EldAttributes getEldAttributes()
  {
      return mEldAttributes;
  }

  @Override
  public void nextRecordSequence()
  {
    mEldAttributes.nextRecordSequence();
  }

  /**
   * Writes type, detail and state code. For version 2 or higher it then writes the edit metadata,
   * review status, origin, vehicle id, comment, deferral fields, local time and record sequence.
   * bodyFromLocalBytes reads in exactly this order, so any change must be made in both methods and
   * new fields appended behind a version check.
   */
  @Override
  public byte[] bodyToBytes()
  {
    ITransactionStream transactionOut = mContainer.resolve(ITransactionStream.class, true);

    transactionOut.appendByte(mType);
    transactionOut.appendByte(mDetail);
    transactionOut.appendInt(getStateCode());

    if (getRecordVersion() >= 2)
    {
      transactionOut.appendByte(getEditAction());
      transactionOut.appendUuid(getRecordUuid());
      transactionOut.appendDateTime(getEditedTime());
      transactionOut.appendLong(getEditedBySid());

      //Beginning of Version 2 Section
      transactionOut.appendShort(getRecordStatus());
      transactionOut.appendString(getRejectReason());
      transactionOut.appendShort(getOrigin());
      transactionOut.appendString(getEldVehicleId());
      transactionOut.appendString(getComment());
      transactionOut.appendByte(getDeferralStatus());
      transactionOut.appendShort(getDeferredTime());
      transactionOut.appendDateTime(getLocalTime());
      transactionOut.appendShort(mEldAttributes.getRecordSequence());
    }

    return transactionOut.toByteArray();
  }

  /**
   * Follows the record version already set on this entry. Below version 2 only type, detail and
   * state code are read, and every other field keeps its current value.
   */
  @Override
  public void bodyFromLocalBytes(ITransactionStream transactionIn)
  {
    mType = transactionIn.readByte();
    mDetail = transactionIn.readByte();
    setStateCode(transactionIn.readInt());

    if (getRecordVersion() >= 2)
    {
      setEditAction(DriverLogEntryEdit.getEditAction(transactionIn.readByte()));
      getDriverLogEntryEdit().setRecordUuid(transactionIn.readUuid());
      setEditedTime(transactionIn.readDateTime());
      setEditedBySid(transactionIn.readLong());

      //Beginning of Version 2 Section
      getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(transactionIn.readShort()));
      setRejectReason(transactionIn.readString());
      setOrigin(transactionIn.readShort());
      setVehicleId(transactionIn.readString());
      setComment(transactionIn.readString());
      setDeferralStatus(transactionIn.readByte());
      setDeferredTime(transactionIn.readShort());
      setLocalTime(transactionIn.readDateTime());
      mEldAttributes.setRecordSequence(transactionIn.readShort());
    }
  }

  /**
   * Host bytes carry only type and detail, so every other field keeps its constructor value.
   */
  @Override
  public void bodyFromHostBytes(ITransactionStream transactionIn)
  {
    mType = transactionIn.readByte();
    mDetail = transactionIn.readByte();
  }

  //Two-digit work time type followed by two-digit detail
  @Override
  protected String getSubIdentifyKey()
  {
    // Example: type 4 with detail 1 gives "0401".
    return String.format(Locale.US, "%1$02d%2$02d", this.mType, this.mDetail);
  }

  /**
   * Returns the parsed number unchanged. fromStringV2 and the text setters pass their parsed
   * values through this and getType.
   */
  private static int getDetail(int data)
  {
    int detail = data;

    return detail;
  }

  private static int getType(int data)
  {
    int type = data;

    return type;
  }
}
