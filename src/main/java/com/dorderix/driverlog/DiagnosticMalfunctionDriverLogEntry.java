package com.dorderix.driverlog;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.xrselddatafile.contract.IEldAttributes;
import com.dorderix.xrselddatafile.contract.IEldDiagnosticMalfunctionData;
import com.pelrarel.ignition.IgnitionApp;

public class DiagnosticMalfunctionDriverLogEntry extends DriverLogEntry
    implements IDiagnosticMalfunctionDriverLogEntry, IEldDiagnosticMalfunctionData, IRecordSequenceEdit,
               IInspectorDisplayInfo
{
    /**
     * Constructor
     */
    public DiagnosticMalfunctionDriverLogEntry()
    {
        setEventType(66);
        mComment = "";
        mEldAttributes = new EldAttributes();
        int[] validEventCodeList = {1, 2, 4, 3};
        mEldAttributes.setValidEventCodeList(validEventCodeList);
        mEldAttributes.setRecordOrigin(2);
    }

    /**
     * Copy Constructor
     * @param aDriverLogEntryDiagnosticLog
     */
    public DiagnosticMalfunctionDriverLogEntry(DiagnosticMalfunctionDriverLogEntry aDriverLogEntryDiagnosticLog)
    {
        super(aDriverLogEntryDiagnosticLog);

        setEventType(66);
        mComment = aDriverLogEntryDiagnosticLog.getComment();
        mEldAttributes = new EldAttributes((EldAttributes)aDriverLogEntryDiagnosticLog.getEldAttributes());
        int[] validEventCodeList = {1, 2, 4, 3};
        mEldAttributes.setValidEventCodeList(validEventCodeList);
        mEldAttributes.setRecordOrigin(2);
        mDiagnosticMalfunctionCode = aDriverLogEntryDiagnosticLog.getDiagnosticMalfunctionCode();
        mSubCode = aDriverLogEntryDiagnosticLog.getDiagnosticMalfunctionSubCode();
        mSystemId = aDriverLogEntryDiagnosticLog.getSystemId();
    }

    /**
     * Constructor
     * @param aTimestamp
     * @param aDriverId
     * @param aEventCode
     * @param aGpsLocation
     * @param aLocationName
     * @param aVehicleSerialNumber
     * @param aOdometerMiles
     * @param aDiagnosticCode
     * @param aSubCode
     * @param aSystemId
     * @param aEngineHours
     */
    public DiagnosticMalfunctionDriverLogEntry(DTDateTime aTimestamp, String aDriverId,
                                               int aEventCode,
                                               GpsLocation aGpsLocation, String aLocationName, long aVehicleSerialNumber,
                                               float aOdometerMiles,
                                               int aDiagnosticCode, int aSubCode, int aSystemId,
                                               float aEngineHours)
    {
        super(aTimestamp, aDriverId);

        setEventType(66);

        setLocation(aGpsLocation, aLocationName, "");
        setSerialNumber(aVehicleSerialNumber);

        mDiagnosticMalfunctionCode = (char)aDiagnosticCode;
        mSubCode = aSubCode;
        mSystemId = aSystemId;

        mComment = "";

        mEldAttributes = new EldAttributes();
        int[] validEventCodeList = {1, 2, 4, 3};
        mEldAttributes.setValidEventCodeList(validEventCodeList);
        mEldAttributes.setEventCode(aEventCode);
        mEldAttributes.setEngineHours(aEngineHours);
        mEldAttributes.setOdometerMiles(aOdometerMiles);
        mEldAttributes.setRecordOrigin(1);
        mEldAttributes.setLocalTime(DTUtils.toLocal(aTimestamp));
        mEldAttributes.setVehicleId(getLinkedVehicleName());

    }


    /**
     * @see com.dorderix.driverlog.contract.IDriverLogEntry#clone()
     */
    @Override
    public IDriverLogEntry clone()
    {
        return new DiagnosticMalfunctionDriverLogEntry(this);
    }

    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendDateTime(mEldAttributes.getLocalTime());
        stream.appendShort(mEldAttributes.getRecordSequence());
        stream.appendString(getLocation());
        stream.appendDouble(mEldAttributes.getOdometerMiles());
        stream.appendString(mEldAttributes.getVehicleId());
        stream.appendShort(getEventCode());
        stream.appendShort(mEldAttributes.getRecordOrigin());
        stream.appendString(getComment());
        stream.appendByte(mDiagnosticMalfunctionCode);
        stream.appendInt(mSubCode);
        stream.appendShort(mSystemId);
        stream.appendDouble(getEngineHours());
        stream.appendByte(mEldAttributes.getVehicleInfoAccuracy());

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream aStream)
    {
        mEldAttributes.setLocalTime(aStream.readDateTime());
        mEldAttributes.setRecordSequence(aStream.readShort());
        setLocation(aStream.readString());
        mEldAttributes.setOdometerMiles(aStream.readDouble());
        mEldAttributes.setVehicleId(aStream.readString());
        mEldAttributes.setEventCode(aStream.readShort());
        mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(aStream.readShort()));
        setComment(aStream.readString());
        mDiagnosticMalfunctionCode = (char)aStream.readByte();
        mSubCode = aStream.readInt();
        mSystemId = aStream.readShort();
        mEldAttributes.setEngineHours(aStream.readDouble());
        mEldAttributes.setVehicleInfoAccuracy(aStream.readByte());
    }

    @Override
    public void bodyFromHostBytes(com.dorderix.stream.contract.ITransactionStream aStream)
    {
        // implement when body data is sent to host
    }


    /**
     * @see IInspectorDisplayInfo#getTitleLabel
     */
    @Override
    public String getTitleLabel()
    {
        return getEventCodeString();
    }


    /**
     * @see IInspectorDisplayInfo#getBodyLabel
     */
    @Override
    public String getBodyLabel()
    {
        return getLocation();
    }


    /**
     * @see IInspectorDisplayInfo#getInspectionLabel
     */
    @Override
    public String getInspectionLabel()
    {
        Context context = IgnitionApp.getContext();
        String fmt;
        switch(mDiagnosticMalfunctionCode)
        {
            case 'P':
                fmt = context.getString(R.string.eld_event_title_format_power);
                break;

            case 'E':
            case '2':
                fmt = context.getString(R.string.eld_event_title_format_engine_sync);
                break;

            case 'T':
                fmt = context.getString(R.string.eld_event_title_format_timing);
                break;

            case 'L':
            case '\u0001':
                fmt = context.getString(R.string.eld_event_title_format_positioning);
                break;

            case 'R':
                fmt = context.getString(R.string.eld_event_title_format_data_recording);
                break;

            case 'S':
            case '4':
                fmt = context.getString(R.string.eld_event_title_format_data_transfer);
                break;

            case '1':
                fmt = context.getString(R.string.eld_event_title_format_diagnostic_power_data);
                break;

            case '3':
                fmt = context.getString(R.string.eld_event_title_format_missing_data);
                break;

            case 'O':
            case '6':
                fmt = context.getString(R.string.eld_event_title_format_other);
                break;

            case '5':
                fmt = context.getString(R.string.eld_event_title_format_no_driver);
                break;

            default:
                fmt = "";
                break;
        }


        return String.format(fmt, getEventCodeString());
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getLocalTime
     */
    @Override
    public DTDateTime getLocalTime()
    {
        return mEldAttributes.getLocalTime();
    }

    /**
     * @see IEldDiagnosticMalfunctionData#getEventCode
     */
    @Override
    public int getEventCode()
    {
        return mEldAttributes.getEventCode();
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getSequenceId
     */
    @Override
    public int getSequenceId()
    {
        return mEldAttributes.getRecordSequence();
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getOdometer
     */
    @Override
    public float getOdometer()
    {
        return (float)mEldAttributes.getOdometerMiles();
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getEngineHours
     */
    @Override
    public float getEngineHours()
    {
        return (float)mEldAttributes.getEngineHours();
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getEldVehicleId
     */
    @Override
    public String getEldVehicleId()
    {
        return mEldAttributes.getVehicleId();
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getTimeStamp
     */
    @Override
    public DTDateTime getTimeStamp()
    {
        return getTimestamp();
    }


    /**
     * @see IDiagnosticMalfunctionDriverLogEntry#getDiagnosticMalfunctionCode
     */
    @Override
    public char getDiagnosticMalfunctionCode()
    {
        return mDiagnosticMalfunctionCode;
    }


    /**
     * Set the Diagnostic Malfunction Code setField value
     * @param aDiagnosticMalfunctionCode the setField value to set
     */
    public void setDiagnosticMalfunctionCode(int aDiagnosticMalfunctionCode)
    {
        mDiagnosticMalfunctionCode = (char)aDiagnosticMalfunctionCode;
    }


    /**
     * @see IDiagnosticMalfunctionDriverLogEntry#getDiagnosticMalfunctionSubCode
     */
    @Override
    public int getDiagnosticMalfunctionSubCode()
    {
        return mSubCode;
    }


    /**
     * Set the SubCode setField value
     * @param aSubCode the setField value to set
     */
    public void setDiagnosticMalfunctionSubCode(int aSubCode)
    {
        mSubCode = aSubCode;
    }


    /**
     * @see IDiagnosticMalfunctionDriverLogEntry#getComment
     */
    @Override
    public String getComment()
    {
        return mComment;
    }


    /**
     * Set the comment setField value
     * @param aComment the setField value to set
     */
    public void setComment(String aComment)
    {
        mComment = aComment;
    }


    /**
     * @see IDiagnosticMalfunctionDriverLogEntry#getSystemId
     */
    @Override
    public int getSystemId()
    {
        return mSystemId;
    }


    /**
     * Set the System Id setField value
     * @param aSystemId the setField value to set
     */
    public void setSystemId(int aSystemId)
    {
        mSystemId = aSystemId;
    }

    /**
     * Get the String for the Event
     *
     * @return The String representation for the Event Code
     */
    private String getEventCodeString()
    {
        String label;
        switch(getEventCode())
        {
            case 1:
                label = IgnitionApp.getContext().getString(R.string.event_remark_type_malfunction_logged);
                break;

            case 2:
                label = IgnitionApp.getContext().getString(R.string.event_remark_type_malfunction_cleared);
                break;

            case 3:
                label = IgnitionApp.getContext().getString(R.string.event_remark_type_diagnostic_logged);
                break;

            default:
                label = IgnitionApp.getContext().getString(R.string.event_remark_type_diagnostic_cleared);
                break;
        }

        return label;
    }


    /**
     * @see IEldDiagnosticMalfunctionData#getEldAttributes
     */
    @Override
    public IEldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    /**
     * @see IRecordSequenceEdit#nextRecordSequence()
     */
    @Override
    public void nextRecordSequence()
    {
        mEldAttributes.nextRecordSequence();
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o)
    {
        if ( this == o )
        {
            return true;
        }

        // if object to compare is not an instance of this; don't go further
        if ( !(o instanceof DiagnosticMalfunctionDriverLogEntry) )
        {
            return false;
        }

        DiagnosticMalfunctionDriverLogEntry e = (DiagnosticMalfunctionDriverLogEntry)o;

        return ( mDiagnosticMalfunctionCode == e.mDiagnosticMalfunctionCode &&
                 mEldAttributes.getVehicleId().equals(e.mEldAttributes.getVehicleId()) &&
                 mEldAttributes.getEventCode() == e.mEldAttributes.getEventCode() &&
                 getTimestamp().equals(e.getTimestamp())
               );
    }
    
    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        result = 31 * result + (int) mDiagnosticMalfunctionCode;
        result = 31 * result + (mEldAttributes.getVehicleId() != null ? mEldAttributes.getVehicleId().hashCode() : 0);
        result = 31 * result + mEldAttributes.getEventCode();
        result = 31 * result + (getTimestamp() != null ? getTimestamp().hashCode() : 0);
        return result;
    }


    // members
    private String mComment;
    private char                    mDiagnosticMalfunctionCode;
    private int                     mSubCode;
    private int                     mSystemId;
    private final EldAttributes     mEldAttributes;
}
