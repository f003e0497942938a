/*
 * Decodes a fixed-layout log record that starts at byte 0: six date and time bytes, latitude and
 * longitude, odometer and total engine hours. It does not extend BaseObcEntry, so it has no
 * header, checksum or version and reads only its own copy of the buffer. Odometer and engine hours
 * use the same tenths and twentieths scaling, with -1 passed through, as the state change entry.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.vehicle.contract.IEngineInfo;

public class IntermediateLogObcEntry implements IEngineInfo  {

    private static final byte OFFSET_INTERMEDIATE_LOG = 0;
    private static final byte OFFSET_GPS_DATE_YEAR    = OFFSET_INTERMEDIATE_LOG + 0;
    private static final byte OFFSET_GPS_DATE_MONTH   = OFFSET_INTERMEDIATE_LOG + 1;
    private static final byte OFFSET_GPS_DATE_DAY     = OFFSET_INTERMEDIATE_LOG + 2;
    private static final byte OFFSET_GPS_TIME_HOURS   = OFFSET_INTERMEDIATE_LOG + 3;
    private static final byte OFFSET_GPS_TIME_MINUTES = OFFSET_INTERMEDIATE_LOG + 4;
    private static final byte OFFSET_GPS_TIME_SECONDS = OFFSET_INTERMEDIATE_LOG + 5;
    /**
     * Offset 6 is skipped; latitude, longitude, odometer and engine hours then sit 4 bytes apart.
     */
    private static final byte OFFSET_GPS_LATITUDE = OFFSET_INTERMEDIATE_LOG + 7;
    private static final byte OFFSET_GPS_LONGITUDE = OFFSET_INTERMEDIATE_LOG + 11;
    private static final byte OFFSET_ODOMETER  = OFFSET_INTERMEDIATE_LOG + 15;
    private static final byte OFFSET_TOTAL_ENGINE_HOURS  = OFFSET_INTERMEDIATE_LOG + 19;

    private static final float ODOMETER_CONVERSION_FACTOR = 10;
    private static final float ENGINE_HOURS_CONVERSION_FACTOR = 20;
    private static final float LAT_LONG_CONVERSION_FACTOR = 1000000;

    protected byte mBinaryBuffer[];

    /**
     * Only null is rejected; the date getters index the copy directly, so a buffer shorter than a
     * field's offset raises ArrayIndexOutOfBoundsException when that getter runs.
     */
    public IntermediateLogObcEntry(byte[] buffer) throws ObcEntryLengthException {

        if(buffer == null)
            throw (new ObcEntryLengthException("NULL buffer"));

        mBinaryBuffer = new byte[buffer.length];
        (new TempBytes(buffer)).copyTo(mBinaryBuffer, 0);
    }

    public DTDateTime getDateTime() {
        // The year byte is stored as an offset from 2000; all six bytes are signed Java bytes
        // passed straight to DTDateTime.
        return new DTDateTime(getGpsDateYear()+2000, getGpsDateMonth(), getGpsDateDay(),  getGpsDateHours(), getGpsDateMinutes(), getGpsDateSeconds());
    }

    private byte getGpsDateYear(){
        return mBinaryBuffer[OFFSET_GPS_DATE_YEAR];
    }

    private byte getGpsDateMonth(){
        return mBinaryBuffer[OFFSET_GPS_DATE_MONTH];
    }

    private byte getGpsDateDay(){
        return mBinaryBuffer[OFFSET_GPS_DATE_DAY];
    }

    private byte getGpsDateHours(){
        return mBinaryBuffer[OFFSET_GPS_TIME_HOURS];
    }

    private byte getGpsDateMinutes(){
        return mBinaryBuffer[OFFSET_GPS_TIME_MINUTES];
    }

    private byte getGpsDateSeconds(){
        return mBinaryBuffer[OFFSET_GPS_TIME_SECONDS];
    }

    public float getLatitude() {
        // Degrees times one million as a signed value, e.g. raw 45500000 gives 45.5; no -1 check
        // is made here.
        long latitude = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_GPS_LATITUDE);
        return (float)latitude/LAT_LONG_CONVERSION_FACTOR;
    }

    public float getLongitude() {
        long longitude = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_GPS_LONGITUDE );
        return (float)longitude/LAT_LONG_CONVERSION_FACTOR;
    }

    public float getOdometer() {
        float odometerValue;
        // Raw value in tenths, e.g. 98765 gives 9876.5; a raw -1 is passed through.
        odometerValue = BitConverter.toSignedInt(mBinaryBuffer,OFFSET_ODOMETER);
        if(odometerValue != -1)
        {
            odometerValue = odometerValue / ODOMETER_CONVERSION_FACTOR;
        }
        return odometerValue;
    }

    public float getTotalEngineHours() {

        // Raw value in twentieths, e.g. 300 gives 15.0; a raw -1 is passed through.
        float totalEngineHours = BitConverter.toSignedInt(mBinaryBuffer, OFFSET_TOTAL_ENGINE_HOURS);
        if(totalEngineHours != -1)
        {
            totalEngineHours = totalEngineHours/ENGINE_HOURS_CONVERSION_FACTOR;
        }
        return totalEngineHours;
    }

    @Override
    public String toString() {
        // super is Object here, so the text starts with the class name and hash code before the
        // decoded fields.
        StringBuilder result = new StringBuilder(super.toString());
        result.append(";gpsDateTime=" + getDateTime() );
        result.append(";gpsLatitude=" + getLatitude());
        result.append(";gpsLongitude=" + getLongitude());
        result.append(";odometer=" + getOdometer());
        result.append(";totalEngineHours=" + getTotalEngineHours());
        return result.toString();
    }
}
