/*
 * Models a vehicle or trailer inspection as a driver log entry and converts it between several
 * forms. The static factories parse comma-separated vehicle or trailer records. toString writes
 * keyed text that fromString reads back, bodyToBytes writes a binary body that bodyFromLocalBytes
 * reads, and bodyFromHostBytes reads a host body with its own field order. The inspection type (1
 * pre, 0 mid, 2 post) and the vehicle type (1 vehicle, 2 trailer) decide which optional fields are
 * written or read, and how the title and the drop/hook type are chosen. Trailer details live in an
 * optional ITrailer, and the trailer getters give empty strings when it is null.
 */
package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.driverlog.contract.IDropHookDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Trailer;

import java.util.LinkedList;

public class InspectionDriverLogEntry extends DriverLogEntry implements IInspectionDriverLogEntry, IInspectorDisplayInfo
{
    /**
     * Inspection kind, per the is...Inspection checks: 1 pre, 0 mid, 2 post; a new entry starts as
     * pre.
     */
    private int mInspType = 1;
    /**
     * Stays -1 until a rule id is set or parsed, which is also the fromString default.
     */
    private int mRuleId = -1;
    /**
     * 1 marks a vehicle and 2 a trailer; 0 is neither, so isVehicle and isTrailer both return
     * false.
     */
    private int mVehicleType = 0;
    /*
	 * Address of the remote device
	 */
    private String mRtBdAddr = "";
    /*
	 * Current trailer, null if none has been associated
	 */
    private ITrailer mTrailer = null;
    /**
     * Kept as a double but written to bytes as a float, so a binary round trip keeps only float
     * precision.
     */
    private double mOdometer = 0.0;
    private int mHazardous = 0;
    /**
     * 1 means safe; any other value makes getTitleLabel use the unsafe wording.
     */
    private int mSafe = 1;
    private String mNote = "";
    /**
     * 1 marks a failed inspection, per isFailedInspection.
     */
    private int mFailed = 0;
    /*
	 * Acknowledge the last pre/post inspection.
	 */
    private int mLastInspAck = 0;
    /*
	 * Duration of the inspection
	 */
    private int mDuration = 0;
    /**
     * Used by the binary body and getBodyLabel; the keyed text form writes getLocation under mloc
     * instead.
     */
    private String mManualLocation = "";
    /**
     * Stored in one byte; the int-taking constructor keeps only the low 8 bits of its argument.
     */
    private byte mMode = 0;
    
    public InspectionDriverLogEntry()
    {
        super();
        
        setEventType(71);
    }
    
    public InspectionDriverLogEntry(DTDateTime localTime, String driverId, int vehicleType)
    {
        super(localTime, driverId);
        setEventType(71);
        
        mVehicleType = vehicleType;
    }
    
    /**
     * Starts from an empty driver id and vehicle type 0, then lets fromString fill every field
     * from the keyed text, mode included.
     */
    public InspectionDriverLogEntry(DTDateTime localTime, String data, byte mode)
    {
        this(localTime, "", 0);
        fromString(data);
    }
    
    public InspectionDriverLogEntry(DTDateTime localTime,
            String driverId,
            int duration,
            int inspType,
            int vehicleType,
            String rtBdAddr,
            ITrailer trailer,
            int lastInspAck,
            int failed,
            int safe,
            double odometer,
            String note,
            int ruleId,
            String location,
            String mannualLocation,
            int haz,
            int stateCode,
            int mode)
    {
        // Runs the full constructor first, then narrows mode to a byte.
        this(localTime,
                driverId,
                duration,
                inspType,
                vehicleType,
                rtBdAddr,
                trailer,
                lastInspAck,
                failed,
                safe,
                odometer,
                note,
                ruleId,
                location,
                mannualLocation,
                haz,
                stateCode);
        mMode = (byte) mode;
    }
    
    public InspectionDriverLogEntry(DTDateTime localTime,
            String driverId,
            int duration,
            int inspType,
            int vehicleType,
            String rtBdAddr,
            ITrailer trailer,
            int lastInspAck,
            int failed,
            int safe,
            double odometer,
            String note,
            int ruleId,
            String location,
            String mannualLocation,
            int haz,
            int stateCode)
    {
        // Sets time, driver id, event type and vehicle type first; the remaining values are copied
        // as given, with location and state code going through the base class setters.
        this(localTime, driverId, vehicleType);
        
        mDuration = duration;
        mInspType = inspType;
        
        mRtBdAddr = rtBdAddr;
        
        mTrailer = trailer;
        
        mLastInspAck = lastInspAck;
        
        /*
		 * 0=Pass and 1=Not pass
		 */
        mFailed = failed;
        
        mSafe = safe;
        mOdometer = odometer;
        mNote = note;
        mRuleId = ruleId;
        
        setLocation(location);
        
        mManualLocation = mannualLocation;
        mHazardous = haz;
        
        setStateCode(stateCode);
    }
    
    public static IInspectionDriverLogEntry fromStringVehicle(String s, DTDateTime localTime, String driverId)
    {
        // Returns early only when time, string and driver id are all missing; a null or short
        // string otherwise falls through to the segment count check below.
        if ((localTime == null && TextUtils.isEmpty(s)) && TextUtils.isEmpty(driverId))
        {
            return null;
        }
        
        String[] segs;
        if (s != null)
        {
            // The -1 limit keeps trailing empty fields, so "a,b,," yields four segments rather
            // than two, and a record ending in empty values still passes the count check.
            segs = s.split(",", -1);
        }
        else
        {
            segs = new String[] {};
        }
        // Indexes 0 through 9 are read, so at least ten segments are needed.
        if (segs.length < 10)
        {
            /*
			 * Invalid string
			 */
            return null;
        }
        
        // An unparseable number in segment 0, 1, 6, 7 or 8 ends in null rather than an exception.
        try
        {
            /*
			 * 0 - timestamp offset in seconds
			 */
            long ts = Long.parseLong(segs[0]);
            // The offset is in seconds and is added as milliseconds to the given time, or to zero
            // when no time is given. For example, a base of 1,000,000 ms and a segment of 90 give
            // 1,090,000 ms; a negative offset is rejected.
            if (ts < 0)
            {
                /*
				 * Invalid
				 */
                return null;
            }
            /*
			 * Offset is applied to the given local timestamp
			 */
            DTDateTime inspTimestampWithTimeZone = new DTDateTime((localTime != null ? localTime.getTime() : 0L) + ts
                    * 1000L);
            /*
			 * Construct driver log entry
			 */
            InspectionDriverLogEntry logEntry = new InspectionDriverLogEntry(inspTimestampWithTimeZone,
                    driverId,
                    1);
            /*
			 * 1 - Inspection Type
			 */
            logEntry.setInspType(getInspType(Integer.parseInt(segs[1])));
            /*
			 * 2 - Location
			 */
            logEntry.setLocation(StringUtils.unescapeField(segs[2]));
            /*
			 * 3 - Defect List
			 */
            logEntry.setDefects(segs[3]);
            /*
			 * 4 - Other List
			 */
            logEntry.setOtherDefects(StringUtils.unescapeField(segs[4]));
            /*
			 * 5 - notes
			 */
            logEntry.setNote(StringUtils.unescapeField(segs[5]));
            /*
			 * 6 - Odometer
			 */
            logEntry.setOdometer(Float.parseFloat(segs[6]));
            /*
			 * 7 - Hazardous
			 */
            logEntry.setHazardous(getHazardous(Integer.parseInt(segs[7])));
            /*
			 * 8 - Rule Id
			 */
            logEntry.setRuleId(Integer.valueOf(segs[8]));
            /*
			 * 9 - Remote Device Id
			 */
            logEntry.setRtBdAddr(StringUtils.unescapeField(segs[9]));
            // The constructor was given vehicle type 1, so the returned entry reports isVehicle.
            return logEntry;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
    
    public static IInspectionDriverLogEntry fromStringTrailer(String s, DTDateTime localTime, String driverId)
    {
        if ((localTime == null && TextUtils.isEmpty(s)) && TextUtils.isEmpty(driverId))
        {
            return null;
        }
        // Same split rule as the vehicle parser, keeping trailing empty segments.
        String[] segs = s != null ? s.split(",", -1) : new String[] {};
        // Records with fewer than sixteen segments are rejected; indexes 0 to 7 and 9 to 12 are
        // read, and no rule id is taken from the record.
        if (segs.length < 16)
        {
            /*
			 * Invalid string
			 */
            return null;
        }
        
        try
        {
            /*
			 * 0 - timestamp offset in seconds
			 */
            long ts = Long.parseLong(segs[0]);
            // As in the vehicle parser, a negative seconds offset yields null, and any other
            // offset shifts the base time (or zero) by offset times 1000 ms.
            if (ts < 0)
            {
                /*
				 * Invalid
				 */
                return null;
            }
            /*
			 * Offset is applied to the given local timestamp
			 */
            DTDateTime inspTimestampWithTimeZone = new DTDateTime((localTime != null ? localTime.getTime() : 0L)
                    + ts * 1000L);
            /*
			 * Construct driver log entry
			 */
            InspectionDriverLogEntry logEntry = new InspectionDriverLogEntry(inspTimestampWithTimeZone,
                    driverId,
                    2);
            /*
			 * 1 - Inspection Type
			 */
            logEntry.setInspType(getInspType(Integer.parseInt(segs[1])));
            /*
			 * 2 - Location
			 */
            logEntry.setLocation(StringUtils.unescapeField(segs[2]));
            /*
			 * 3 - Defect List
			 */
            logEntry.setDefects(StringUtils.unescapeField(segs[3]));
            /*
			 * 4 - Other List
			 */
            logEntry.setOtherDefects(StringUtils.unescapeField(segs[4]));
            /*
			 * 5 - notes
			 */
            logEntry.setNote(StringUtils.unescapeField(segs[5]));
            /*
			 * 6 - Odometer
			 */
            logEntry.setOdometer(Float.valueOf(segs[6]));
            /*
			 * 7 - Hazardous
			 */
            logEntry.setHazardous(getHazardous(Integer.parseInt(segs[7])));
            /*
			 * 9 - trailer id
			 */
            ITrailer trailer = new Trailer();
            // Trailer fields go into a fresh Trailer that is attached only once all four are set;
            // the entry was built with vehicle type 2, so toString will write the trailer keys.
            trailer.setId(segs[9]);
            /*
			 * 10 - trailer state
			 */
            trailer.setState(StringUtils.unescapeField(segs[10]));
            /*
			 * 11 - trailer name
			 */
            trailer.setName(StringUtils.unescapeField(segs[11]));
            /*
			 * 12 - trailer plate
			 */
            trailer.setPlate(StringUtils.unescapeField(segs[12]));
            logEntry.setTrailer(trailer);
            return logEntry;
        }
        catch (NumberFormatException e)
        {
            // A bad number in segment 0, 1, 6 or 7 gives null.
            return null;
        }
    }
    
    @Override
    public void fromString(String s)
    {
        // Base fields are read first; each key below falls back to the default shown when absent,
        // and these defaults match the field initial values (inspection type 1, safe 1, rule id
        // -1).
        super.fromString(s);
        // The serial number travels in the text so that getTitleLabel can later look up the
        // tractor name.
        setSerialNumber(StringUtils.getParseValue(s, "serialNumber", 0L));
        
        setDuration(StringUtils.getParseValue(s, "dur", 0));
        setInspType(getInspType(StringUtils.getParseValue(s,
                "ityp",
                1)));
        setVehicleType(getVehicleType(StringUtils.getParseValue(s,
                "vtyp",
                0)));
        setRtBdAddr(StringUtils.getParseValue(s, "rtadr", ""));
        
        // Trailer keys are only looked at for trailer entries, so the vehicle type must be parsed
        // before this check; a null from buildTrailer leaves any existing trailer in place.
        if (mVehicleType == 2)
        {
            ITrailer trailer = Trailer.buildTrailer(s);
            if (trailer != null)
            {
                setTrailer(trailer);
            }
        }
        
        setLastInspAck(getLastInspAck(StringUtils.getParseValue(s,
                "lack",
                0)));
        
        setDefectsIds(StringUtils.getParseValue(s, "def", ""));
        setOtherDefects(StringUtils.getParseValue(s, "other", ""));
        
        // With the keys absent, fail falls back to 0 (pass) and safe to 1.
        setFailed(getFailed(StringUtils.getParseValue(s, "fail", 0)));
        setSafe(getSafe(StringUtils.getParseValue(s,
                "safe",
                1)));
        
        setOdometer(StringUtils.getParseValue(s, "odom", 0.0f));
        setNote(StringUtils.getParseValue(s, "rem", ""));
        setRuleId(StringUtils.getParseValue(s, "rid", -1));
        // Coordinates are written straight into the base location object.
        getDriverLogEntryLocation().setLat(StringUtils.getParseValue(s, "lat", 0.0f));
        getDriverLogEntryLocation().setLon(StringUtils.getParseValue(s, "lon", 0.0f));
        // The mloc key fills the base location text, mirroring what toString writes under that
        // key.
        setLocation(StringUtils.getParseValue(s, "mloc", ""));
        
        // Hazardous is read only for mid inspections, the same condition toString uses to write
        // it; for other types the field keeps its current value.
        if (mInspType == 0)
        {
            setHazardous(getHazardous(StringUtils.getParseValue(s, "haz", 0)));
        }
        
        // Mode falls back to 0 when mod is missing.
        setMode(StringUtils.getParseValue(s, "mod", (byte) 0));
    }
    
    @Override
    public int getDuration()
    {
        return mDuration;
    }
    
    public void setDuration(int dur)
    {
        mDuration = dur;
    }
    
    @Override
    public int getInspType()
    {
        return mInspType;
    }
    
    public void setInspType(int i)
    {
        mInspType = i;
    }
    
    @Override
    public int getVehicleType()
    {
        return mVehicleType;
    }
    
    public void setVehicleType(int vt)
    {
        mVehicleType = vt;
    }
    
    @Override
    public String getRtBdAddr()
    {
        return mRtBdAddr;
    }
    
    public void setRtBdAddr(String rb)
    {
        mRtBdAddr = rb;
    }
    
    /*
	 * Trailer consists of Id, Name, Plate, State
	 * */
    
    @Override
    public int getTrailerType()
    {
        // Returns 1 whatever trailer is attached; the value goes out as trlt in toString and as a
        // byte in the binary body.
        return 1;
    }
    
    @Override
    public String getTrailerId()
    {
        // A missing trailer reads as an empty string here and in the other trailer getters.
        if (mTrailer == null)
        {
            return "";
        }
        else
        {
            return mTrailer.getId();
        }
    }
    
    @Override
    public String getTrailerName()
    {
        if (mTrailer == null)
        {
            return "";
        }
        else
        {
            return mTrailer.getName();
        }
    }
    
    @Override
    public String getTrailerPlate()
    {
        if (mTrailer == null)
        {
            return "";
        }
        else
        {
            return mTrailer.getPlate();
        }
    }
    
    @Override
    public String getTrailerState()
    {
        if (mTrailer == null)
        {
            return "";
        }
        else
        {
            return mTrailer.getState();
        }
    }

    @Override
    public int getLastInspAck()
    {
        return mLastInspAck;
    }
    
    public void setLastInspAck(int pe)
    {
        mLastInspAck = pe;
    }
    
    @Override
    public int getFailed()
    {
        return mFailed;
    }
    
    public void setFailed(int i)
    {
        mFailed = i;
    }
    
    @Override
    public int getSafe()
    {
        return mSafe;
    }
    
    public void setSafe(int i)
    {
        mSafe = i;
    }
    
    @Override
    public double getOdometer()
    {
        return mOdometer;
    }
    
    public void setOdometer(float value)
    {
        mOdometer = value;
    }
    
    @Override
    public String getNote()
    {
        return mNote;
    }
    
    public void setNote(String nt)
    {
        mNote = nt;
    }
    
    @Override
    public int getRuleId()
    {
        return mRuleId;
    }
    
    public void setRuleId(int ri)
    {
        mRuleId = ri;
    }
    
    @Override
    public int getHazardous()
    {
        return mHazardous;
    }
    
    public void setHazardous(int h)
    {
        mHazardous = h;
    }
    
    @Override
    public ITrailer getTrailer()
    {
        return mTrailer;
    }
    
    @Override
    public byte getMode()
    {
        return mMode;
    }
    
    public void setMode(byte mode)
    {
        mMode = mode;
    }
    
    @Override
    public String getTitleLabel()
    {
        // The tractor name is looked up by serial number, and the generic vehicle word is used
        // when that lookup is empty.
        String vinNumber = Fleet.getInstance().getTractorName(getSerialNumber());
        if (StringUtils.isEmpty(vinNumber))
        {
            vinNumber = IgnitionApp.getContext().getString(R.string.inspection_upper_case_vehicle);
        }
        String trailerName = null;
        // Without a trailer, the generic trailer word stands in for its name.
        if (mTrailer != null)
        {
            trailerName = mTrailer.getName();
        }
        else
        {
            trailerName = IgnitionApp.getContext().getString(R.string.inspection_upper_case_trailer);
        }
        
        String inspectionTitlebar = "";
        // Type 1 picks the pre template, 0 the mid template, and every other value, 2 included,
        // the post template. Each template gets the unit word, the unit name and a safe or unsafe
        // word. An entry with vehicle type 0 is not isVehicle, so it is titled as a trailer.
        switch (mInspType)
        {
            case 1:
                inspectionTitlebar = IgnitionApp.getContext()
                        .getString(R.string.event_remark_type_pre,
                                (isVehicle() ? IgnitionApp.getContext()
                                                .getString(R.string.inspection_upper_case_vehicle) : IgnitionApp
                                                .getContext().getString(R.string.inspection_upper_case_trailer)),
                                (isVehicle() ? vinNumber : trailerName),
                                (mSafe != 1) ? IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_unsafe) : IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_safe));
                break;
            
            case 0:
                inspectionTitlebar = IgnitionApp.getContext()
                        .getString(R.string.event_remark_type_mid,
                                (isVehicle() ? IgnitionApp.getContext()
                                                .getString(R.string.inspection_upper_case_vehicle) : IgnitionApp
                                                .getContext().getString(R.string.inspection_upper_case_trailer)),
                                (isVehicle() ? vinNumber : trailerName),
                                (mSafe != 1) ? IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_unsafe) : IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_safe));
                break;
            default:
                inspectionTitlebar = IgnitionApp.getContext()
                        .getString(R.string.event_remark_type_post,
                                (isVehicle() ? IgnitionApp.getContext()
                                                .getString(R.string.inspection_upper_case_vehicle) : IgnitionApp
                                                .getContext().getString(R.string.inspection_upper_case_trailer)),
                                (isVehicle() ? vinNumber : trailerName),
                                (mSafe != 1) ? IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_unsafe) : IgnitionApp.getContext()
                                        .getString(R.string.event_remark_inspection_safe));
                break;
        }
        
        return inspectionTitlebar;
    }
    
    @Override
    public String getBodyLabel()
    {
        String bodyTitle = "";
        
        // A fresh DutyStatusDriverLogEntry supplies the default location text. A location that
        // differs from it, ignoring case, is shown; otherwise the manual location is shown, or an
        // empty string if that is empty too.
        DutyStatusDriverLogEntry dsle = new DutyStatusDriverLogEntry();
        if (!getLocation().equalsIgnoreCase(dsle.getLocation()))
        {
            bodyTitle = getLocation();
        }
        else
        {
            if (!StringUtils.isEmpty(getManualLocation()))
            {
                bodyTitle = getManualLocation();
            }
            else
            {
                bodyTitle = "";
            }
        }
        
        return bodyTitle;
    }
    
    @Override
    public String getInspectionLabel()
    {
        return getTitleLabel();
    }
    
    /**
     * These static helpers return the parsed int unchanged, so any value passes through without a
     * range check.
     */
    public static int getInspType(int value)
    {
        return value;
    }
    
    public static int getVehicleType(int value)
    {
        return value;
    }
    
    public static int getLastInspAck(int value)
    {
        return value;
    }
    
    public static int getFailed(int value)
    {
        return value;
    }
    
    public static int getSafe(int value)
    {
        return value;
    }
    
    static int getHazardous(int value)
    {
        return value;
    }
    
    /*
	 * List of defects
	 */
    public void setDefectsIds(String listOfDefectsIds)
    {
        
    }
    
    public void setDefects(String listOfDefectsIds)
    {
        // Null or empty input returns before any splitting.
        if (TextUtils.isEmpty(listOfDefectsIds))
        {
            return;
        }
        String[] values = listOfDefectsIds.split("/");
        int length = values.length;
        
        LinkedList<String> defectsList = new LinkedList<>();
        for (int i = 0; i < length; i++)
        {
            defectsList.add(values[i]);
        }
    }
    
    /*
	 * List of other defects
	 */
    public void setOtherDefects(String listOfOtherDefects)
    {
        
    }
    
    @Override
    public String toString()
    {
        // Appends keyed parameters after the base text, and the keys must match those fromString
        // reads. The optional keys rtadr, trlp, trls, rem and mloc are left out when empty and
        // come back as their fromString defaults.
        StringBuilder builder = new StringBuilder(super.toString());
        
        StringUtils.appendParameter(builder, "serialNumber", this.getSerialNumber());
        
        StringUtils.appendParameter(builder, "dur", this.getDuration());
        StringUtils.appendParameter(builder, "ityp", this.getInspType());
        StringUtils.appendParameter(builder, "vtyp", this.getVehicleType());
        
        if (!StringUtils.isEmpty(this.getRtBdAddr()))
        {
            StringUtils.appendParameter(builder, "rtadr", this.getRtBdAddr());
        }
        
        // Trailer keys are written only for vehicle type 2, matching the check in fromString.
        if (mVehicleType == 2)
        {
            StringUtils.appendParameter(builder, "trlid", this.getTrailerId());
            StringUtils.appendParameter(builder, "trlt", this.getTrailerType());
            StringUtils.appendParameter(builder, "trln", this.getTrailerName());
            
            if (!StringUtils.isEmpty(this.getTrailerPlate()))
            {
                StringUtils.appendParameter(builder,
                        "trlp",
                        this.getTrailerPlate());
            }
            
            if (!StringUtils.isEmpty(this.getTrailerState()))
            {
                StringUtils.appendParameter(builder, "trls", this.getTrailerState());
            }
        }
        
        StringUtils.appendParameter(builder, "lack", this.getLastInspAck());
        // The defect lists are written as empty values.
        StringUtils.appendParameter(builder, "def", "");
        StringUtils.appendParameter(builder, "other", "");
        StringUtils.appendParameter(builder, "fail", this.getFailed());
        StringUtils.appendParameter(builder, "safe", this.getSafe());
        StringUtils.appendParameter(builder, "odom", this.getOdometer());
        
        if (!StringUtils.isEmpty(this.getNote()))
        {
            StringUtils.appendParameter(builder, "rem", this.getNote());
        }
        
        StringUtils.appendParameter(builder, "rid", this.getRuleId());
        StringUtils.appendParameter(builder, "lat", this.getLat());
        StringUtils.appendParameter(builder, "lon", this.getLon());
        
        if (!StringUtils.isEmpty(this.getLocation()))
        {
            StringUtils.appendParameter(builder,
                    "mloc",
                    this.getLocation());
        }
        
        // haz goes out only for mid inspections, the one case in which fromString reads it.
        if (mInspType == 0)
        {
            StringUtils.appendParameter(builder, "haz", this.getHazardous());
        }
        
        // The state code comes from the base class value.
        StringUtils.appendParameter(builder, "state", this.getStateCode());
        
        StringUtils.appendParameter(builder, "mod", this.getMode());
        return builder.toString();
    }
    
    @Override
    public boolean isPreInspection()
    {
        return mInspType == 1;
    }
    
    @Override
    public boolean isPostInspection()
    {
        return mInspType == 2;
    }
    
    @Override
    public boolean isMidInspection()
    {
        return mInspType == 0;
    }
    
    @Override
    public boolean isVehicle()
    {
        return mVehicleType == 1;
    }
    
    @Override
    public boolean isTrailer()
    {
        return mVehicleType == 2;
    }
    
    public void setTrailer(ITrailer trailer)
    {
        mTrailer = trailer;
    }
    
    @Override
    public boolean isFailedInspection()
    {
        return mFailed == 1;
    }
    @Override
    public byte[] bodyToBytes()
    {
        // The order of appends here is the binary layout that bodyFromLocalBytes reads back step
        // by step; adding, dropping or reordering a field on one side misaligns every later read.
        StreamByteBuffer localBuf = new StreamByteBuffer();
        
        // Inspection type, rule id and vehicle type each take a single byte.
        localBuf.appendByte(mInspType);
        localBuf.appendByte(mRuleId);
        localBuf.appendByte(mVehicleType);
        localBuf.appendString(getTrailerName());
        // The odometer is narrowed to float here and widened back on read.
        localBuf.appendFloat((float)mOdometer);
        localBuf.appendByte(mHazardous);
        // Duration travels as a short, so only values in the short range come back unchanged.
        localBuf.appendShort(mDuration);
        localBuf.appendString(mManualLocation);
        localBuf.appendByte(mSafe);
        localBuf.appendString(mNote);
        // Two empty strings fill the defect and other-defect slots that the reader passes to its
        // defect setters.
        localBuf.appendString("");
        localBuf.appendString("");
        localBuf.appendByte(mFailed);
        localBuf.appendByte(mLastInspAck);
        
        localBuf.appendByte(getTrailerType());
        // Three empty strings precede the plate, and the reader skips three strings before setting
        // the plate.
        localBuf.appendStrings("", "", "", getTrailerPlate());
        localBuf.appendInt(getStateCode());
        localBuf.appendByte(mMode);
        localBuf.appendString(getTrailerState());
        return localBuf.toByteArray();
    }


    @Override
    public void bodyFromLocalBytes(ITransactionStream dataStream)
    {
        // A trailer object is created when absent because name, plate and state are set on it
        // below, even for vehicle entries.
        if (mTrailer == null)
        {
            mTrailer = new Trailer();
        }        
        
        mInspType = (int)dataStream.readByte();
        mRuleId = (int)dataStream.readByte();
        mVehicleType = (int)dataStream.readByte();
        mTrailer.setName(dataStream.readString());
        mOdometer = (double)dataStream.readFloat();
        mHazardous = (int)dataStream.readByte();
        mDuration = (int)dataStream.readShort();
        mManualLocation = dataStream.readString();
        mSafe = (int)dataStream.readByte();
        mNote = dataStream.readString();
        setDefectsIds(dataStream.readString());
        setOtherDefects(dataStream.readString());
        mFailed = (int)dataStream.readByte();
        mLastInspAck = (int)dataStream.readByte();
        // Skips the trailer type byte and the three empty strings written before the plate.
        dataStream.readByte();      
        dataStream.readString();
        dataStream.readString();
        dataStream.readString();
        mTrailer.setPlate(dataStream.readString());
        setStateCode(dataStream.readInt());
        mMode = dataStream.readByte();
        mTrailer.setState(dataStream.readString());
        
        
    }
    @Override
    public void bodyFromHostBytes(ITransactionStream dataStream)
    {
        // Same lazy trailer creation, since the host layout also carries trailer id, state, name
        // and plate.
        if (mTrailer == null)
        {
            mTrailer = new Trailer();
        }
        // The host layout differs from the local one: vehicle type and a long serial number come
        // first, and it carries no duration, manual location, failed flag, acknowledgement or
        // mode.
        mVehicleType = dataStream.readByte();
        setSerialNumber(dataStream.readLong());
        mInspType = (int)dataStream.readByte();
        setDefectsIds(dataStream.readString());
        setOtherDefects(dataStream.readString());
        mNote = dataStream.readString();
        mOdometer = (double)dataStream.readFloat();
        mHazardous = (int)dataStream.readByte();
        mRuleId = dataStream.readByte();
        mSafe = (int)dataStream.readByte();
        dataStream.readByte(); // skipped
        mTrailer.setId(dataStream.readString());
        mTrailer.setState(dataStream.readString());
        mTrailer.setName(dataStream.readString());
        mTrailer.setPlate(dataStream.readString());
        // skipped fields
        dataStream.readString();
        dataStream.readString();
        dataStream.readString();
        setStateCode(dataStream.readInt());
        mTrailer.setState(dataStream.readString());
    }
    @Override
    public IDropHookDriverLogEntry.Type getDropHookType()
    {
        IDropHookDriverLogEntry.Type type = IDropHookDriverLogEntry.Type.None;
        
        int inspectionType = getInspType();
        // Only a trailer entry with an attached trailer gets a drop/hook type: a pre inspection
        // gives Hook, a post inspection gives Drop, and a mid or any other type stays None.
        if (isTrailer() && getTrailer() != null)
        {
            if (inspectionType == 1)
            {
                type = IDropHookDriverLogEntry.Type.Hook;
            }
            else if (inspectionType == 2)
            {
                type = IDropHookDriverLogEntry.Type.Drop;
            }
        }
        return type;
    }


}
