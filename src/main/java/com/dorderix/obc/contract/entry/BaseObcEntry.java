package com.dorderix.obc.contract.entry;

import com.dorderix.obc.contract.ObcConstants;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IEngineInfo;

/**
 <p>
 BaseObcEntry provides common OBC entry metadata (e.g. generic header and checksum).
 </p>
 */
public abstract class BaseObcEntry implements IObcEntry, IEngineInfo
{
   /**
    * byte number - OFFSET = BYTE
    * byte number - 1st byte of Generic header  = 0x00
    */
   public static final byte OFS_EVENT_TYPE = 0x00;
   /**
    * byte number - 3rd bye of Generic header  = 0x02
    */
   private static final byte OFS_EVENT_TRIGGER = 0x02;
   /**
    * byte number - 5th byte of Generic header  = 0x04
    */
   private static final byte OFS_EVENT_VERSION = 0x04;
   /**
    * byte number - 7th byte of Generic header  = 0x06
    */
   public static final byte OFS_MSG_LENGTH = 0x06;
   /**
    * byte number - 9th byte of Generic header  = 0x08
    */
   private static final byte OFS_SERIAL_NUMBER = 0x08;
    /**
     * byte number - 13th byte of Generic header  = 0x0C
     */
   protected static final byte OFS_EVENT_NUMBER = 0x0C;

   /**
    * byte number - 17th byte of Generic header  = 0x10
    */
   private static final byte OFS_SEGMENT_NUMBER = 0x10;
   /**
    * byte number - 21th byte of Generic header  = 0x14
    */
   private static final byte OFS_CLOCK_TICK = 0x14;
   /**
    * byte number - 25th byte of Generic header  = 0x18
    */
   private static final byte OFS_GPS_FIX_QUALITY = 0x18;

   //date section
   /**
    * byte number - 26th byte of Generic header  = 0x19
    */
   private static final byte OFS_GPS_DATE_YEAR = 0x19;
   /**
    * byte number - 27th byte of Generic header  = 0x1a
    */
   private static final byte OFS_GPS_DATE_MONTH = 0x1a;
   /**
    * byte number - 28th byte of Generic header  = 0x1b
    */
   private static final byte OFS_GPS_DATE_DAY = 0x1B;
   /**
    * byte number - 30th byte of Generic header  = 0x1d
    */
   private static final byte OFS_GPS_DATE_HOURS = 0x1D;
   /**
    * byte number - 31th byte of Generic header  = 0x1e
    */
   private static final byte OFS_GPS_DATE_MINUTES = 0x1E;
   /**
    * byte number - 32th byte of Generic header  = 0x1f
    */
   private static final byte OFS_GPS_DATE_SECONDS = 0x1F;

   // Gps Values
   /**
    * byte number - 33th byte of Generic header  = 0x20
    */
   private static final byte OFS_GPS_LATITUDE = 0x20;
   /**
    * byte number - 37th byte of Generic header  = 0x24
    */
   private static final byte OFS_GPS_LONGITUDE = 0x24;
   /**
    * byte number - 41th byte of Generic header  = 0x28
    */
   private static final byte OFS_GPS_HEADING = 0x28;
   /**
    * byte number - 43th byte of Generic header  = 0x2a
    */
   private static final byte OFS_GPS_SPEED = 0x2A;
   /**
    * Size of the entire Generic header  = 0x2c
    */
   public static final int HEADER_SIZE = 0x2C;

   /**
    * The last 4 bytes of every entry hold the checksum. Their position follows the buffer length,
    * not the length field.
    */
   public static final int FOOTER_SIZE = 0x04;

   // GPS Fix Quality
   /**
    * GPS Fix Quality value for invalid GPS
    */
   public static final byte GPS_FIX_QUALITY_INVALID = 0;
   /**
    * GPS Fix Quality value for GPS Dead Reckoning
    */
   public static final byte GPS_FIX_QUALITY_DEAD_RECKONING = 6;
   /**
    * GPS Fix Quality value for Old GPS data used
    */
   public static final byte GPS_FIX_QUALITY_OLD_GPS_DATA_USED = 100;

   /**
    * Holds header, body and footer in one array. Subclass constructors must set it before any
    * getter is used.
    */
   protected byte[] mBinaryBuffer;

   @Override
   public int getEventType()
   {
       return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_EVENT_TYPE);
   }

   @Override
   public int getEventTrigger()
   {
       return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_EVENT_TRIGGER);
   }

   public byte getEventVersion()
   {
       // Returns only the low byte of the two-byte version field written by setEventVersion.
       return mBinaryBuffer[OFS_EVENT_VERSION];
   }

   /**
    * Length = Header + Body + Footer
    * should be taken from byte[]
    */
   public int getMsgLength()
   {
       return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_MSG_LENGTH);
   }

   @Override
   public long getSerialNumber()
   {
       return BitConverter.toLong(mBinaryBuffer, OFS_SERIAL_NUMBER);
   }

   @Override
   public long getEventNumber()
   {
       return BitConverter.toLong(mBinaryBuffer, OFS_EVENT_NUMBER);
   }

   public long getSegmentNumber()
   {
       return BitConverter.toLong(mBinaryBuffer, OFS_SEGMENT_NUMBER);
   }

   /**
    *  Clock tick value stored in the header.
    */
   private long getClockTick()
   {
       return BitConverter.toLong(mBinaryBuffer, OFS_CLOCK_TICK);
   }

   private byte getGpsFixQuality()
   {
       return mBinaryBuffer[OFS_GPS_FIX_QUALITY];
   }

   private byte getGpsDateYear()
   {
       return mBinaryBuffer[OFS_GPS_DATE_YEAR];
   }

   private byte getGpsDateMonth()
   {
       return mBinaryBuffer[OFS_GPS_DATE_MONTH];
   }

   private byte getGpsDateDay()
   {
       return mBinaryBuffer[OFS_GPS_DATE_DAY];
   }

   private byte getGpsDateHours()
   {
       return mBinaryBuffer[OFS_GPS_DATE_HOURS];
   }

   private byte getGpsDateMinutes()
   {
       return mBinaryBuffer[OFS_GPS_DATE_MINUTES];
   }

   private byte getGpsDateSeconds()
   {
       return mBinaryBuffer[OFS_GPS_DATE_SECONDS];
   }
   
   /**
    * Retrieves the time of record based on the GPS date information.
    * @return DTDateTime  GPS Date/Time
    */
   @Override
   public DTDateTime getDateTime()
   {
       // The year byte counts from 2000, so 24 gives 2024.
       return new DTDateTime(getGpsDateYear() + 2000,
                             getGpsDateMonth(),
                             getGpsDateDay(),
                             getGpsDateHours(),
                             getGpsDateMinutes(),
                             getGpsDateSeconds());
   }

   /**
    * Latitude in degrees * 1E6
    */
   @Override
   public float getGpsLatitude()
   {
       // Stored as degrees times 1,000,000, so 45123456 gives 45.123456.
       return BitConverter.toSignedInt(mBinaryBuffer, OFS_GPS_LATITUDE) / 1000000f;
   }

   /**
    * Longitude in degrees * 1E6
    */
   @Override
   public float getGpsLongitude()
   {
       return BitConverter.toSignedInt(mBinaryBuffer, OFS_GPS_LONGITUDE) / 1000000f;
   }

   public float getGpsHeading()
   {
       return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_GPS_HEADING);
   }

   public float getGpsSpeed()
   {
       float rawValue = BitConverter.twoBytesToSignedInt(mBinaryBuffer, OFS_GPS_SPEED);
       float value = rawValue;
       if (rawValue != -1.0F)
       {
           // A raw -1 is kept as the not-available marker. Other values are tenths.
           value = rawValue / 10;
       }

       return value;
   }
   
   /**
    * Setting new Evnet type value.
    * @param newType new value for event type
    */
   protected void setEventType(int newType)
   {
       // Setters here do not refresh the checksum. Callers must call updateChecksum after their
       // last write.
       BitConverter.getBytes2(newType).copyTo(mBinaryBuffer, OFS_EVENT_TYPE);
   }
   
   /**
    * Setting new event trigger value
    * @param trigger value for the event trigger
    */
   void setEventTrigger(int trigger)
   {
       BitConverter.getBytes2(trigger).copyTo(mBinaryBuffer, OFS_EVENT_TRIGGER);
   }
   
   /**
    * Setting new event version value. The version should match the event class supported.
    * @param version for the entry metadata
    */
   public void setEventVersion(int version)
   {
       BitConverter.getBytes2(version).copyTo(mBinaryBuffer, OFS_EVENT_VERSION);
   }
   
   /**
    * Setting new message length value. The message length should match the available length
    * @param ofsMsgLen message length
    */
   void setMsgLength(int ofsMsgLen)
   {
       BitConverter.getBytes2(ofsMsgLen).copyTo(mBinaryBuffer, OFS_MSG_LENGTH);
   }
  
   /**
    * Sets a new GPS year
    * @param ofsGpsDateYear year for GPS time
    */
   private void setGpsDateYear(byte ofsGpsDateYear)
   {
       mBinaryBuffer[OFS_GPS_DATE_YEAR] = ofsGpsDateYear;
   }
   
   /**
    * Sets a new GPS month 
    * @param ofsGpsDateMonth a new month set for GPS time
    */
   private void setGpsDateMonth(byte ofsGpsDateMonth)
   {
       mBinaryBuffer[OFS_GPS_DATE_MONTH] = ofsGpsDateMonth;
   }
   
   /**
    * Sets a new GPS day
    * @param ofsGpsDateDay new value for GPS day 
    */
   private void setGpsDateDay(byte ofsGpsDateDay)
   {
       mBinaryBuffer[OFS_GPS_DATE_DAY] = ofsGpsDateDay;
   }
   
   /**
    * Sets a new GPS hour
    * @param ofsGpsDateHour new GPS hour 
    */
   private void setGpsDateHours(byte ofsGpsDateHour)
   {
       mBinaryBuffer[OFS_GPS_DATE_HOURS] = ofsGpsDateHour;
   }
   
   /**
    * Sets a minute value in GPS time
    * @param ofsGpsDateMinutes GPS minute 
    */
   private void setGpsDateMinutes(byte ofsGpsDateMinutes)
   {
       mBinaryBuffer[OFS_GPS_DATE_MINUTES] = ofsGpsDateMinutes;
   }
   
   /**
    * Sets a second for GPS time
    * @param ofsGpsDateSeconds GPS secons
    */
   private void setGpsDateSeconds(byte ofsGpsDateSeconds)
   {
       mBinaryBuffer[OFS_GPS_DATE_SECONDS] = ofsGpsDateSeconds;
   }
   
   /**
    * Sets a date and time value for GPS
    * @param dt Date time UTC 
    */
   public void setDateTime(DTDateTime dt)
   {
       // Years of 2000 or earlier leave the stored date unchanged, because the year byte can only
       // hold an offset above 2000.
       if (dt.getYear() > 2000)
       {
           setGpsDateYear((byte) (dt.getYear() - 2000));
           setGpsDateMonth((byte) dt.getMonth());
           setGpsDateDay((byte) dt.getDay());
           setGpsDateHours((byte) dt.getHour());
           setGpsDateMinutes((byte) dt.getMinute());
           setGpsDateSeconds((byte) dt.getSecond());
       }
   }
   
   /**
    * Set a serial number for the entry
    * @param newSerialNumber  serial number
    */
   public void setSerialNumber(int newSerialNumber)
   {
       BitConverter.getBytes4(newSerialNumber).copyTo(mBinaryBuffer, OFS_SERIAL_NUMBER);
   }

   /**
    * Set an event number for the entry
    * @param eventNumber  event number
    */
   public void setEventNumber(int eventNumber)
   {
       BitConverter.getBytes4(eventNumber).copyTo(mBinaryBuffer, OFS_EVENT_NUMBER);
   }

   /**
    * Sets new GPS latitude and longitude.
    * @param lat new latitude
    * @param lon new logntude
    */
   public void setGpsLocation(float lat, float lon)
   {
       // Truncates to whole millionths of a degree. Recomputes the checksum because the bytes have
       // changed.
       BitConverter.getBytes4((int) (lat * 1000000)).copyTo(mBinaryBuffer, OFS_GPS_LATITUDE);
       BitConverter.getBytes4((int) (lon * 1000000)).copyTo(mBinaryBuffer, OFS_GPS_LONGITUDE);
       updateChecksum();
   }

   /**
    * Gets message checksum
    * @return message checksum
    */
   public long getChecksum()
   {
       // Reads from the footer, which is placed by buffer length. A buffer shorter than 4 bytes
       // gives a negative index.
       return BitConverter.toLong(mBinaryBuffer, mBinaryBuffer.length - FOOTER_SIZE);
   }
   
   /**
    * Sets a checksum
    * @param newVal checksum value
    */
   private void setChecksum(long newVal)
   {
       TempBytes temp = BitConverter.getBytes(newVal);
       // Writes at the footer. The value is expected to fit the 4 footer bytes.
       temp.copyTo(mBinaryBuffer, mBinaryBuffer.length - FOOTER_SIZE);
   }

   /**
    * Updates checksum if the buffer isn't null
    */
   void updateChecksum()
   {
       if (mBinaryBuffer == null)
       {
           return;
       }
       long checksum = computeChecksum();
       setChecksum(checksum);
   }

   /**
    * Computes checksum on the byte array, excluding the last 4 bytes (footer).
    * @return s calculated checksum
    */
   public long computeChecksum()
   {
       long result = 0;
       // count checksum
       int checksumSize = mBinaryBuffer.length - FOOTER_SIZE;
       // Unsigned sum of every byte before the footer, so the checksum never includes itself. For
       // example bytes 1, 255 and 2 give 258.
       for (int indexByte = 0; indexByte < checksumSize; indexByte++)
       {
           result += BitConverter.unsignedByteToInt(mBinaryBuffer[indexByte]);
       }
       return result;
   }
     
   @Override
   public byte[] getBytes()
   {
       // Returns the internal array itself, so changes made through it change this entry.
       return mBinaryBuffer;
   }

   String getDiagSeparator()
   {
       return "==============";
   }
   
   /**
    * Determines if current location is a valid GPS position or not
    * @return true if the location has valid GPS
    */
   @Override
   public boolean hasValidGps()
   {
       return new GpsLocation(this.getGpsLatitude(), this.getGpsLongitude()).isValidGps();
   }

   
   @Override
   public String toString()
   {
       // Append contents of the entry split by "semi-colon"
       return "EventType=" + this.getEventType() + ";EventTrigger=" + this.getEventTrigger() +
            ";EventTriggerLabel=" + this.getEventTrigger() + "-" + getTriggerLabel(this.getEventTrigger()) +
            ";EventVersion=" + this.getEventVersion() + ";Length=" + this.getMsgLength() +
            ";SerialNumber=" + this.getSerialNumber() + ";EventNumber=" + this.getEventNumber() +
            ";SegmentNumber=" + this.getSegmentNumber() + ";ClockTick=" + this.getClockTick() +
            ";GpsStatus=" + this.getGpsFixQuality() + ";DateTime=" + this.getDateTime() +
            ";GpsLatitude=" + this.getGpsLatitude() + ";GpsLongitude=" + this.getGpsLongitude() +
            ";GpsHeading=" + this.getGpsHeading() + ";GpsSpeed=" + this.getGpsSpeed();
   }   
   
   /**
    * Get event's trigger reason as string.
    * @param triggerReason trigger reason
    * @return string representation of the event trigger
    */
   public static String getTriggerLabel(int triggerReason)
   {
       String ret = "";

       // Each trigger reason is one bit. Several reasons may be set, and their labels are joined
       // in bit order.
       if (hasTriggerReason(triggerReason, 1))
       {
           ret += " STATE CHANGE";
       }
       if (hasTriggerReason(triggerReason, 2))
       {
           ret += " REQUESTED";
       }
       if (hasTriggerReason(triggerReason, 4))
       {
           ret += " TIMED RESPONSE";
       }
       if (hasTriggerReason(triggerReason, 8))
       {
           ret += " INITIAL STATE";
       }
       if (hasTriggerReason(triggerReason, 16))
       {
           ret += " MIDNIGHT";
       }
       if (hasTriggerReason(triggerReason, 32))
       {
           ret += " NEW HOUR";
       }
       if (hasTriggerReason(triggerReason, 64))
       {
           ret += " NULL EVENT";
       }
       if (hasTriggerReason(triggerReason, 128))
       {
           ret += " CONSTS UPDATED";
       }
       
       if (hasTriggerReason(triggerReason, 256))
       {
          ret += " JURISDICTION_CHANGE";
       }
       
       if (hasTriggerReason(triggerReason, 512))
       {
          ret += " TOLL ROAD CHANGE";
       }
       
       if (hasTriggerReason(triggerReason, 1024))
       {
          ret += " COMMANDED_STOP";
       }
       
         
       // When no known bit is set, "UNK" is returned instead of an empty string.
       if (ret.length() <= 0)
       {
           ret = "UNK";
       }
       return ret;
   }
   
   /**
    * Converts internal HOS state code to readable string
    * @param stateCode HOS state code
    * @return HOS state name
    */
   public static String getHosStateName(int stateCode)
   {
       // Only the low byte is kept, so 257 is treated as 1.
       return getHosStateName((byte) stateCode);
   }
   
   /**
    * Converts internal HOS state code to readable string
    * @param stateCode HOS state code
    * @return HOS state name
    */
   public static String getHosStateName(byte stateCode)
   {
      String stateName = "Unknown";
      switch(stateCode)
      {
         case ObcConstants.HOSSTATE_DRIVE:
            stateName = "Drive";
            break;
         case ObcConstants.HOSSTATE_STOPPED:
            stateName = "Stopped";
            break;
         default:
            stateName = "Unknown";
            break;
      }
      return stateName;
   }
   
   /**
    * Determines if trigger reason is available in the trigger event. The trigger event is constructed by
    * adding trigger reason that are located in one byte.
    * @param triggerEvent event trigger
    * @param reason requested reason for a given trigger
    * @return true if trigger reason is set in trigger event
    */
   public static boolean hasTriggerReason(int triggerEvent, int reason)
   {
       // True only if every bit in reason is set. A reason of 0 always matches.
       return ((triggerEvent & reason) == reason);
   }
}
