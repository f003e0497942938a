package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ICertifyRepairDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Driver log entry subclass for certify repair events.
 */
public class CertifyRepairDriverLogEntry extends DriverLogEntry implements ICertifyRepairDriverLogEntry
{
    /**
     * Event type 72 entries. Defaults are zero SID and empty strings; mechanic names and repair
     * date start null in the no-arg form.
     */
    private long mInspectionSid = 0;
    private String mDefectIds = "";
    private String mMechanicNames = null;
    private DTDateTime mRepairDate = null;
    private String mWorkPerformed = "";
    private byte mSafe;


    /**
     * Constructs a new certify repair driver log entry object.
     */
    public CertifyRepairDriverLogEntry()
    {
        setEventType(72);
    }

    /**
     * Constructs a new certify repair driver log entry object for a given event time and driver id.
     */
    public CertifyRepairDriverLogEntry(DTDateTime eventTime, String driverId)
    {
        super(eventTime, driverId);
        
        setEventType(72);
        
        // The no-arg form leaves this null, and bodyToBytes then appends a null string.
        mMechanicNames = "";
    }

    /**
     * Constructs a new certify repair driver log entry object for a given event time from key value pairs.
     */
    public CertifyRepairDriverLogEntry(DTDateTime eventTime, String entryLine, byte safe)
    {
        // The safe argument is ignored here; safe is taken from the "safe" key in entryLine.
        this(eventTime, "");
        
        fromString(entryLine);
    }

    /**
     * Constructs a new certify repair driver log entry object specifying the event time, driver id, inspection SID, defect IDs,
     * mechanic names, work performed and repair date.
     * @param eventTime Local event time of the new object.
     * @param driverId Driver id to set for the new object.
     * @param inspectionSid Inspection SID to set for the new object.
     * @param defectIds Defect IDs to set for the new object.
     * @param mechanicNames Mechanic names to set for the new object.
     * @param workPerformed Work performed to set for the new object.
     * @param repairDate Repair date to set for the new object.
     * @param safe Safe status to set for the new object. 
     */
    public CertifyRepairDriverLogEntry(DTDateTime eventTime, String driverId, long inspectionSid, String defectIds, String mechanicNames, String workPerformed, DTDateTime repairDate, boolean safe)
    {
        this(eventTime, driverId);
        
        mInspectionSid = inspectionSid;
        mDefectIds = defectIds;
        mMechanicNames = mechanicNames;
        mWorkPerformed = workPerformed;
        
        setRepairDate(repairDate);
        setSafe(safe);
    }

    public static CertifyRepairDriverLogEntry fromStringV2(String entry, DTDateTime baseTime, String driverId, boolean safe)
    {
        // Returns null when the base time or the entry is missing; the driver id may be empty.
        if (baseTime == null || TextUtils.isEmpty(entry)) {
            return null;
        }

        // Limit -1 keeps trailing empty fields, so a line ending in commas still counts all 7
        // columns.
        String[] parts = entry.split(",", -1);
        if (parts.length < 7) {
            return null;
        }
        try {
            long offsetSeconds = Long.parseLong(parts[0]);

            // A negative offset would put the event before baseTime, so the line is rejected.
            if (offsetSeconds < 0) {
                // Offset seconds for part 0 should never be negative.
                return null;
            }

            // Offset is seconds after baseTime; e.g. "90" gives baseTime plus 90,000 ms. A null
            // baseTime throws here.
            long millis = baseTime.getTime() + 1000 * offsetSeconds;
            DTDateTime eventTime = new DTDateTime(millis);

            CertifyRepairDriverLogEntry driverLogEntry = new CertifyRepairDriverLogEntry(eventTime, driverId);
            // Uses columns 0, 3, 5 and 6 only; the other columns and the safe argument are unused,
            // and defect ids are forced empty.
            driverLogEntry.setRepairDate(new DTDateTime(StringUtils.unescapeField(parts[3]).trim()));
            driverLogEntry.setDefectIds("");
            driverLogEntry.setMechanicNames(StringUtils.unescapeField(parts[5]).trim());
            driverLogEntry.setWorkPerformed(StringUtils.unescapeField(parts[6]).trim());
            return driverLogEntry;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 
     * Parses key value pairs and sets the fields for this object not already set by base class.
     * @param entryLine Key value pairs describing the fields for this object.
     */
    @Override
    public void fromString(String entryLine)
    {
        // Base fields are parsed first; this method then fills only the repair-specific keys.
        super.fromString(entryLine);
        
        setInspectionSid(StringUtils.getParseValue(entryLine, "inspectionSid", 0L));
        setDefectIds(StringUtils.getParseValue(entryLine, "defectIds", ""));
        // Mechanic names are stored under the key "repairedBy", not a name matching the field.
        setMechanicNames(StringUtils.getParseValue(entryLine, "repairedBy", ""));
        setWorkPerformed(StringUtils.getParseValue(entryLine, "workPerformed", ""));
        setRepairDate(StringUtils.getParseValue(entryLine, "repairDate", ""));
        setSafe(InspectionDriverLogEntry.getSafe(StringUtils.getParseValue(entryLine, "safe", 0)));
        // Reads key "mStateCode", the same key toString writes for the state code.
        setStateCode(StringUtils.getParseValue(entryLine, "mStateCode", 0));
    }

    /** 
     * Serializes the fields for this object not already set by base class and returns this information
     * in key value pair form.
     * @return A string containing the serialized data for this object.
     */
    @Override
    public String toString()
    {
        StringBuilder entryLine = new StringBuilder(super.toString());
        
        StringUtils.appendParameter(entryLine, "inspectionSid", getInspectionSid());
        StringUtils.appendParameter(entryLine, "defectIds", getDefectIds());
        StringUtils.appendParameter(entryLine, "repairedBy", getMechanicNames());
        StringUtils.appendParameter(entryLine, "workPerformed", getWorkPerformed());
        // Throws if the repair date is null, which the no-arg constructor leaves it as.
        StringUtils.appendParameter(entryLine, "repairDate", getRepairDate().toUniversalString());
        StringUtils.appendParameter(entryLine, "safe", getSafe());
        StringUtils.appendParameter(entryLine, "mStateCode", getStateCode());
        
        return entryLine.toString();
    }
    
    /**
     * Gets the inspection SID, if any, associated with this repair.
     */
    @Override
    public long getInspectionSid()
    {
        return mInspectionSid;
    }
    
    /**
     * Sets the inspection SID associated with this repair.
     */
    public void setInspectionSid(long forInspectionSid)
    {
        mInspectionSid = forInspectionSid;
    }
    
    /**
     * Gets the defect IDs, if any, associated with this repair.
     */
    @Override
    public String getDefectIds()
    {
        return mDefectIds;
    }

    /**
     * Sets the defect IDs to associate with this repair.
     */
    public void setDefectIds(String defectIds)
    {
        mDefectIds = defectIds;
    }

    /**
     * Gets the mechanic names, if any, associated with this repair.
     */
    @Override
    public String getMechanicNames()
    {
        return mMechanicNames;
    }

    /**
     * Sets the mechanic names to associate with this repair.
     */
    public void setMechanicNames(String forMechanicNames)
    {
        mMechanicNames = forMechanicNames;
    }
    
    /**
     * Gets the work performed, if any, associated with this repair.
     */
    @Override
    public String getWorkPerformed()
    {
        return mWorkPerformed;
    }
    
    /**
     * Sets the work performed to associate with this repair.
     */
    public void setWorkPerformed(String forWorkPerformed)
    {
        mWorkPerformed = forWorkPerformed;
    }
    
    /**
     * Gets the date of the certify repair.
     */
    @Override
    public DTDateTime getRepairDate()
    {
        return mRepairDate;
    }

    /**
     * Sets the date the defects were repaired; the current time is used when none is given.
     */
    public void setRepairDate(DTDateTime repairDate)
    {
        // A null date becomes the current time, so after this call the repair date is never null.
        if (repairDate != null) {
            setRepairDate(repairDate.getTime());
        } else {
            setRepairDate(DTDateTime.now().getTime());
        }
    }

    /**
     * Sets the date the defects were repaired given specified milliseconds.
     */
    public void setRepairDate(long repairDateMilliseconds)
    {
        mRepairDate = new DTDateTime(repairDateMilliseconds);
    }

    /**
     * Sets the date the defects were repaired with given string.
     * @param repairDateString String representation of date to use for the repair date.
     */
    public void setRepairDate(String repairDateString)
    {
        // Parses the string as given, with no null-to-now fallback as in the DTDateTime overload.
        mRepairDate = new DTDateTime(repairDateString);
    }
    
    /**
     * Gets the status that indicates the repairs made the associated vehicle safe to drive.
     */
    @Override
    public int getSafe()
    {
        return mSafe;
    }

    /**
     * Sets a value indicating whether the repair made the associated vehicle safe to drive.
     */
    public void setSafe(boolean safe)
    {
        mSafe = (byte)(safe ? 1 : 0);
    }

    public void setSafe(int safe)
    {
        // Narrowed to a byte, so values above 127 wrap to negative.
        mSafe = (byte)safe;
    }

    /**
     * Serializes the body of this object.
     * @return A block of bytes representing the body of this object. 
     */
    @Override
    public byte [] bodyToBytes()
    {
        // Field order is the wire format; bodyFromLocalBytes reads in exactly this order.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        
        stream.appendLong(mInspectionSid);
        stream.appendString(mMechanicNames);
        stream.appendDateTime(mRepairDate);
        stream.appendString(mWorkPerformed);
        stream.appendString(mDefectIds);
        stream.appendByte(mSafe);
        // State code goes last as an int, after the safe byte.
        stream.appendInt(getStateCode());
        
        return stream.toByteArray();
    }

    /**
     * De-serializes the body of this object from a stream of host received bytes. 
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // There is no body from host, so this is a no-op for this subclass
    }

    /**
     * De-serializes the body of this object from a stream of locally received bytes. 
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mInspectionSid = stream.readLong();
        mMechanicNames = stream.readString();
        mRepairDate = stream.readDateTime();
        mWorkPerformed = stream.readString();
        mDefectIds = stream.readString();
        mSafe = stream.readByte();
        setStateCode(stream.readInt());
    }
}
