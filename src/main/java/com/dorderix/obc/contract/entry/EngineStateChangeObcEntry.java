package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.TempBytes;
import com.dorderix.vehicle.contract.IEngineStateChangeObcEntry;
import com.dorderix.vehicle.contract.IVehicleInfo;

/**
 * This is an engine state change entry. Its fields sit at fixed byte offsets after the 44-byte
 * base header, and it also serves as an IVehicleInfo source.
 */
public class EngineStateChangeObcEntry extends BaseObcEntry implements IEngineStateChangeObcEntry, IVehicleInfo
{
    /**
     * Offset of the status field
     */
    private static final int OFFSET_STATUS = 44;

    /**
     * Offset of the current engine state field
     */
    private static final int OFFSET_CURRENT_ESC_STATE = 45;

    /**
     * Offset of the speed field
     */
    private static final int OFFSET_ENGINE_SPEED = 46;

    /**
     * Offset of the Trigger Threshold Stopping Dwell field.
     */
    private static final int OFFSET_TRIGGER_THRESHOLD_STOPPING_DWELL = 48;
    
    /**
     * Offset of the Trigger Threshold Starting Dwell field.
     */
    private static final int OFFSET_TRIGGER_THRESHOLD_STARTING_DWELL = 50;

    /**
     * Offset of the total vehicle distance (odometer) field
     */
    private static final int OFFSET_TOTAL_VEHICLE_DISTANCE = 52;

    /**
     * Offset of the total engine hours field
     */
    private static final int OFFSET_TOTAL_ENGINE_HOURS = 56;

    /**
     * Offset of the distance since the last valid GPS coordinate
     */
    private static final int OFFSET_DISTANCE_SINCE_LAST_VALID_COORDINATES = 60;

    /**
     * Offset of the time since last valid total vehicle distance.
     */
    private static final int OFFSET_TIME_SINCE_LAST_TVD = 62;

    /**
     * Offset of the Time Since Last Total Engine Hours field
     */
    private static final int OFFSET_TIME_SINCE_LAST_TEH = 64;

    /**
     * Offset of the jurisdiction field
     */
    private static final int OFFSET_JURISDICTION = 66;

    /**
     * Offset in the Binary Buffer of the 1 byte UvaFlags field
     */
    private static final int OFFSET_UVA_FLAGS = 67;

    /**
     * bit in the 1 byte UvaFlags field that will be set if the entry has been handled as a UDP by the app.
     */
    private static final int UDP_HANDLED_BIT = 3;

   

    /**
     * Instantiates a new engine state change obc entry.
     * @param buffer to build with.
     * @throws ObcEntryLengthException the obc entry length exception
     */
    public EngineStateChangeObcEntry(final byte[] buffer) throws ObcEntryLengthException
    {
        if (buffer ==  null)
        {
            throw new ObcEntryLengthException("Null Buffer");
        }
        // Only null is rejected. A short buffer is not checked here and fails later, when a getter
        // reads past its end.
        mBinaryBuffer = new byte[buffer.length];
        new TempBytes(buffer).copyTo(mBinaryBuffer, 0);
    }
    
    public int getEngineStatus()
    {
        // This is the signed raw byte, so stored values of 0x80 and above read as negative.
        return mBinaryBuffer[OFFSET_STATUS];
    }

    public int getCurrentEngineState()
    {
        int engineState    = 0;

        // Any state other than 1 or 2 is reported as 0.
        if (mBinaryBuffer[OFFSET_CURRENT_ESC_STATE] == 2)
        {
            engineState = 2;
        }
        else if (mBinaryBuffer[OFFSET_CURRENT_ESC_STATE] == 1)
        {
            engineState = 1;
        }

        return engineState;
    }

    public float getEngineSpeed()
    {
        float speed = BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_ENGINE_SPEED);
        // Engine speed is stored in eighths, so a raw value of 800 reads as 100.0.
        speed /= 8;
        return speed;
    }

    public int getTriggerThresholdStoppingDwell()
    {
        int threshold = BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TRIGGER_THRESHOLD_STOPPING_DWELL);

        return threshold;
    }

    public int getTriggerThresholdStartingDwell()
    {
        int threshold = BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TRIGGER_THRESHOLD_STARTING_DWELL);

        return threshold;
    }

    public float getTotalVehicleDistance()
    {
        float distance = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_TOTAL_VEHICLE_DISTANCE);
        // A raw -1 marks the value as unavailable and is kept as -1.
        if (distance != -1)
        {
            distance /= 10;
        }
        return distance;
    }


    public float getTotalEngineHours()
    {
        float hours = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_TOTAL_ENGINE_HOURS);
        // Raw hours are in twentieths; a raw -1 marks the value as unavailable and is kept as -1.
        if (hours != -1)
        {
            hours /= 20;
        }
        return hours;
    }

    public float getDistanceSinceLastValidCoordinates()
    {
        // The value is read unsigned and then divided by 10. The all-ones invalid marker is
        // reported as -1, which the check in getDistanceSinceValidCoordinate relies on.
        float distance = BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_DISTANCE_SINCE_LAST_VALID_COORDINATES);
        if (distance == 0xFFFF)
        {
            return -1.0f;
        }
        distance /= 10;
        return distance;
    }

    @Override
    public int getTimeSinceValidOdometer()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TIME_SINCE_LAST_TVD);
    }

    @Override
    public int getTimeSinceValidTotalEngineHours()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TIME_SINCE_LAST_TEH);
    }

    @Override
    public int getStateCode()
    {
        return (mBinaryBuffer[OFFSET_JURISDICTION] & 0xFF);
    }

    public byte getUdpFlags()
    {
        // There is no event-version check here, unlike the diagnostic malfunction entry. The byte
        // at offset 67 is always read.
        return mBinaryBuffer[OFFSET_UVA_FLAGS];
    }

    public boolean isUdp()
    {
        return NumberUtils.isBitSet(getUdpFlags(), 0);
    }

    public boolean isAssignedModeUva()
    {
        byte uvaFlags = getUdpFlags();
        return NumberUtils.isBitSet(uvaFlags, 0) && !NumberUtils.isBitSet(uvaFlags, 1);
    }

    public boolean isMobileDisconnectedUva()
    {
        byte uvaFlags = getUdpFlags();
        return NumberUtils.isBitSet(uvaFlags, 0) && NumberUtils.isBitSet(uvaFlags, 2);
    }

    public boolean hasBeenHandledAsUdp()
    {
        byte uvaFlags = getUdpFlags();
        return NumberUtils.isBitSet(uvaFlags, 0) && NumberUtils.isBitSet(uvaFlags, UDP_HANDLED_BIT);
    }

    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.BaseObcEntry#toString()
     */
    @Override
    public String toString()
    {
       return super.toString() + ";" +
        "Status = " + getEngineStatus() + ";" +
        "CurrentEscState = " + getCurrentEngineState() + ";" +
        "EngineSpeed = " + getEngineSpeed() + ";" +
        "TriggerThresholdStoppingDwell = " + getTriggerThresholdStoppingDwell() + ";" +
        "TriggerThresholdStartingDwell = " + getTriggerThresholdStartingDwell() + ";" +
        "TotalVehicleDistance = " + getTotalVehicleDistance() + ";" +
        "TotalEngineHours = " + getTotalEngineHours() + ";" +
        "DistanceSinceLastValidCoordinates = " + getDistanceSinceLastValidCoordinates() + ";" +
        "TimeSinceLastValidTotalVehicleDistance = " + getTimeSinceValidOdometer() + ";" +
        "TimeSinceLastValidTotalEngineHours = " + getTimeSinceValidTotalEngineHours() + ";" +
        "JurisdictionName = " + getStateCode() + ";" +
        "UDP flags = " + getUdpFlags();
        
    }

    @Override
    public float getLatitude()
    {
        return getGpsLatitude();
    }

    @Override
    public float getLongitude()
    {
        return getGpsLongitude();
    }

    @Override
    public double getOdometerMiles()
    {
        return getTotalVehicleDistance();
    }

    @Override
    public double getEngineHours()
    {
        return getTotalEngineHours();
    }

    @Override
    public short getDistanceSinceValidCoordinate()
    {
        // if greater than 6.0 then return 6.0, makes no sense to report a number larger than this
        double distanceSince = 0.0;
        if (getDistanceSinceLastValidCoordinates() != -1.0f)
        {
            // The distance is capped at 6.0 and the fraction is dropped by the short cast, so 4.7
            // becomes 4.
            distanceSince = getDistanceSinceLastValidCoordinates() > 6.0 ? 6.0 : getDistanceSinceLastValidCoordinates();
        }
        else
        {
            distanceSince = -1;
        }
        return (short) distanceSince;
    }

    /**
     * Power-cycle values do not exist for this entry type. The floats report -1 and the times
     * report 0.
     */
    @Override
    public float getAccumulatedMilesSinceEngineOn()
    {
        // n/a for ESCs
        return -1f;
    }

    @Override
    public float getElapsedHoursSinceEngineOn()
    {
        // n/a for ESCs
        return -1f;
    }

    @Override
    public float getOdometerAtEnginePowerCycle()
    {
        // n/a for ESCs
        return -1f;
    }
    
    @Override
    public int getTimeSinceValidEngineHoursAtPowerCycle()
    {
        // n/a for ESCs
        return 0;
    }
    
    @Override
    public int getTimeSinceValidOdometerAtPowerCycle()
    {
        // n/a for ESCs
        return 0;
    }
    
}
