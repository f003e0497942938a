/*
 * Models a remark entry in the driver log: event type 45, record version 2, with a remark type
 * byte, a subtype byte and free text on top of the base entry's time, driver and location fields.
 * Entries come from chained constructors, from a key/value string through fromString, or from a
 * comma-separated v2 line through fromStringV2. They are written to and read from a binary body
 * through a transaction stream, and both sides must use the same field order. Labels come from the
 * configuration or from Android string resources. Type 13 remarks with subtype 130 or 131 are
 * trailer hook or drop events, and their text holds the trailer id and plate separated by '|'.
 */
package com.dorderix.driverlog;

import android.content.Context;
import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDropHookDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRemarkDriverLogEntryEdit;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.Params;

import java.util.Locale;

public class RemarkDriverLogEntry extends DriverLogEntry implements IRemarkDriverLogEntry, IRemarkDriverLogEntryEdit, IInspectorDisplayInfo
{

    /**
     * Every constructor looks up the container and the context it resolves rather than sharing
     * them with a source entry. The context supplies the resource strings used by the label and
     * trailer methods.
     */
    private final IPortableIoC mContainer;
    private final Context mApplicationContext;

    /**
     * Every constructor except the copy constructor sets this record version. The body writer and
     * the local body reader add the edit fields only when the record version is 2 or more.
     */
    private static final int EVENT_VERSION = 2;

    /**
     * These are stored as signed bytes, so values above 127 come back negative. getRemarkSubType
     * masks the subtype back into 0..255, so subtype 130 is stored as -126 and returned as 130.
     * getRemarkType returns the raw byte with no masking.
     */
    private byte mRemarkType;
    private byte mRemarkSubType;
    private String mText;

    public RemarkDriverLogEntry()
    {
        super();

        setEventType(45);
        setRecordVersion(EVENT_VERSION);

        mRemarkType = 1;
        mRemarkSubType = 0;
        mText = "";

        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);

    }

    /**
     * clone uses this copy constructor. The remark fields are copied here and the base fields are
     * left to the base copy constructor.
     */
    public RemarkDriverLogEntry(RemarkDriverLogEntry source)
    {
        super(source);

        mRemarkType = source.mRemarkType;
        mRemarkSubType = source.mRemarkSubType;
        mText = source.mText;

        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
    }


    public RemarkDriverLogEntry(DTDateTime eventTime, String driverId)
    {
        super(eventTime, driverId);

        setEventType(45);
        setRecordVersion(EVENT_VERSION);

        mRemarkType = 1;
        mRemarkSubType = 0;
        mText = "";

        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
    }

    /**
     * Creates a remark off an old remark string
     *
     * @param eventTime time of remark
     * @param logEntry the old remark string
     * @param remarkType unused
     */
    public RemarkDriverLogEntry(DTDateTime eventTime, String logEntry, byte remarkType)
    {
        // Driver id starts empty here; fromString then overwrites the base fields and the remark
        // fields from the parsed string.
        this(eventTime, "");

        fromString(logEntry);

    }

    public RemarkDriverLogEntry(DTDateTime eventTime, String driverId, int remarkType)
    {
        this(eventTime, driverId);

        // The int is narrowed to a byte, so types above 127 wrap to negative values.
        mRemarkType = (byte) remarkType;
    }

    public RemarkDriverLogEntry(DTDateTime eventTime, String driverId, int remarkType, String text)
    {
        this(eventTime, driverId, remarkType);

        mText = text;

        initializeDevValues();
    }

    public RemarkDriverLogEntry(DTDateTime eventTime, String driverId, int remarkType, int remarkSubType, String text)
    {
        this(eventTime, driverId, remarkType, text);

        // This runs after the text constructor, so it overwrites that constructor's default
        // subtype of 0.
        mRemarkSubType = (byte) remarkSubType;
    }

    /**
     * Static creation function for creating a Remark log entry object from a v2 string.
     *
     * @param strLogEntry the v2 format string
     * @param baseEventTime base event time to which the offset is added
     * @return new RemarkDriverLogEntry object if good, null if not
     */
    public static RemarkDriverLogEntry fromStringV2(String strLogEntry, DTDateTime baseEventTime, String strDriverId)
    {
        // The expected line is "offset,type,location,text". With base time T, the line "60,3,Main
        // St,note" gives event time T + 60000, type 3, location "Main St" and text "note".
        RemarkDriverLogEntry newRemarkDriverLogEntry = null;

        // Returns early when the base time or the string is missing; the vehicle group number may
        // be empty.
        if (baseEventTime == null || TextUtils.isEmpty(strLogEntry))
        {
            return null;
        }

        try
        {
            // Get values from string
            String[] arrParams = strLogEntry.split(",", -1);

            // The -1 limit in split keeps trailing empty fields, so "60,3,," still yields four
            // entries, with empty location and text. Lines with fewer than four fields are
            // rejected, and fields beyond the fourth are ignored.
            if (arrParams.length < 4)
            {
                return null;
            }

            // A non-numeric offset or type throws NumberFormatException, and the catch block turns
            // that into a null result.
            long nOffset = Long.parseLong(arrParams[0]);

            // Reject negative offsets
            if (nOffset < 0)
            {
                return null;
            }

            if (baseEventTime == null)
            {
                return null;
            }

            // The offset is multiplied by 1000 before it is added to the base time value, so an
            // offset of 90 adds 90000.
            DTDateTime eventTime = new DTDateTime(baseEventTime.getTime() + (nOffset * 1000));

            newRemarkDriverLogEntry = new RemarkDriverLogEntry(eventTime, strDriverId);

            // getRemarkType(int) returns its argument unchanged, so the parsed integer becomes the
            // type after it is narrowed to a byte.
            newRemarkDriverLogEntry.setRemarkType(getRemarkType(Integer.parseInt(arrParams[1])));
            newRemarkDriverLogEntry.setLocation(StringUtils.unescapeField(arrParams[2]));
            newRemarkDriverLogEntry.setText(StringUtils.unescapeField(arrParams[3]));

        }
        catch (NumberFormatException nfEx)
        {
            return null;
        }

        return newRemarkDriverLogEntry;
    }

    @Override
    public String toString()
    {
        Params logParams = new Params();

        logParams.add("type", getRemarkType());
        logParams.add("subType", getRemarkSubType());
        logParams.add("text", getText());
        logParams.add("lat", getLat());
        logParams.add("lon", getLon());
        logParams.add("location", getLocation());
        logParams.add("StCo", getStateCode());

        // The remark and location fields are appended after the base string, separated by ';'.
        // fromString reads back these same keys: type, subType, text, lat, lon, location and StCo.
        return super.toString() + ";" + logParams.toString();
    }

    @Override
    public String getTitleLabel()
    {
        String labelString = getTypeLabel();

        // The text, wrapped in the remark format resource, is used only when the type gives no
        // label. If the text is also empty, the label is empty.
        if (!StringUtils.hasContent(labelString))
        {
            // this is a manual text remark, so use the text field
            if (StringUtils.hasContent(mText))
            {
                labelString = mApplicationContext.getString(R.string.event_remark_type_remark, mText);
            }
            else
            {
                labelString = "";
            }

        }

        return labelString;
    }

    @Override
    public String getInspectionLabel()
    {
        return getTitleLabel();
    }

    @Override
    public String getBodyLabel()
    {
        // The default is a single space, not an empty string. Remark types other than 1 and 13 get
        // this default.
        String bodyLabel = " ";

        // A hook/drop remark shows its location only when it differs, ignoring case, from the
        // location of a newly built default remark. A default location therefore shows as the
        // single space.
        if(isDvirHookDropTrailerRemark()){
            RemarkDriverLogEntry remarkEvent = new RemarkDriverLogEntry();
            if(getLocation().equalsIgnoreCase(remarkEvent.getLocation())) {
                // Do nothing
            } else {
                bodyLabel = getLocation();
            }

        } else if (mRemarkType == 1) {
            bodyLabel = getLocation();
        }

        return bodyLabel;
    }

    private String getTypeLabel()
    {
        String labelString;
        // Types 1 and 3 take their label from the configured remark list, indexed by the raw
        // subtype byte. Types 4, 5, 8 and 11 use fixed resources. Every other type gets an empty
        // label, which makes getTitleLabel fall back to the text.
        switch (mRemarkType)
        {

            case 3:
            case 1:
                Config config = Config.getInstance();
                labelString = config.getCRemarks().getRemarks().getLabel(mRemarkSubType);
                break;
            case 5:
                labelString = mApplicationContext.getString(R.string.hos_remark_co_driver_off_duty_in_passenger_seat_txt);
                break;
            case 4:
                labelString = mApplicationContext.getString(R.string.hos_remark_beginning_of_big_reset_txt);
                break;
            case 8:
                labelString = mApplicationContext.getString(R.string.hos_remark_declined_big_reset_txt);
                break;
            case 11:
                labelString = mApplicationContext.getString(R.string.hos_rule_treat_break_on_remark);
                break;
            default:
                labelString = "";
                break;

        }
        return labelString;
    }

    @Override
    public boolean isDvirHookDropTrailerRemark()
    {
        return mRemarkType == 13;
    }

    /**
     * Parses the internal remark text into labeled trailer data.
     *
     * @param plateNumber flag indicating if routine should return ID or Plate Number
     * @return the trailer ID or Plate Number contained in the remark text
     */
    private String getTrailerInfoForHookDropRemark(boolean plateNumber)
    {
        // The hook and drop prefixes are removed first; each is the format resource filled with an
        // empty argument. What remains is split on '|': field 0 is the trailer id and field 1 is
        // the plate. For example, "<hook prefix>T100|ABC123" gives id "T100" and plate "ABC123".
        String data = mText.replaceAll(mApplicationContext.getString(R.string.inspection_hos_trailer_remark_hook_trailer, ""), "");
        data = data.replaceAll(mApplicationContext.getString(R.string.inspection_hos_trailer_remark_drop_trailer, ""), "");

        String[] results = StringUtils.split(data, '|');

        if (results.length == 0)
        {
            // nothing to parse
            return "";
        }

        if (plateNumber)
        {
            // If a plate is requested but the text has no '|' separator, the result is an empty
            // string.
            if (results.length < 2)
            {
                return "";
            }

            return StringUtils.isEmpty(results[1]) ? "" : results[1];
        }

        return results[0];
    }

    @Override
    public String getTrailerIdForHookDropRemark()
    {
        return getTrailerInfoForHookDropRemark(false);

    }

    @Override
    protected String getSubIdentifyKey()
    {
        // The key is the type in two zero-padded digits followed by the subtype in three. Type 1
        // with subtype 5 gives "01005".
        return String.format(Locale.US, "%1$02d%2$03d", mRemarkType, mRemarkSubType);
    }

    public int getRemarkType()
    {
        return mRemarkType;
    }

    public void setRemarkType(int remarkType)
    {
        mRemarkType = (byte) remarkType;
    }

    public static int getRemarkType(int remarkType)
    {
        return remarkType;
    }
    public int getRemarkSubType()
    {
        // A negative stored byte is masked with 0xFF. The result is always in 0..255, so it
        // matches the 130 and 131 checks in getDropHookType.
        return (mRemarkSubType < 0) ? getRemarkSubType(mRemarkSubType & 0xFF) : mRemarkSubType;
    }

    public void setRemarkSubType(int remarkSubType)
    {
        mRemarkSubType = (byte) remarkSubType;
    }

    public static int getRemarkSubType(int remarkSubType)
    {
        return remarkSubType;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String sText)
    {
        mText = sText;
    }

    @Override
    public void fromString(String logEntry)
    {
        super.fromString(logEntry);

        // Missing keys fall back to defaults: type 1, subtype 0, empty text, zero coordinates and
        // state code 0.
        setRemarkType(getRemarkType(StringUtils.getParseValue(logEntry, "type", 1)));
        setRemarkSubType(getRemarkSubType(StringUtils.getParseValue(logEntry, "subType", 0)));
        setText(StringUtils.getParseValue(logEntry, "text", ""));

        getDriverLogEntryLocation().setLat(StringUtils.getParseValue(logEntry, "lat", 0.0f));
        getDriverLogEntryLocation().setLon(StringUtils.getParseValue(logEntry, "lon", 0.0f));
        getDriverLogEntryLocation().setLocation(StringUtils.getParseValue(logEntry, "location", ""));
        getDriverLogEntryLocation().setStateCode(StringUtils.getParseValue(logEntry, "StCo", 0));
    }

    public void initializeDevValues()
    {
    }

    public IDriverLogEntry clone()
    {
        return new RemarkDriverLogEntry(this);
    }

    public boolean isDevRemark()
    {
        return ( mRemarkType == 99 );
    }

    public byte[] bodyToBytes()
    {
        // The body is written in this order: type byte, subtype byte, text and state code int. For
        // version 2 or more it continues with edit action, uuid, edited time, editor sid, record
        // status, reject reason and edit comment. bodyFromLocalBytes must read the fields in
        // exactly this order.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendByte(mRemarkType);
        stream.appendByte(mRemarkSubType);
        stream.appendString(mText);
        stream.appendInt(getStateCode());

        if (getRecordVersion() >= 2)
        {
            stream.appendByte(getEditAction());
            stream.appendUuid(getRecordUuid());
            stream.appendDateTime(getEditedTime());
            stream.appendLong(getEditedBySid());
            stream.appendShort(getRecordStatus());
            stream.appendString(getRejectReason());
            stream.appendString(getLogEditComment());
        }
        return stream.toByteArray();
    }

    /**
     * Restore the log data from the specified local input stream.
     *
     * @param stream The local object data stream.
     */
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mRemarkType = stream.readByte();
        mRemarkSubType = stream.readByte();
        mText = stream.readString();
        setStateCode(stream.readInt());

        // The record version must already hold the stored value before the body is read, because
        // it decides whether the edit fields are present.
        if (getRecordVersion() >= 2)
        {
            setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            setEditedTime(stream.readDateTime());
            setEditedBySid(stream.readLong());
            getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            setRejectReason(stream.readString());
            setLogEditComment(stream.readString());
        }
    }

    /**
     * The host layout puts the text before the subtype and contains no state code or edit fields.
     */
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        mRemarkType = stream.readByte();
        mText = stream.readString();
        mRemarkSubType = stream.readByte();
    }

    @Override
    public String getTrailerName()
    {
        if ( getDropHookType() == null ) return null;

        return getTrailerIdForHookDropRemark();
    }

    @Override
    public String getTrailerPlate()
    {
        if ( getDropHookType() == null ) return null;

        return getTrailerInfoForHookDropRemark(true);
    }

    @Override
    public IDropHookDriverLogEntry.Type getDropHookType()
    {
        // default to None value
        IDropHookDriverLogEntry.Type dropHookType = IDropHookDriverLogEntry.Type.None;

        // Only type 13 remarks can be hook or drop events. The subtype is compared after masking,
        // so a stored byte of -126 matches 130.
        if (getRemarkType() == 13)
        {
            int remarkSubType = getRemarkSubType();

            if (remarkSubType == 130)
            {
                // Drop and Hook Event is a hook capture event
                dropHookType = IDropHookDriverLogEntry.Type.Hook;
            }
            else if (remarkSubType == 131)
            {
                // Drop and Hook Event is a drop capture event
                dropHookType = IDropHookDriverLogEntry.Type.Drop;
            }
        }

        return dropHookType;
    }
}
