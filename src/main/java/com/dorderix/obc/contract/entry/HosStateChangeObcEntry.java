/*
 * Holds one hours-of-service state change event as a raw binary record and decodes its fields on
 * demand. One constructor builds a blank 100-byte record with its header set and its checksum
 * updated. The other copies a received buffer after checking its length against the version byte
 * at index 4. Getters read fixed offsets and scale the raw integers by 10, 20 or 8, passing a raw
 * -1 through unscaled; fields read only from version 2 onward return -1 for older records. The
 * miles-since-engine-on, hours-since-engine-on and capped GPS-distance values build on those
 * getters, and copyWithNewTimestamp re-parses the record's bytes to clone it under a new time.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IEngineInfo;

import java.util.ArrayList;
import java.util.List;

public class HosStateChangeObcEntry extends BaseObcEntry implements IHosStateChangeObcEntry, IEngineInfo {

    /**
     * Layout version of this record; it sets the minimum buffer length in the parsing constructor
     * and whether the version-2 getters read the buffer at all.
     */
    private int mVersion;
    /**
     * Kept only in memory, not in the bytes, so every new instance (including a copy from
     * copyWithNewTimestamp) starts with it false.
     */
    private boolean isDuplicateEvent;
    /**
     * Both constants are 2: VERSION is written into newly built records, and VERSION_ELD_EXPANSION
     * is the threshold at which the extended fields are read.
     */
    public static final int VERSION = 2;
    public static final int VERSION_ELD_EXPANSION = 2;

    /**
     * Builds an empty record of the given trigger type with the current layout version.
     */
    public HosStateChangeObcEntry(int triggerType) {
        mVersion = VERSION;
        isDuplicateEvent = false;
        // 100 bytes is exactly the minimum the parsing constructor demands for version 2 and
        // above, so a record built here can be parsed back, as copyWithNewTimestamp does.
        mBinaryBuffer = new byte[100];

        final int EventType = 2; // Hos State Change Event Type
        setEventType(EventType);
        setEventTrigger(triggerType);
        setMsgLength(mBinaryBuffer.length);
        setEventVersion(VERSION);
            
        // Runs after the header setters, so the bytes they wrote are in place when the checksum is
        // computed.
        updateChecksum();
    }

    /**
     * Parses a received record; the length check depends on the version byte, so a truncated
     * record is rejected before any getter can index past its end.
     */
    public HosStateChangeObcEntry(byte[] buffer) throws ObcEntryLengthException
    {
        // Default used when the buffer has fewer than 5 bytes; it then demands 100 bytes, so such
        // a short buffer always ends in the length exception.
        mVersion = VERSION_ELD_EXPANSION;
        isDuplicateEvent = false;
        if(buffer == null)
        {
            throw new ObcEntryLengthException("NULL byte buffer");
        }
        if(buffer.length >= 5)
        {
            // Java bytes are signed, so a version byte above 127 becomes negative and falls into
            // the 100-byte branch below.
            mVersion = buffer[4];
        }
        int MIN_OBCENTRY_LENGTH = 0;
        if(mVersion == 0)
        {
            // Version 0 needs 58 + 18 = 76 bytes.
            MIN_OBCENTRY_LENGTH = OfsVehicleSpeed + 18;
        }
        else if (mVersion == 1)
        {
            // Version 1 needs 58 + 22 = 80 bytes.
            MIN_OBCENTRY_LENGTH = OfsVehicleSpeed + 22;
        }
        else
        {
            // Version 2 and any other value, negative ones included, need the full 100 bytes.
            MIN_OBCENTRY_LENGTH = 100;
        }
        if(buffer.length < MIN_OBCENTRY_LENGTH)
        {
            throw new ObcEntryLengthException("Too small byte buffer");
        }

        // Sized to the input rather than to the minimum, so bytes past the minimum length are
        // kept.
        mBinaryBuffer = new byte[buffer.length];
        (new TempBytes(buffer)).copyTo(mBinaryBuffer, 0);
    }

    /**
     * Raw signed byte; the interface defines 0, 1 and 2 as the unknown, driving and stopped
     * states.
     */
    public byte getCrrHosState()
    {
        return mBinaryBuffer[OfsCrrHOSState];
    }
    public byte getPrevHosState()
    {
        return mBinaryBuffer[OfsPrevHOSState];
    }


    /**
     * Read unsigned from offset 46 and returned without scaling.
     */
    public int getPrevHosStateDuration()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OfsPrevHOSStateDuration);
    }

    /**
     * Signed two-byte value in tenths, e.g. raw 125 gives 12.5; a raw -1 is returned as -1 rather
     * than -0.1.
     */
    public float getPrevHosStateDistance()
    {
        float distance;
        distance = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsPrevHOSStateDistance);
        if(distance != -1)
        {
        	distance = distance / 10;
        }
        return distance;
    }

    /**
     * Same tenths scaling and -1 pass-through as the previous-state distance.
     */
    public float getTrigThresholdSpeed()
    {
        float speed;
        speed = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsTrigThresholdSpeed);
        if(speed != -1)
        {
        	speed = speed / 10;
        }
        return speed;
    }

    public byte getTrigThresholdDwell()
    {
        return mBinaryBuffer[OfsTrigThresholdDwell];
    }

    public float getVehicleSpeed()
    {
        float speed;
        speed = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OfsVehicleSpeed);
        if(speed != -1)
        {
        	speed = speed / 10;
        }
        return speed;
    }

    /**
     * Signed raw value in tenths, e.g. 123456 gives 12345.6; -1 is passed through unscaled, which
     * getAccumulatedMilesSinceEngineOn relies on.
     */
    public float getOdometer()
    {
        float odometerValue;
        odometerValue = BitConverter.toSignedInt(mBinaryBuffer,OfsOdometer); 
        if(odometerValue != -1)
        {
        	odometerValue = odometerValue / 10;  
        }
        return odometerValue;
    }

    /**
     * Raw value divided by 8, e.g. 800 gives 100.0; -1 is passed through.
     */
    public float getTotalFuel()
    {
        float totalFuel;
        totalFuel = BitConverter.toLong(mBinaryBuffer,OfsTotalFuel);
        if(totalFuel != -1)
        {
        	totalFuel = totalFuel / 8;
        }
        return totalFuel;
    }

    /**
     * Raw value divided by 20, e.g. 90 gives 4.5; -1 is passed through.
     */
    public float getTotalPTOHours()
    {
        float totalPTOHours;
        totalPTOHours = (BitConverter.toLong(mBinaryBuffer, OfsTotalPTOHours));
        if(totalPTOHours != -1)
        {
        	totalPTOHours = totalPTOHours / 20;
        }
        return totalPTOHours;
    }

    /**
     * Returns 0 for version 0 (or a negative version) without reading the buffer; otherwise the
     * byte at offset 72 is masked with 0xFF so it reads as 0 to 255.
     */
    public int getStateCode()
    {
        int reasonCode = 0; 
        if (mVersion > 0) {
            reasonCode = mBinaryBuffer[OfsJurisdictionName] & 0xFF; 
        }
        return reasonCode;
    }

    /**
     * Returns -1 for records older than version 2 without touching the buffer.
     */
    public float getDistanceSinceValidGps()
    {
        float distance = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            // A signed two-byte read, so the raw marker FF FF stays -1 and is not divided by 10.
            distance = BitConverter.twoBytesToSignedInt(mBinaryBuffer,OfsDistanceSinceValidGPS) ;
            if(distance != -1) {
            	distance = distance / 10;
            }    
        }

        return distance;
    }

    /**
     * Raw value divided by 20, e.g. 2000 gives 100.0; returns -1 for versions below 2 or for a raw
     * -1.
     */
    public float getTotalEngineHours()
    {
        float totalEngineHours = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            totalEngineHours = BitConverter.toSignedInt(mBinaryBuffer,OfsTotalEngineHours); 
            if(totalEngineHours != -1) {
            	totalEngineHours = totalEngineHours / 20;
            }  
        }

        return totalEngineHours;
    }

    /**
     * Unscaled unsigned read from offset 80; -1 for versions below 2.
     */
    public int getTimeSinceValidOdometer()
    {
        int timeSinceValidOdometer = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            timeSinceValidOdometer = BitConverter.toUnsignedInt(mBinaryBuffer,OfsTimeSinceValidOdometer); 
        }

        return timeSinceValidOdometer;
    }

    /**
     * Unscaled unsigned read from offset 82; -1 for versions below 2.
     */
    public int getTimeSinceValidTotalEngineHours()
    {
        int timeSinceValidEngineHours = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            timeSinceValidEngineHours =BitConverter.toUnsignedInt(mBinaryBuffer,OfsTimeSinceValidTotalEngineHours); 
        }

        return timeSinceValidEngineHours;
    }

    /**
     * Odometer snapshot at the engine power cycle, in tenths like getOdometer; -1 for versions
     * below 2 or a raw -1.
     */
    public float getOdometerAtEnginePowerCycle()
    {
        float odometerAtPowerCycle = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            odometerAtPowerCycle = BitConverter.toSignedInt(mBinaryBuffer,OfsOdometerAtStartEnginePC);
            if(odometerAtPowerCycle != -1) {
            	odometerAtPowerCycle =  odometerAtPowerCycle / 10;
            }
        }

        return odometerAtPowerCycle;
    }

    /**
     * Engine hours snapshot at the power cycle, divided by 20 like getTotalEngineHours; -1 for
     * older versions or a raw -1.
     */
    public float getTotalEngineHoursAtEnginePc()
    {
        float totalEngineHoursAtPowerCycle = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            totalEngineHoursAtPowerCycle = (BitConverter.toSignedInt(mBinaryBuffer,OfsTotalEngineHoursAtStartEnginePC));
            if(totalEngineHoursAtPowerCycle != -1) {
            	totalEngineHoursAtPowerCycle = totalEngineHoursAtPowerCycle / 20;
            }
        }

        return totalEngineHoursAtPowerCycle;
    }

    /**
     * Unscaled unsigned read from offset 92; -1 for versions below 2.
     */
    public int getTimeSinceValidOdometerAtPowerCycle()
    {
        int timeSinceValidOdometerAtPowerCycle = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            timeSinceValidOdometerAtPowerCycle = BitConverter.toUnsignedInt(mBinaryBuffer,OfsTimeSinceValidOdometerAtEnginePC);
        }

        return timeSinceValidOdometerAtPowerCycle;
    }

    /**
     * Unscaled unsigned read from offset 94; -1 for versions below 2.
     */
    public int getTimeSinceValidEngineHoursAtPowerCycle()
    {
        int timeSinceValidEngineHoursAtPowerCycle = -1;

        if (mVersion >= VERSION_ELD_EXPANSION)
        {
            timeSinceValidEngineHoursAtPowerCycle = BitConverter.toUnsignedInt(mBinaryBuffer,OfsTimeSinceValidEngineHoursAtEnginePC); 
        }

        return timeSinceValidEngineHoursAtPowerCycle;
    }

    /**
     * Appends every decoded field after the base header text; on older records the extended fields
     * print as -1 and, for version 0, StateCode prints as 0.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("CrrHOSState=");
        sb.append(getCrrHosState());
        sb.append(";PrevHOSState=");
        sb.append(getPrevHosState());
        sb.append(";PrevHOSStateDuration=");
        sb.append(getPrevHosStateDuration());
        sb.append(";PrevHOSStateDistance=");
        sb.append(getPrevHosStateDistance());
        sb.append(";TrigThresholdSpeed=");
        sb.append(getTrigThresholdSpeed());
        sb.append(";TrigThresholdDwell=");
        sb.append(getTrigThresholdDwell());
        sb.append(";VehicleSpeed=");
        sb.append(getVehicleSpeed());
        sb.append(";getOdometer=");
        sb.append(getOdometer());
        sb.append(";TotalFuel=");
        sb.append(getTotalFuel());
        sb.append(";TotalPTOHours=");
        sb.append(getTotalPTOHours());
        sb.append(";DistanceSinceValidGPS=");
        sb.append(getDistanceSinceValidGps());
        sb.append(";TotalEngineHours=");
        sb.append(getTotalEngineHours());
        sb.append(";TimeSinceValidOdometer=");
        sb.append(getTimeSinceValidOdometer());
        sb.append(";TimeSinceValidEngineHours=");
        sb.append(getTimeSinceValidTotalEngineHours());
        sb.append(";OdometerAtEnginePowerCycle=");
        sb.append(getOdometerAtEnginePowerCycle());
        sb.append(";TotalEngineHoursAtPowerCycle=");
        sb.append(getTotalEngineHoursAtEnginePc());
        sb.append(";TimeSinceValidOdometerAtPowerCycle=");
        sb.append(getTimeSinceValidOdometerAtPowerCycle());
        sb.append(";TimeSinceValidTotalEngineHoursAtPowerCycle=");
        sb.append(getTimeSinceValidEngineHoursAtPowerCycle());
        sb.append(";StateCode=");
        sb.append(getStateCode());

        return sb.toString();
    }

    /**
     * Short summary for diagnostics: the UTC timestamp, the GPS coordinates and the previous and
     * current state bytes.
     */
    public List<String> getDiagStrings()
    {
        List<String> diagStrings = new ArrayList<String>();

        diagStrings.add("Timestamp: " + getDateTime().toUniversalString());
        diagStrings.add("Coordinates: " + Float.toString(getGpsLatitude()) + ", " + Float.toString(getGpsLongitude()));
        diagStrings.add("PreviousHosState: " + Byte.toString(getPrevHosState()));
        diagStrings.add("CurrentHosState: " + Byte.toString(getCrrHosState()));

        return diagStrings;
    }

    public boolean isDuplicateEvent() { return isDuplicateEvent; }
    public void setDuplicateEvent(boolean bValue) { isDuplicateEvent = bValue; }
    /**
     * These four adapt the record to IEngineInfo; the odometer and engine-hours values are widened
     * from float to double.
     */
    public float getLatitude() {return getGpsLatitude();}
    public float getLongitude() {return getGpsLongitude();}
    public double getOdometerMiles() {return getOdometer(); }
    public double getEngineHours() {return getTotalEngineHours();}
    /**
     * Returns 0 when the power-cycle odometer is 0, -1 when either reading is -1 (always the case
     * below version 2), else the difference; e.g. odometer 1234.5 and power-cycle odometer 1200.0
     * give 34.5.
     */
    public float getAccumulatedMilesSinceEngineOn()
    {
        float retAccumulatedMilesValue = 0;

        if(getOdometerAtEnginePowerCycle() != 0)
        {
            if(getOdometer() != -1
                    && getOdometerAtEnginePowerCycle() != -1)
            {
                retAccumulatedMilesValue = getOdometer() - getOdometerAtEnginePowerCycle();
            }
            else
            {
                retAccumulatedMilesValue = -1;
            }
        }
        return retAccumulatedMilesValue;
    }
    /**
     * Same rule as the accumulated miles: 0 when the power-cycle hours are 0.0, -1 when either
     * reading is -1, else the difference; e.g. 105.5 - 100.0 gives 5.5. The subtraction is done in
     * double and cast to float.
     */
    public float getElapsedHoursSinceEngineOn()
    {
        double retElapsedHoursValue = 0.0;

        if(getTotalEngineHoursAtEnginePc() != 0.0)
        {
            if(getEngineHours() != -1
                    && getTotalEngineHoursAtEnginePc() != -1)
            {
                retElapsedHoursValue = getEngineHours() - getTotalEngineHoursAtEnginePc();
            }
            else
            {
                retElapsedHoursValue = -1;
            }
        }
        return (float)retElapsedHoursValue;
    }
    /**
     * Clamps the distance to at most 6 and keeps -1; the short cast drops the fraction, so 4.7
     * gives 4 and 12.3 gives 6.
     */
    public short getDistanceSinceValidCoordinate()
    {
    	double retDistSinceValidGPS = 0;
        if(getDistanceSinceValidGps() != -1)
        {
            retDistSinceValidGPS = getDistanceSinceValidGps() > 6 ? 6 : getDistanceSinceValidGps();
        }
        else
        {
            retDistSinceValidGPS = -1;
        }
        return (short)retDistSinceValidGPS;
    }

    /**
     * Re-parses the current bytes, so the copy goes through the same version and length checks.
     * The checksum is recomputed after the new time is set so that it covers the changed bytes.
     * Any exception yields null.
     */
    public IHosStateChangeObcEntry copyWithNewTimestamp(DTDateTime datetime){
        HosStateChangeObcEntry retHosStateChangeObcEntry = null;
        try {
            retHosStateChangeObcEntry = new HosStateChangeObcEntry(getBytes());
            retHosStateChangeObcEntry.setDateTime(datetime);
            retHosStateChangeObcEntry.updateChecksum();
        }
        catch (Exception e)
        {
            // the copy is not made; null is returned
        }
        return retHosStateChangeObcEntry;
    }

    /**
     * Byte offsets into the whole record; body fields start at 44, and the version-2 fields from
     * offset 73 onward are read only when mVersion is at least 2.
     */
    private static final int OfsCrrHOSState = 44;
    private static final int OfsPrevHOSState = 45;
    private static final int OfsPrevHOSStateDuration = 46;
    private static final int OfsPrevHOSStateDistance = 48;
    private static final int OfsTrigThresholdSpeed = 50;
    private static final int OfsTrigThresholdDwell = 52;
    private static final int OfsTrigThresholdDistance = 54;
    private static final int OfsVehicleSpeed = 58;
    private static final int OfsOdometer = 60;
    private static final int OfsTotalFuel =64;
    private static final int OfsTotalPTOHours = 68;
    private static final byte OfsJurisdictionName = 72;
    private static final int OfsDistanceSinceValidGPS = 73;
    private static final int OfsTotalEngineHours =76;
    private static final int OfsTimeSinceValidOdometer =80;
    private static final int OfsTimeSinceValidTotalEngineHours = 82;  
    private static final int OfsOdometerAtStartEnginePC = 84;
    private static final int OfsTotalEngineHoursAtStartEnginePC = 88;
    private static final int OfsTimeSinceValidOdometerAtEnginePC = 92;
    private static final int OfsTimeSinceValidEngineHoursAtEnginePC = 94;

    public static final int BodySize = 52;
}
