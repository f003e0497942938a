/*
 * A driver log entry that records a driver's certification of records for one local date. Most of
 * its ELD data is kept in an EldAttributes object, alongside a comment and the certified date.
 * bodyToBytes and bodyFromLocalBytes share one field order, and host bytes carry no body. The
 * display labels come from Android string resources through a Context resolved from Container at
 * construction. clone and nextRecordSequence support producing copied or re-sequenced entries.
 */
package com.dorderix.driverlog;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldCertificationOfRecordsData;

public class CertificationOfRecordsDriverLogEntry extends DriverLogEntry implements ICertificationOfRecordsDriverLogEntry, IInspectorDisplayInfo, IEldCertificationOfRecordsData, IRecordSequenceEdit
{
    private static final String DATE_ONLY = "yyyy-MM-dd";
    private static final String TIME_ONLY = "HH:mm:ss";
    /**
     * Selects the first-certification label in getInspectionLabel; any other code selects the
     * subsequent-certification label.
     */
    private static final int FIRST_CERTIFICATION_EVENT_CODE = 1;
    private static final int DEFAULT_TIME_ZONE_OFFSET = 0;

    /**
     * Null after the no-argument constructor until setLocalCertificationDate or bodyFromLocalBytes
     * sets it, yet getTitleLabel and getInspectionLabel dereference it.
     */
    private DTDateTime mLocalCertificationDate;
    /**
     * Every constructor resolves this through Container.getInstance, so building an entry blocks
     * until the container is ready and throws if none was published.
     */
    private final Context mApplicationContext;
    private final EldAttributes mEldAttributes;
    private String mComment;

    public CertificationOfRecordsDriverLogEntry ()
    {
        // All three constructors set event type 69, so the type does not depend on which one is
        // used.
        setEventType(69);
        mApplicationContext = Container.getInstance().resolve(Context.class);
        // Codes 1 through 9 are valid: 0 and 10 fail, while 1 and 9 pass.
        mEldAttributes = new EldAttributes(){
            @Override
            public boolean isValidEventCode(){
                return (getEventCode() > 0) && (getEventCode() <= 9);
            }
        };
        mComment = "";
    }

    /**
     * Copy used by clone: base fields via super, a new EldAttributes filled from the source, and
     * the same comment and certification date objects.
     */
    public CertificationOfRecordsDriverLogEntry (CertificationOfRecordsDriverLogEntry entry){
        super(entry);
        setEventType(69);
        mApplicationContext = Container.getInstance().resolve(Context.class);
        mEldAttributes = new EldAttributes(entry.getEldAttributes()){
            @Override
            public boolean isValidEventCode(){
                return (getEventCode() > 0) && (getEventCode() <= 9);
            }
        };
        mComment = entry.getComment();
        this.mLocalCertificationDate = entry.getLocalCertificationDate();
    }

    /**
     * Local time is derived from the given time via DTUtils.toLocal, and the vehicle id comes from
     * getLinkedVehicleName. Record origin is fixed at 2 and the comment starts empty.
     */
    public CertificationOfRecordsDriverLogEntry(DTDateTime dateTime, String driverId, DTDateTime localCertificationDate, int code)
    {
        super(dateTime, driverId);
        setEventType(69);
        mApplicationContext = Container.getInstance().resolve(Context.class);
        mEldAttributes = new EldAttributes() {
            @Override
            public boolean isValidEventCode() {
                return (getEventCode() > 0) && (getEventCode() <= 9);
            }
        };
        mEldAttributes.setLocalTime(DTUtils.toLocal(dateTime));
        mEldAttributes.setVehicleId(getLinkedVehicleName());
        mEldAttributes.setEventCode(code);
        mEldAttributes.setRecordOrigin(2);
        mLocalCertificationDate = localCertificationDate;
        mComment = "";
    }

    /**
     * Writes eleven fields. bodyFromLocalBytes reads them back in exactly this order, so any
     * change here must be mirrored there.
     */
    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendDateTime(mEldAttributes.getLocalTime());
        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendString(getLocation());
        stream.appendDouble(mEldAttributes.getOdometerMiles());
        stream.appendString(mEldAttributes.getVehicleId());
        stream.appendShort(mEldAttributes.getEventCode());
        stream.appendShort(mEldAttributes.getRecordOrigin());
        stream.appendString(mComment);
        stream.appendDouble(mEldAttributes.getEngineHours());
        stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
        stream.appendDateTime(mLocalCertificationDate);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mEldAttributes.setLocalTime(stream.readDateTime());
        mEldAttributes.setRecordSequence(stream.readShort());
        setLocation(stream.readString());
        mEldAttributes.setOdometerMiles(stream.readDouble());
        mEldAttributes.setVehicleId(stream.readString());
        mEldAttributes.setEventCode(stream.readShort());
        // Unlike the event code, the stored short is passed through EldAttributes.getRecordOrigin
        // before it is set.
        mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(stream.readShort()));
        mComment = stream.readString();
        mEldAttributes.setEngineHours(stream.readDouble());
        mEldAttributes.setVehicleInfoAccuracy(stream.readByte());
        mLocalCertificationDate = stream.readDateTime();
    }

    /* *******
    * OVERRIDES : DriverLogEntry
    ****** */
    @Override
    public void bodyFromHostBytes(ITransactionStream parser){
        // There is no body from host, so this is a no-op for this subclass
    }

    /* *******
    * OVERRIDES : IInspectorDisplayInfo
    ****** */
    @Override
    public String getTitleLabel()
    {
        // Resource text followed by the certified date, formatted as yyyy-MM-dd, in parentheses.
        return mApplicationContext.getString(R.string.event_remark_type_certification_of_records) + " (" + mLocalCertificationDate.toString(DATE_ONLY) + ")";
    }

    @Override
    public String getBodyLabel()
    {
        return getLocation();
    }

    @Override
    public String getInspectionLabel()
    {
        // Code 1 fills the first format with the date alone. Code 3, for example, fills the
        // subsequent format with the date and 3.
        if(getEventCode() == FIRST_CERTIFICATION_EVENT_CODE){
            return String.format(mApplicationContext.getString(R.string.eld_event_title_certification_of_records), getLocalCertificationDate().toString(DATE_ONLY));
        }else{
            return String.format(mApplicationContext.getString(R.string.eld_event_title_subsequent_certification_of_records), getLocalCertificationDate().toString(DATE_ONLY), getEventCode());
        }
    }

    /* *******
    * OVERRIDES : ICertificationOfRecordsDriverLogEntry
    ****** */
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
        // Stored as a double and narrowed to float here, as engine hours are below.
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
    public DTDateTime getLocalCertificationDate()
    {
        return mLocalCertificationDate;
    }

    public void setLocalCertificationDate(DTDateTime localCertificationDate)
    {
        mLocalCertificationDate = localCertificationDate;
    }

    @Override
    public String getComment()
    {
        return mComment;
    }

    @Override
    public int getTimeZoneOffset()
    {
        // If either time is empty, the result is 0. Otherwise it is the hour difference that
        // getDiffInHours reports between local time and the UTC timestamp.
        DTDateTime localTime = getLocalTime();
        DTDateTime utcTime = getTimestamp();

        if(!DTUtils.isEmptyTime(localTime) && !DTUtils.isEmptyTime(utcTime)){
            return getLocalTime().getDiffInHours(utcTime);
        }

        return DEFAULT_TIME_ZONE_OFFSET;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    /**
     * Both date and time strings come from local time, so it must be set first.
     */
    public String getEventDate(){
        return mEldAttributes.getLocalTime().toString(DATE_ONLY);
    }

    public String getEventTime(){
        return mEldAttributes.getLocalTime().toString(TIME_ONLY);
    }

    public EldAttributes getEldAttributes() {
        return mEldAttributes;
    }

    /* *******
    * IRecordSequenceEdit
    ****** */
    @Override
    public void nextRecordSequence(){
        mEldAttributes.nextRecordSequence();
    }

    @Override
    public IDriverLogEntry clone(){
        // Because the copy constructor is used, the clone gets its own EldAttributes but shares
        // the certification date object.
        return new CertificationOfRecordsDriverLogEntry(this);
    }
}
