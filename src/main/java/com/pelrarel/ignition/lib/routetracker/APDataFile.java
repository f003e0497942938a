/*
 * Wraps one stored data file as a type code, a byte payload and a timestamp, and maps between that
 * triple and a record-store name of the form prefix + yyMMddhhmmss + ".ftp". The type comes from
 * the name's prefix and the timestamp from the twelve digits after "Data". When those digits are
 * absent, the current time is used. Static helpers give each type's name prefix, fixed header
 * length and record length, which the storage code uses when splitting oversized payloads.
 */
package com.pelrarel.ignition.lib.routetracker;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class APDataFile
    {
    /**
     * One of the FTYPE_ constants; it picks the name prefix and the record size used for
     * splitting.
     */
    private int m_fileType; // FTYPE_xxx
    private byte[] m_data;
    private DTDateTime m_timestamp; // DateTime part of the file name

    public final static int FTYPE_FMDATA = 1;
    public final static int FTYPE_ENGDATA = 2;
    public final static int FTYPE_EVENTDATA = 3;

    public final static int FTYPE_OTHERDATA = 9;
    public final static int FTYPE_DBGDATA = 10;
    public final static int FTYPE_SYSLOGDATA = 11;


    public APDataFile(int fileType, byte[] data, DTDateTime timestamp)
        {
        m_fileType = fileType;
        m_data = data;
        m_timestamp = timestamp;
        }

    public APDataFile(String fileName, byte[] data)
        {
        // Case-insensitive prefix match; any unrecognised name becomes FTYPE_OTHERDATA.
        m_fileType = getFileType(fileName);
        m_data = data;
        // Get the timestamp from the recordstore name
        int tsFrom = fileName.indexOf("Data");
        // Needs "Data" plus twelve digits after it. For "ENGData..." tsFrom is 3, so year digits
        // sit at 7-8, month at 9-10, day 11-12, hour 13-14, minute 15-16 and second 17-18. A pair
        // that fails to parse becomes 0, and years are taken as 2000 plus the two digits.
        if(  tsFrom >= 0 && fileName.length() >= tsFrom+4+2*6 ) // "xxDataYYMMDDhhmmss"
            {
            m_timestamp = new DTDateTime(
                2000 +StringUtils.toInt(fileName.substring(tsFrom+4, tsFrom+4+2), 0),
                StringUtils.toInt(fileName.substring(tsFrom+6, tsFrom+6+2), 0),
                StringUtils.toInt(fileName.substring(tsFrom+8, tsFrom+8+2), 0),
                StringUtils.toInt(fileName.substring(tsFrom+10, tsFrom+10+2), 0),
                StringUtils.toInt(fileName.substring(tsFrom+12, tsFrom+12+2), 0),
                StringUtils.toInt(fileName.substring(tsFrom+14, tsFrom+14+2), 0) );
            }
        else
            {
            // Names too short to hold the digits, or without "Data", are stamped with the moment
            // of loading.
            m_timestamp = DTDateTime.now();
            }
        }

    public String getFileName()
        {
        // A type without its own prefix, including FTYPE_OTHERDATA, gets "MSCData".
        String fn= getFilePrefix(m_fileType);
        fn += m_timestamp.toString("yyMMddhhmmss");
        fn += ".ftp";
        return fn;
        }

    public int getFileType()
        {
        return m_fileType;
        }

    private void setFileType(int m_fileType) {
        this.m_fileType = m_fileType;
    }

    public byte[] getData()
        {
        return m_data;
        }

    private void setData(byte[] m_data) {
        this.m_data = m_data;
    }

    public DTDateTime getTimestamp()
        {
        return m_timestamp;
        }

    private void setTimestamp(DTDateTime m_timestamp) {
        this.m_timestamp = m_timestamp;
    }

    public int getSize()
        {
        // A null payload counts as zero bytes, so callers can compare sizes without a null check.
        return (m_data != null ? m_data.length : 0);
        }

    public int getHeaderSize()
        {
        return getHeaderSize(m_fileType);
        }

    public int getRecordSize()
        {
        return getRecordSize(m_fileType);
        }

    //-----------------------------------
    // static methods

    public static String getFilePrefix(int fileType)
        {
        switch(fileType)
            {
            case FTYPE_FMDATA:
                return "FMData";
            case FTYPE_ENGDATA:
                return "ENGData";
            case FTYPE_EVENTDATA:
                return "EVData";
            case FTYPE_DBGDATA:
                return "DBGData";
            case FTYPE_SYSLOGDATA:
                return "SLData";
            default:
                return "MSCData";
            }
        }

    public static int getFileType(String fileName)
        {
        fileName = fileName.toUpperCase();

        if( fileName.startsWith("FMDATA") )
            return FTYPE_FMDATA;
        if( fileName.startsWith("ENGDATA") )
            return FTYPE_ENGDATA;
        if( fileName.startsWith("EVDATA") )
            return FTYPE_EVENTDATA;
        if( fileName.startsWith("SLDATA") )
            return FTYPE_SYSLOGDATA;
        if( fileName.startsWith("DBGDATA") )
            return FTYPE_DBGDATA;

        return FTYPE_OTHERDATA;
        }

    /**
     * The header length is 15 bytes for every type; the parameter is not consulted.
     */
    public static int getHeaderSize( int fileType )
        {
        return 15;
        }

    /**
     * Record length per type; splitting keeps each chunk a whole number of these records after the
     * header.
     */
    public static int getRecordSize( int fileType)
        {
        switch(fileType)
            {
            case FTYPE_FMDATA:
                return 28;
            case FTYPE_ENGDATA:
                return 56;
            case FTYPE_EVENTDATA:
                return 20;
            }
        // Every other type, including debug and syslog files, is split in 100-byte steps.
        return 100; // shouldn't happen, but...
        }
    }
