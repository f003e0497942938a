package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class HosEldObcEntry. It represents an HOS/ELD State Change Event.
 *
 */
public class HosEldObcEntry extends BaseObcEntry implements IHosStateChangeObcEntry{
    
    public static final int VERSION = 0;
    
    /** The body size. */
    private static final int BodySize = 36;

    /**
     * Offset of the crrHosState
     */
    public static final int OfsCrrHosState = 0x2C;

    /**
     * Offset of prevHosState
     */
    public static final int OfsPrevHosState = 0x2D;

    /**
     * Offset of trigThresholdSpeed
     */
    private static final int OfsTrigThresholdSpeed = 0x2E;

    /**
     * Offset ofVehicleSpeed
     */
    private static final int OfsVehicleSpeed = 0x30;


    /**
     * Offset of vehicleDistanceSinceValidGps
     */
    private static final int OfsVehicleDistanceSinceValidGps = 0x32;

    /**
     * Offset of odometer
     */
    private static final int OfsOdometer = 0x34;

    /**
     * Offset of totalEngineHours
     */
    private static final int OfsTotalEngineHours = 0x38;

    /**
     * Offset of timeSinceValidOdometer
     */
    private static final int OfsTimeSinceValidOdometer = 0x3C;

    /**
     * Offset of timeSinceValidTotalEngineHours
     */
    private static final int OfsTimeSinceValidTotalEngineHours = 0x3E;

    /**
     * Offset of OdometerAtStartEnginePwc
     */
    private static final int OfsOdometerAtStartEnginePc = 0x40;

    /**
     * Offset of TotalEngineHoursAtStartEnginePwc
     */
    private static final int OfsTotalEngineHoursAtStartEnginePc = 0x44;

    /**
     * Offset of TimeSinceValidOdometerAtPwc
     */
    private static final int OfsTimeSinceValidOdometerAtEnginePc = 0x48;

    /**
     * Offset of TimeSinceValidEngineHoursAtPwc
     */
    private static final int OfsTimeSinceValidEngineHoursAtEnginePc = 0x4A;

    /**
     * Offset of Jurisdiction
     */
    private static final int OfsJurisdiction = 0x4C;

    /**
     * Offset of UvaGenerated.
     */
    public static final int OfsUvaGenerated = 0x4D;

    /**
     * Bit in the 1 byte UvaFlags field that will be set if the entry was generated in unassigned mode.
     */
    public static final int UVA_UNASSIGNED_MODE_BIT = 1;

    /**
     * Bit in the 1 byte UvaFlags field that will be set if an UVA was actually generated/gathered
     */
    public static final int UVA_GENERATED_BIT = 0;

    /**
     * Bit in the 1 byte UvaFlags field that will be set if an UVA was accepted by the server.
     */
    public static final int UVA_ACCEPTED_BIT = 3;

    /**
     * Bit in the 1 byte UvaFlags field that will be set if the event/UVA occurs after disconnecting from server.
     */
    public static final int UVA_MOBILE_DISCONNECTED_BIT = 2;

    /**
     * Synthetic event number for generated entries
     */
    public static final int SYNTHETIC_EVENT_NUMBER = 0x7FFFFFFF;

    /**
     * Indicator on whether the current event is a duplicate of a previously sent HOS Event.
     */
    private boolean mIsDuplicateEvent = false;
    
    /**
     * Instantiates a new hos eld obc entry.
     *
     * @param triggerType the trigger type
     */
    public HosEldObcEntry(final int triggerType)
    {
        // 0x54 is the full entry length: the base header plus BodySize (36), ending after the
        // jurisdiction and UVA bytes.
        mBinaryBuffer = new byte[0x54];
        // The header fields are filled before updateChecksum runs, so the checksum covers them.
        setEventType(0x19);
        setEventTrigger(triggerType);
        setMsgLength(mBinaryBuffer.length);
        setEventVersion(VERSION);
        updateChecksum();
    }

    /**
     * Instantiates a new hos eld obc entry.
     *
     * @param buffer the buffer
     * @throws ObcEntryLengthException the obc entry length exception
     */
    public HosEldObcEntry(final byte[] buffer) throws ObcEntryLengthException
    {
        if (buffer == null)
        {
            throw new ObcEntryLengthException("NULL byte buffer");
        }
        // Buffers shorter than 0x54 are rejected so that every fixed offset up to 0x4D can be
        // read.
        if (buffer.length < 0x54)
        {
            throw new ObcEntryLengthException("Too small byte buffer");
        }
        mBinaryBuffer = new byte[buffer.length];
        new TempBytes(buffer).copyTo(mBinaryBuffer, 0);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getCrrHosState()
     */
    @Override
    public byte getCrrHosState()
    {
        return mBinaryBuffer[OfsCrrHosState];
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getPrevHosState()
     */
    @Override
    public byte getPrevHosState()
    {
        return mBinaryBuffer[OfsPrevHosState];
    }

    public float getTrigThresholdSpeed()
    {
        // Trigger and vehicle speeds are signed 2-byte values in tenths. For example, 655 reads as
        // 65.5, and -1 is passed through unscaled.
        float speed = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsTrigThresholdSpeed);
        if (speed != -1)
        {
            speed = speed / 10.0f;
        }
        return speed;
    }

    public float getVehicleSpeed()
    {
        float speed = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsVehicleSpeed);
        if (speed != -1)
        {
            speed = speed / 10.0f;
        }
        return speed;
    }

    public float getVehicleDistanceSinceValidGps()
    {
        // The value is read signed and then divided by 10, so 25 reads as 2.5 and the raw marker
        // FF FF stays -1.
        float distance = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsVehicleDistanceSinceValidGps);
        if (distance != -1)
        {
            distance = distance / 10.0f;
        }
        return distance;
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getOdometer()
     */
    @Override
    public float getOdometer()
    {
        float odometer = BitConverter.toSignedInt(mBinaryBuffer, OfsOdometer);
        // A raw -1 marks the odometer as invalid and is returned as -1. Any other value is in
        // tenths, so 1234567 reads as 123456.7.
        if (odometer != -1)
        {
            odometer = odometer / 10.0f;
        }
        return odometer;
    }

    public float getTotalEngineHours()
    {
        float totalHours = BitConverter.toSignedInt(mBinaryBuffer, OfsTotalEngineHours);
        // A raw -1 marks the hours as invalid and is returned as -1. Any other value is in
        // twentieths, so 4000 reads as 200.0.
        if (totalHours != -1)
        {
            totalHours = totalHours / 20.0f;
        }
        return totalHours;
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getTimeSinceValidOdometer()
     */
    @Override
    public int getTimeSinceValidOdometer()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OfsTimeSinceValidOdometer);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getTimeSinceValidTotalEngineHours()
     */
    @Override
    public int getTimeSinceValidTotalEngineHours()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OfsTimeSinceValidTotalEngineHours);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getOdometerAtEnginePowerCycle()
     */
    @Override
    public float getOdometerAtEnginePowerCycle()
    {
        float odometer = BitConverter.toSignedInt(mBinaryBuffer, OfsOdometerAtStartEnginePc);
        if (odometer != -1)
        {
            odometer = odometer / 10.0f;
        }
        return odometer;
    }

    public float getTotalEngineHoursAtEnginePc()
    {
        float totalEngineHours = BitConverter.toSignedInt(mBinaryBuffer, OfsTotalEngineHoursAtStartEnginePc);
        if (totalEngineHours != -1)
        {
            float engineHours = totalEngineHours;
            totalEngineHours =engineHours / 20.0f;
        }
        return totalEngineHours;
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getTimeSinceValidOdometerAtPowerCycle()
     */
    @Override
    public int getTimeSinceValidOdometerAtPowerCycle()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OfsTimeSinceValidOdometerAtEnginePc);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#getTimeSinceValidEngineHoursAtPowerCycle()
     */
    @Override
    public int getTimeSinceValidEngineHoursAtPowerCycle()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OfsTimeSinceValidEngineHoursAtEnginePc);
    }

    public byte getUvaGenerated()
    {
        return mBinaryBuffer[OfsUvaGenerated];
    }

    public boolean isUva()
    {
        return NumberUtils.isBitSet(getUvaGenerated(), UVA_GENERATED_BIT);
    }

    public boolean isAssignedModeUva()
    {
        byte uvaFlags = getUvaGenerated();
        // Every UVA query requires bit 0 (UVA generated). With bit 0 clear, both isAcceptedUva and
        // isRejectedUva return false.
        return NumberUtils.isBitSet(uvaFlags, UVA_GENERATED_BIT) && !NumberUtils.isBitSet(uvaFlags, UVA_UNASSIGNED_MODE_BIT);
    }

    public boolean isUnassignedModeUva()
    {
        byte uvaFlags = getUvaGenerated();
        return NumberUtils.isBitSet(uvaFlags, UVA_GENERATED_BIT) && NumberUtils.isBitSet(uvaFlags, UVA_UNASSIGNED_MODE_BIT);
    }

    public boolean isMobileDisconnectedUva()
    {
        byte uvaFlags = getUvaGenerated();
        return NumberUtils.isBitSet(uvaFlags, UVA_GENERATED_BIT) &&
               NumberUtils.isBitSet(uvaFlags, UVA_MOBILE_DISCONNECTED_BIT);
    }

    public boolean isAcceptedUva()
    {
        byte uvaFlags = getUvaGenerated();
        return NumberUtils.isBitSet(uvaFlags, UVA_GENERATED_BIT) && NumberUtils.isBitSet(uvaFlags, UVA_ACCEPTED_BIT);
    }

    public boolean isRejectedUva()
    {
        byte uvaFlags = getUvaGenerated();
        return NumberUtils.isBitSet(uvaFlags, UVA_GENERATED_BIT) && !NumberUtils.isBitSet(uvaFlags, UVA_ACCEPTED_BIT);
    }

    /**
     * Get the state code.
     * @return State code.
     */
    @Override
    public int getStateCode()
    {
        return (mBinaryBuffer[OfsJurisdiction] & 0xFF);
    }

  
    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.BaseObcEntry#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(super.toString());
        builder.append("CrrHosState=")
        .append(getCrrHosState())
        .append(";PrevHosState=")
        .append(getPrevHosState())
        .append(";TrigThresholdSpeed=")
        .append(getTrigThresholdSpeed())
        .append(";VehicleSpeed=")
        .append(getVehicleSpeed())
        .append(";DistanceSinceValidGPS=")
        .append(getVehicleDistanceSinceValidGps())
        .append(";getOdometer=")
        .append(getOdometer())
        .append(";TotalEngineHours=")
        .append(getTotalEngineHours())
        .append(";TimeSinceValidOdometer=")
        .append(getTimeSinceValidOdometer())
        .append(";TimeSinceValidEngineHours=")
        .append(getTimeSinceValidTotalEngineHours())
        .append(";OdometerAtEnginePowerCycle=")
        .append(getOdometerAtEnginePowerCycle())
        .append(";TotalEngineHoursAtPowerCycle=")
        .append(getTotalEngineHoursAtEnginePc())
        .append(";TimeSinceValidOdometerAtPowerCycle=")
        .append(getTimeSinceValidOdometerAtPowerCycle())
        .append(";TimeSinceValidTotalEngineHoursAtPowerCycle=")
        .append(getTimeSinceValidEngineHoursAtPowerCycle())
        .append(";Jurisdiction=")
        .append(getStateCode())
        .append(String.format(";UvaGenerated=0x%1$02X", getUvaGenerated()));
        return builder.toString();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IObcEntry#getDiagStrings()
     */
    @Override
    public List<String> getDiagStrings()
    {
        List<String> diag = new ArrayList<String>();
     
        diag.add("Timestamp: " + getDateTime().toUniversalString());
        diag.add("Coordinates: " + getGpsLatitude() + ", " + getGpsLongitude() );
        
        //Previous and Current states
        diag.add("PreviousHosState: " + getPrevHosState());
        diag.add("CurrentHosState: " + getCrrHosState());
        
        return diag;
    }

    /**
     * Is duplicate event.
     *
     * @return true, if it is a duplicate HOS Event
     */
    @Override
    public boolean isDuplicateEvent() 
    {
        return mIsDuplicateEvent;
    }

    /**
     * Set the HOS Event as a duplicate
     *
     * @param isDuplicateEvent true, if it is a duplicate HOS Event
     */
    @Override
    public void setDuplicateEvent(boolean isDuplicateEvent) 
    {
        this.mIsDuplicateEvent = isDuplicateEvent;
    }

    /**
     * Set the vehicle data of the event
     * @param latitude        Last known coordinate latitude prior to the event
     * @param longitude       Last known coordinate longitude prior to the event
     * @param vehicleOdometer Last known received vehicle odometer value at the time of the event
     * @param vehicleHours    Last known received vehicle engine hours at the time of the event
     * @param vehicleState    Last known received Jurisdiction Code at the time of the event
     */
    public void setVehicleData(float latitude, float longitude, float vehicleOdometer, float vehicleHours, int vehicleState)
    {
        setGpsLocation(latitude, longitude);

        // The -1 marker is stored unscaled so that the getters return -1 again. Other values are
        // truncated after scaling, so 100.25 miles is stored as 1002.
        int value = scale(vehicleOdometer, 10f, -1f);
        TempBytes data = BitConverter.getBytes4(value);
        data.copyTo(mBinaryBuffer, OfsOdometer);

        value = scale(vehicleHours, 20f, -1f);
        data = BitConverter.getBytes4(value);
        data.copyTo(mBinaryBuffer, OfsTotalEngineHours);

        // Only the low 8 bits of vehicleState are kept. getStateCode reads them back as 0 to 255.
        mBinaryBuffer[OfsJurisdiction] = (byte)vehicleState;

        // The checksum must be recomputed after every field write, or the stored bytes will not
        // match it.
        updateChecksum();
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getLatitude()
     */
    @Override
    public float getLatitude()
    {
        return getGpsLatitude();
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getLongitude()
     */
    @Override
    public float getLongitude()
    {
        return getGpsLongitude();
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getOdometerMiles()
     */
    @Override
    public double getOdometerMiles()
    {
        return getOdometer();
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getEngineHours()
     */
    @Override
    public double getEngineHours()
    {
        return getTotalEngineHours();
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getAccumulatedMilesSinceEngineOn()
     */
    @Override
    public float getAccumulatedMilesSinceEngineOn()
    {
        double distanceSinceOn = 0;
        // An odometer of 0 at power cycle means the reading is unknown, so the result is 0 rather
        // than the full odometer. For example, odometer 500.0 and start 480.5 give 19.5.
        if (getOdometerAtEnginePowerCycle() == 0)
        {
            distanceSinceOn = 0.0;
        }
        else if ((getOdometer() == -1) || (getOdometerAtEnginePowerCycle() == -1))
        {
            distanceSinceOn = -1.0;
        }
        else
        {
            distanceSinceOn = (getOdometer() - getOdometerAtEnginePowerCycle());
        }
        
        return (float) distanceSinceOn;
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getElapsedHoursSinceEngineOn()
     */
    @Override
    public float getElapsedHoursSinceEngineOn()
    {
        // Engine hours of 0 at the power cycle are treated as unknown
        double elapsedSinceOn = 0.0f;
        // Engine hours of 0 at power cycle give 0 elapsed hours. Either value being -1 gives -1.
        if (getTotalEngineHoursAtEnginePc() == 0.0)
        {
            elapsedSinceOn = 0.0f;
        }
        else if ((getEngineHours() == -1.0) || (getTotalEngineHoursAtEnginePc() == -1.0))
        {
            elapsedSinceOn = -1.0;
        }
        else
        {
            elapsedSinceOn = (getEngineHours() - getTotalEngineHoursAtEnginePc());
        }

        return (float) elapsedSinceOn;
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.vehicle.contract.IVehicleInfo#getDistanceSinceValidCoordinate()
     */
    @Override
    public short getDistanceSinceValidCoordinate()
    {
        // if greater than 6.0 then return 6.0, makes no sense to report a number larger than this
        double distanceSince = 0.0;
        if (getVehicleDistanceSinceValidGps() != -1.0f)
        {
            // The distance is capped at 6.0 before the short cast, which drops the fraction, so
            // 3.9 becomes 3.
            distanceSince = getVehicleDistanceSinceValidGps() > 6.0 ? 6.0 : getVehicleDistanceSinceValidGps();
        }
        else
        {
            distanceSince = -1;
        }
        return (short) distanceSince;
    }

    /**
     * Utility method to scale the given value by the given factor. If the value is the same as the trigger 
     * value, then it is not scaled and the trigger value is returned.
     * @param value value to scale
     * @param factor factor to scale with
     * @param trigger trigger value to check against
     * @return scaled value
     */
    private static int scale(float value, float factor, float trigger)
    {
        // The trigger value passes through unscaled, and the float-to-int cast truncates toward
        // zero.
        return (int)((value == trigger) ? trigger : (value * factor));
    }

    
    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.IHosStateChangeObcEntry#copyWithNewTimestamp(com.dorderix.utility.datetime.DTDateTime)
     */
    @Override
    public IHosStateChangeObcEntry copyWithNewTimestamp(DTDateTime timestamp) 
    {
        HosEldObcEntry hosStateChangeEventCopy = null;
        try
        {
            // The copy gets its own bytes through the byte-array constructor, so setting the
            // timestamp does not change this entry.
            hosStateChangeEventCopy = new HosEldObcEntry(getBytes());
            hosStateChangeEventCopy.setDateTime(timestamp);
            // The checksum is recomputed after setDateTime so that it covers the new timestamp.
            hosStateChangeEventCopy.updateChecksum();
        }
        catch (Exception e)
        {
            // NOP
        }
        // If building the copy throws, the exception is swallowed and null is returned, so callers
        // must handle null.
        return hosStateChangeEventCopy;
    }

}
