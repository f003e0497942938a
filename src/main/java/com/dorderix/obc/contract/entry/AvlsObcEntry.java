package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.gps.GpsLocation;

/**
 <p>
 AvlsObcEntry provides OBC entry metadata for AVL entry that have compressed data set inside. 
 </p>
 */
public class AvlsObcEntry extends BaseObcEntry
{
   /**
    * Written into the header by the building constructor; parsed entries keep whatever version
    * their bytes carry in mVersion.
    */
   public static final int VERSION = 5;
   /**
    * The variable is used internally to keep parsed AVL version
    */
   private int mVersion = 5;

   /**
    * Body sizes per layout version; the byte-array constructor uses them to set the minimum buffer
    * length it accepts.
    */
   private static final int BodySize_V0 = 4;
   private static final int BodySize_V1 = 12;
   private static final int BodySize_V2_V3_V4 = 24;
   /**
    * Body length of the version 5 layout. Header 44 plus body 48 plus footer 4 gives a 96-byte
    * entry.
    */
   public static final int BodySize = 48;
   /**
    * Jurisdiction, total fuel and idle fuel fields are read only from this version on; older
    * entries report invalid or -1 instead.
    */
   private static final int JURISDICTION_ADD_VERSION = 2;
   /**
    * Engine hours, power-cycle and distance-since-GPS fields are read only from this version on.
    */
   private static final int VERSION_ELD_EXPANSION = 5;

   /**
    * Body offsets count from the start of the whole buffer, so each one includes the 44-byte
    * header. For example the motion state sits at byte 44.
    */
   private static final byte OFS_CRR_MOTION_STATE = BaseObcEntry.HEADER_SIZE;
   private static final byte OFS_PREV_MOTION_STATE = OFS_CRR_MOTION_STATE + 1;
   private static final byte OFS_CRR_HOS_STATE = OFS_CRR_MOTION_STATE + 2;
   private static final byte OFS_PREV_HOS_STATE = OFS_CRR_MOTION_STATE + 3;
   private static final byte OFS_ENGINE_STATE = OFS_CRR_MOTION_STATE + 4;
   private static final byte OFS_IGNITION_STATE = OFS_CRR_MOTION_STATE + 5;
   /**
    * Read as a two-byte value. For version 0, the getter moves this offset back by the 4-byte V0
    * body size.
    */
   private static final byte OFS_PENDING_EVENTS_NUM = OFS_CRR_MOTION_STATE + 8;   
   private static final byte OFS_VEHICLE_SPEED = OFS_CRR_MOTION_STATE + 10;
   private static final byte OFS_ODOMETER = OFS_CRR_MOTION_STATE + 12;
   /**
    * Byte 50, which lies between the ignition state and the pending-events count.
    */
   private static final byte OFS_CRR_JURISDICTION = OFS_CRR_MOTION_STATE + 6;
   /**
    * Absolute offsets from 0x3c upward lie past the 68-byte end of a version 2-4 body. They are
    * read only when the version gate allows it.
    */
   private static final byte OFS_TOTAL_FUEL_USED = 0x3c;
   private static final byte OFS_TOTAL_IDLE_FUEL_USED = 0x40;
   
   /**
    * 0x58 is followed by a two-byte value ending at 0x5a, which is the last body byte before the
    * 4-byte footer of a 96-byte entry.
    */
   private static final byte OFS_DISTANCE_SINCE_VALID_GPS = 0x58;
   private static final byte OFS_TOTAL_ENGINE_HOURS = 0x44;
   
   private static final byte OFS_TIME_SINCE_VALID_ODOMETER = 0x48;
   private static final byte OFS_TIME_SINCE_VALID_TOTAL_ENGINE_HOURS = 0x4a;

   private static final byte OFS_ODOMETER_AT_START_ENGINE_PC = 0x4c;
   private static final byte OFS_TOTAL_ENGINE_HOURS_AT_START_ENGINE_PC = 0x50;
   private static final byte OFS_TIME_SINCE_VALID_ODOMETER_AT_ENGINE_PC = 0x54;
   private static final byte OFS_TIME_SINCE_VALID_ENGINE_HOURS_AT_ENGINE_PC = 0x56;


    /**
     *  Creates a new AvlsObcEntry object.
     */
    public AvlsObcEntry(int avlTriggerCode)
    {
        // A new entry is always built in the full version 5 layout.
        mBinaryBuffer = new byte[BaseObcEntry.HEADER_SIZE + BodySize + BaseObcEntry.FOOTER_SIZE];
        setEventType(ObcConstants.DATATYPE_AVLS);
        setEventTrigger(avlTriggerCode);
        // Length and version must be written before updateChecksum. The checksum covers every byte
        // except the footer, so it has to run last.
        setMsgLength(mBinaryBuffer.length);
        setEventVersion(VERSION_ELD_EXPANSION);
        updateChecksum();
    }

   /**
    * Creates a new instance of AvlsObcEntry based on a byte array
    * @param bytes (Buffer_in)
    * @throws ObcEntryLengthException Thrown when the buffer is too small to create an AvlsObcEntry
    */
    public AvlsObcEntry(byte[] bytes) throws ObcEntryLengthException
    {
        // A null buffer is reported as a length exception so callers handle only one failure type.
        if (bytes == null)
        {
            throw new ObcEntryLengthException("NULL byte buffer");
        }

        // parse version field
        if (bytes.length >= 5)
        {
           // Byte 4 is the low byte of the two-byte version field. A buffer of 5 bytes or fewer
           // keeps the default version 5 and then fails the size check below.
           mVersion = bytes[4];
        }

        // check size - version may be defined
        int requestedSize;
        // Any value above 4, including negatives from the signed byte cast, takes the version 5
        // size.
        if (mVersion == 0)
        {
            requestedSize = BaseObcEntry.HEADER_SIZE + BodySize_V0 + BaseObcEntry.FOOTER_SIZE;
        }
        else if (mVersion == 1)
        {
            requestedSize = BaseObcEntry.HEADER_SIZE + BodySize_V1 + BaseObcEntry.FOOTER_SIZE;
        }
        else if (mVersion >= JURISDICTION_ADD_VERSION && mVersion <= 4)
        {
            requestedSize = BaseObcEntry.HEADER_SIZE + BodySize_V2_V3_V4 + BaseObcEntry.FOOTER_SIZE;
        }
        // Version 5
        else 
        {
            requestedSize = BaseObcEntry.HEADER_SIZE + BodySize + BaseObcEntry.FOOTER_SIZE;
        }
        
        // Only a lower bound is checked. Longer buffers are accepted and copied whole, so the
        // checksum footer stays at the true end of the buffer.
        if (bytes.length < requestedSize)
        {
            throw new ObcEntryLengthException("Too small byte buffer");
        }
        
        // Stores a separate copy so the entry owns its own buffer.
        mBinaryBuffer = new byte[bytes.length];
        new TempBytes(bytes).copyTo(mBinaryBuffer, 0);
    }

    public byte getCrrMotionState()
    {
        return mBinaryBuffer[OFS_CRR_MOTION_STATE];
    }

    public byte getPrevMotionState()
    {
        return mBinaryBuffer[OFS_PREV_MOTION_STATE];
    }

    public byte getCrrHosState()
    {
        return mBinaryBuffer[OFS_CRR_HOS_STATE];
    }

    public byte getPrevHosState()
    {
        return mBinaryBuffer[OFS_PREV_HOS_STATE];
    }

    /**
     * Any engine-state byte other than 1 or 2 collapses to 0.
     */
    public int getCurrentEngineState()
    {
        if (mBinaryBuffer[OFS_ENGINE_STATE] == 2)
        {
            return 2;
        }
        else if (mBinaryBuffer[OFS_ENGINE_STATE] == 1)
        {
            return 1;
        }
        return 0;
    }

    public byte getIgnitionState()
    {
        return mBinaryBuffer[OFS_IGNITION_STATE];
    }
    
    /**
     * Gets number of pending events
     * @return number of pending events
     */
    public int getPendingEventsNum()
    {
       // Version 0 bodies are shorter, so the count starts 4 bytes earlier. For example byte 52
       // becomes byte 48.
       int ofs = OFS_PENDING_EVENTS_NUM - (mVersion == 0 ? BodySize_V0 : 0);
       return BitConverter.toUnsignedInt(mBinaryBuffer, ofs);
    }

    public float getEcmSpeed()
    {
        // Version 0 bodies carry no speed field, so it is reported as not available.
        if (mVersion == 0)
        {
            return -1.0F;
        }
        // A raw -1 is the not-available marker and is passed through unscaled. Any other value is
        // in tenths, so 655 gives 65.5.
        float rawValue = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OFS_VEHICLE_SPEED);
        float value = rawValue;
        if (rawValue != -1.0F)
        {
            value = rawValue / 10;
        }

        return value;
    }

    public float getOdometer()
    {
        // Version 0 bodies carry no odometer field, so it is reported as not available.
        if (mVersion == 0)
        {
            return -1.0F;
        }
        // Raw value is in tenths, so 123456 gives 12345.6. A raw -1 is returned as -1.
        float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_ODOMETER);
        float value = rawValue;
        if (rawValue != -1.0F)
        {
            value = rawValue / 10;
        }
        return value;
    }

    /**
     * Gets jurisdiction in which vehicle was located during this AVL entry.
     * @return Jurisdiction code or {@link GpsLocation#GPS_STATE_CODE_INVALID_VALUE} if no valid jurisdiction was assigned
     */
    public int getCrrJurisdiction()
    {
        // Versions 0 and 1 carry no jurisdiction byte, so the invalid code is returned instead of
        // reading unrelated data.
        if (mVersion >= JURISDICTION_ADD_VERSION)
        {
            // Masked so codes 128 to 255 come back positive.
            return mBinaryBuffer[OFS_CRR_JURISDICTION] & 0xFF; 
        }
        else
        {
            return GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
        }
        
    }
    
    /**
     * Gets total fuel used value (raw value divided by 8)
     * @return Total fuel used, or -1 if not available
     */
    public float getTotalFuelUsed()
    {
       if (mVersion >= JURISDICTION_ADD_VERSION)
       {
            // Raw value is in eighths, so 80 gives 10.0.
            float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_TOTAL_FUEL_USED);
            float value = rawValue;
            if (rawValue != -1.0F)
            {
                value = rawValue / 8;
            }           
            return value;
       }
       else
       {
          return -1.0F; 
       }
    }
    
    /**
     * Get total Idle fuel used value (raw value divided by 8)
     * @return Total idle fuel used, or -1 if not available
     */
    public float getTotalIdleFuelUsed()
    {
       if (mVersion >= JURISDICTION_ADD_VERSION)
       {
            float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_TOTAL_IDLE_FUEL_USED);
            float value = rawValue;
            if (rawValue != -1.0F)
            {
               value = rawValue / 8;
            }
            return value;
       }
       else
       {
          return -1.0F; 
       }
    }

    /**
     * Get total engine hours value (raw value divided by 20)
     * @return Total engine hours, or -1 if not available
     */
    public float getTotalEngineHours()
    {
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            // Raw value is in twentieths, so 200 gives 10.0.
            float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_TOTAL_ENGINE_HOURS);
            float value = rawValue;
            if (rawValue != -1.0F)
            {
                value = rawValue / 20;
            }
            return value;
       }
       else
       {
          return -1.0F; 
       }
    }
    
    /**
     * Get time since last valid odometer reading
     * @return time since last valid odometer reading
     */
    public int getTimeSinceValidOdometer()
    {
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
          return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_TIME_SINCE_VALID_ODOMETER);
       }
       else
       {
          return -1; 
       }
    }

    /**
     * Get time since last valid total engine hours reading
     * @return time since last valid total engine hours reading
     */
    public int getTimeSinceValidTotalEngineHours()
    {
       // Returns -1 before version 5, the same as the sibling getters.
       int value = -1;
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            value = BitConverter.toUnsignedInt(mBinaryBuffer, OFS_TIME_SINCE_VALID_TOTAL_ENGINE_HOURS);
      }
      
       return value;
   }

    /**
     * Get odometer value at start engine power cycle
     * @return odometer value at start engine power cycle
     */
    public float getOdometerAtEnginePc()
    {
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_ODOMETER_AT_START_ENGINE_PC);
            float value = rawValue;
            if (rawValue != -1.0F)
            {
                value = rawValue / 10;
            }
            return value;
      }
      else
      {
          return -1.0F; 
      }
   }

    /**
     * Get total engine hours value at start engine power cycle (raw value divided by 20)
     * @return total engine hours value at start engine power cycle
     */
    public float getTotalEngineHoursAtEnginePc()
    {
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            float rawValue = BitConverter.toSignedInt(mBinaryBuffer, OFS_TOTAL_ENGINE_HOURS_AT_START_ENGINE_PC);
            float value = rawValue;
            if (rawValue != -1.0F)
            {
                value = rawValue / 20;
            }
            return value;
       }
       else
       {
          return -1.0F; 
       }

    }
    
    /**
     * Get time since last valid odometer value at start engine power cycle
     * @return time since last valid odometer value at start engine power cycle
     */
    public int getTimeSinceValidOdometerAtEnginePc()
    {
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
          return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_TIME_SINCE_VALID_ODOMETER_AT_ENGINE_PC);
       }
       else
       {
          return -1; 
       }

    }

    /**
     * Get time since last valid engine hours value at start engine power cycle
     * @return time since last valid engine hours value at start engine power cycle
     */
    public int getTimeSinceValidEngineHoursAtEnginePc()
    {
       int value = -1;
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            value = BitConverter.toUnsignedInt(mBinaryBuffer, OFS_TIME_SINCE_VALID_ENGINE_HOURS_AT_ENGINE_PC);
      }
      
      return value;
   }
    
    /**
     * Get distance since last valid GPS value
     * @return distance since last valid GPS value
     */
    public float getDistanceSinceValidGps()
    {
       float value = -1.0F;
       if (mVersion >= VERSION_ELD_EXPANSION)
       {
            // Two-byte signed value in tenths. A raw -1 is passed through as not available.
            float rawValue = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OFS_DISTANCE_SINCE_VALID_GPS);
            value = rawValue;
            if (rawValue != -1.0F)
            {
                value = rawValue / 10;
            }
      }
      
      return value;
   }

    @Override
    public String toString()
    {
        // Appends the AVL fields after the base header fields, using the same semicolon-separated
        // key=value form.
        StringBuilder value = new StringBuilder(super.toString());
        
        // Append specific contents of AvlsObcEntry split by "semi-colon"
        value.append(";AVLVersion=").append(getEventVersion()).
            append(";CrrMotionState=").append(getCrrMotionState()).
            append(";PrevMotionState=").append(getPrevMotionState()).
            append(";CrrHosState=").append(getCrrHosState()).
            append(";VehicleSpeed=").append(getEcmSpeed()).
            append(";Odometer=").append(getOdometer()).
            append(";IgnitionState=").append(getIgnitionState()).
            append(";EngineState=").append(getCurrentEngineState()).               
            append(";PendingEventsTotal=").append(getPendingEventsNum()).               
            append(";CurrentJurisdictionName=").append(getCrrJurisdiction()).
            append(";TotalFuelUsed=").append(getTotalFuelUsed()).
            append(";TotalIdleFuelUsed=").append(getTotalIdleFuelUsed()).
            append(";TotalEngineHours=").append(getTotalEngineHours()).
            append(";TimeSinceValidOdometer=").append(getTimeSinceValidOdometer()).
            append(";TimeSinceValidEngineHours=").append(getTimeSinceValidTotalEngineHours()).
            append(";OdometerAtEnginePowerCycle=").append(getOdometerAtEnginePc()).
            append(";TotalEngineHoursAtPowerCycle=").append(getTotalEngineHoursAtEnginePc()).
            append(";TimeSinceValidOdometerAtPowerCycle=").append(getTimeSinceValidOdometerAtEnginePc()).
            append(";TimeSinceValidTotalEngineHoursAtPowerCycle=").append(getTimeSinceValidEngineHoursAtEnginePc()).
            append(";DistanceSinceValidGPS=").append(getDistanceSinceValidGps());
        return value.toString();
    }

}
