package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.TempBytes;

/**
 * On-board computer entry that represents a DEM fault
 
 */
public class DiagnosticMalfunctionObcEntry extends BaseObcEntry implements IDiagnosticMalfunctionObcEntry
{
    
    /**
     * Offset of the Previous Sent Flag field
     */
    public static final int OFFSET_PREVIOUS_SENT_FLAG = 0x2C;

    /**
     * Offset of the Code field
     */
    public static final int OFFSET_CODE = 0x2D;

    /**
     * Offset of the Status field
     */
    public static final int OFFSET_STATUS = 0x2E;

    /**
     * Offset of the Jurisdiction field
     */
    private static final int OFFSET_JURISDICTION = 0x2F;

    /**
     * Offset of the Sub-code field
     */
    public static final int OFFSET_SUB_CODE = 0x30;

    /**
     * Offset of the Odometer field
     */
    public static final int OFFSET_ODOMETER = 0x34;

    /**
     * Offset of the Total Engine Hours offset
     */
    private static final int OFFSET_TOTAL_ENGINE_HOURS = 0x38;
    
    /**
     * Offset of the Time Since Last Total Vehicle Distance field
     */
    private static final int OFFSET_TIME_SINCE_LAST_TVD = 0x3C;

    /**
     * Offset of the Time Since Last Total Engine Hours field
     */
    private static final int OFFSET_TIME_SINCE_LAST_TEH = 0x3E;
    
    /**
     * Offset in the Binary Buffer of the 1 byte UdpFlags field
     */
    private static final int OFFSET_UDP_FLAGS = 0x40;
    
    /**
     * bit in the 1 byte UdpFlags field that will be set if the entry has been acknowledged as a UDP by the server.
     */
    private static final int UDP_ACKNOWLEDGED_BIT = 3;
    
    /**
     * Creates a new DiagnosticMalfunctionObcEntry
     * @param buffer The buffer containing the new entry
     * @throws ObcEntryLengthException if the given buffer is null
     */
    public DiagnosticMalfunctionObcEntry(final byte[] buffer) throws ObcEntryLengthException
    {
        if (buffer == null)
        {
            throw new ObcEntryLengthException("NULL buffer");
        }
        
        // The entry keeps its own copy of the bytes, so later changes to the caller's array do not
        // reach this entry.
        mBinaryBuffer = new byte[buffer.length];
        new TempBytes(buffer).copyTo(mBinaryBuffer, 0);
    }

    /**
     * Creates a new DiagnosticMalfunctionObcEntry based on an existing IDiagnosticMalfunctionObcEntry
     * @param orig The source IDiagnosticMalfunctionObcEntry
     * @throws ObcEntryLengthException if the buffer of the source entry is null
     */
    public DiagnosticMalfunctionObcEntry(final IDiagnosticMalfunctionObcEntry orig) throws ObcEntryLengthException
    {
        // The source bytes are cloned here and then copied again by the byte-array constructor. A
        // null from getBytes() fails here before the null check is reached.
        this(orig.getBytes().clone());
    }

    @Override
    public int getPreviouslySentFlag()
    {
        // Only bit 0 of this byte is the previously-sent flag. Bit 7 of the same byte holds the
        // received-in-realtime flag, so the byte must never be compared as a whole.
        return NumberUtils.isBitSet(mBinaryBuffer[OFFSET_PREVIOUS_SENT_FLAG], 0)
               ? 1 : 0;
    }

    @Override
    public boolean hasBeenSentToHost()
    {
        return getPreviouslySentFlag() == 1;
    }

    @Override
    public int getCode()
    {
        // Known codes are returned as stored, anything else as 0
        switch (mBinaryBuffer[OFFSET_CODE])
        {
            // The value 1 is a raw number, not the character '1' (0x31). Both are kept as valid
            // codes.
            case 1:
                return 1;
            case '1':
                return '1';
            case '2':
                return '2';
            case '3':
                return '3';
            case '4':
                return '4';
            case '5':
                return '5';
            case '6':
                return '6';
            case 'E':
                return 'E';
            case 'L':
                return 'L';
            case 'O':
                return 'O';
            case 'P':
                return 'P';
            case 'R':
                return 'R';
            case 'S':
                return 'S';
            case 'T':
                return 'T';
            // Any byte outside the listed set reads as 0, so setCode can store a value that
            // getCode will not return.
            default:
                return 0;
        }
    }

    @Override
    public void setCode(int code)
    {
        // Only the low 8 bits of code are stored. For example, 0x131 is stored as 0x31 and reads
        // back as '1'.
        mBinaryBuffer[OFFSET_CODE] = (byte)code;
    }
    

    @Override
    public void setSubCode(int subCode)
    {
        TempBytes bytes = BitConverter.getBytes4(subCode);
        
        bytes.copyTo(mBinaryBuffer, OFFSET_SUB_CODE);
    }

    
    @Override
    public void setEventNumber(long eventNumber)
    {
        TempBytes bytes = BitConverter.getBytes(eventNumber);
        
        // The event number is written at fixed offset 12, which is outside this class's field
        // table.
        bytes.copyTo(mBinaryBuffer, 12);
    }
    
    @Override
    public int getStatus()
    {
        // Any stored value other than 1 reads as status 0.
        return mBinaryBuffer[OFFSET_STATUS] == 1 ? 1 : 0;
    }

    @Override
    public int getJurisdiction()
    {
        return mBinaryBuffer[OFFSET_JURISDICTION] & 0xFF;
    }

    @Override
    public int getSubCode()
    {
        // The sub-code is read as a long and cast to int, which matches the 4 bytes written by
        // setSubCode.
        return (int)BitConverter.toLong(mBinaryBuffer, OFFSET_SUB_CODE);
    }

    @Override
    public float getOdometer()
    {
        // The value -1 is a marker and is returned unscaled. Any other raw value is in tenths, so
        // 12345 reads as 1234.5.
        float odometer = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_ODOMETER);
        if (odometer != (float)-1.0)
        {
            odometer /= (float)10.0;
        }

        return odometer;
    }

    @Override
    public float getTotalEngineHours()
    {
        // The value -1 is a marker and is returned unscaled. Any other raw value is in twentieths
        // of an hour, so 200 reads as 10.0.
        float totalEngineHours = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_TOTAL_ENGINE_HOURS);
        if (totalEngineHours != (float)-1.0)
        {
            totalEngineHours /= (float)20.0;
        }

        return totalEngineHours;
    }
    
    @Override
    public int getTimeSinceLastTotalVehicleDistance()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TIME_SINCE_LAST_TVD);
    }
    
    @Override
    public int getTimeSinceLastTotalEngineHours()
    {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OFFSET_TIME_SINCE_LAST_TEH);
    }

    
    @Override
    public byte getUdpFlags()
    {
      // Entries with event version 0 have no UDP flags byte, so the byte at 0x40 is never read for
      // them.
      if (getEventVersion() < 1)
      {
          // UDP Flags do not exist in event version 0, so always return no udp flags.
          return 0;
      }
      
      return mBinaryBuffer[OFFSET_UDP_FLAGS];
    }
    
    
    @Override
    public boolean isUdp()
    {
      return NumberUtils.isBitSet(getUdpFlags(), 0);
    }
    
    @Override
    public boolean isAssignedModeUdp()
    {
      byte udpFlags = getUdpFlags();
      // Bit 0 marks the entry as UDP. A clear bit 1 then means assigned mode.
      return NumberUtils.isBitSet(udpFlags, 0) && !NumberUtils.isBitSet(udpFlags, 1);
    }
    
    @Override
    public boolean isMobileDisconnectedUdp()
    {
      byte udpFlags = getUdpFlags();
      return NumberUtils.isBitSet(udpFlags, 0) && NumberUtils.isBitSet(udpFlags, 2);
    }
    
    @Override
    public boolean hasBeenAcknowledgedAsUdp()
    {
      byte udpFlags = getUdpFlags();
      // The acknowledged bit only counts when bit 0 (UDP) is also set.
      return NumberUtils.isBitSet(udpFlags, 0) && NumberUtils.isBitSet(udpFlags, UDP_ACKNOWLEDGED_BIT);
    }
    
    /*
     * (non-Javadoc)
     * @see com.dorderix.obc.contract.entry.BaseObcEntry#toString()
     */
    @Override
    public String toString()
    {
       return super.toString() 
        .concat(";PreviouslySentFlag="+getPreviouslySentFlag())
        .concat(String.format(";Code=0x%1$02X", getCode()))
        .concat(";Status="+getStatus())
        .concat(";Jurisdiction="+getJurisdiction())
        .concat(";Sub-code="+getSubCode())
        .concat(";TotalVehicleDistance="+getOdometer())
        .concat(";TotalEngineHours="+getTotalEngineHours())
        .concat(";TimeSinceLastTVD="+getTimeSinceLastTotalVehicleDistance())
        .concat(";TimeSinceLastTEH="+getTimeSinceLastTotalEngineHours())
        .concat(String.format(";UdpFlags=0x%1$02X", getUdpFlags()));
    }

    /**
     * Sets boolean flag to indicate whether the event was received in realtime from the Vehicle.
     * @param isInRealtime boolean flag to indicate whether an event was received in real time (true) or not (false).
     */
    public void setReceivedInRealtime(boolean isInRealtime)
    {
        // binary OR with 1000 0000 to always set the value of the bit
        if(isInRealtime)
        {
            // This sets bit 7 of the byte at OFFSET_PREVIOUS_SENT_FLAG without touching bit 0, the
            // sent flag.
            mBinaryBuffer[0x2C] |= 0x80;
        }
        else
        {
            // binary AND with 0111 1111 to always unset the value of the bit 
            mBinaryBuffer[0x2C] &= 0x7F;
        }

    }

    /**
     * Get the boolean flag to indicate whether the event was received in realtime from the Vehicle.
     * @return returns a true or false indicating whether the event was received in real time from the vehicle
     */
    public boolean wasReceivedInRealtime()
    {
        return NumberUtils.isBitSet(this.mBinaryBuffer[0x2C], 7);
    }
}
