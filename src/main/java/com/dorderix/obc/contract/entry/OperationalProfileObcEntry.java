/*
 * Decodes an operational profile record whose body starts at byte 44. It holds the motion state,
 * the segment type, a histogram start time and duration, and an odometer at the end read relative
 * to base 64. The constructor rejects buffers under 76 bytes, so every fixed offset read here lies
 * inside the copy.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;

public class OperationalProfileObcEntry extends BaseObcEntry {
    private static final int MST_OFS_BASE = 44;
    private static final int MST_SIZE = 20;

    /**
     * Base of the section that holds the odometer at the end; GetOfepOfs adds relative offsets to
     * it.
     */
    private static final int OFEP_OFS_BASE = MST_OFS_BASE + MST_SIZE; // 64
    private static final int OFEP_OFS_ODOMETER_AT_END = 4;

    private static final int OFS_CURRENT_MOTION_STATE = 44;
    private static final int OFS_CURRENT_SEGMENT_TYPE = 46;
    private static final int OFS_HISTOGRAM_DATE_YEAR = 48;
    private static final int OFS_HISTOGRAM_DATE_MONTH = 49;
    private static final int OFS_HISTOGRAM_DATE_DAY = 50;
    private static final int OFS_HISTOGRAM_DATE_HOURS = 51;
    private static final int OFS_HISTOGRAM_DATE_MINUTES = 52;
    private static final int OFS_HISTOGRAM_DATE_SECONDS = 53;

    private static final int OFS_HISTOGRAM_DURATION = 56;

    private static final int ODOMETER_AT_END_LENGTH = 4;

    private static final int BodySize = 28;

    public OperationalProfileObcEntry(byte[] buffer) throws ObcEntryLengthException
    {
        if (buffer == null)
        {
            throw (new ObcEntryLengthException("NULL byte buffer"));
        }
        if (buffer.length < 76)
        {
            throw (new ObcEntryLengthException("Too small byte buffer"));
        }
        mBinaryBuffer = new byte[buffer.length];
        (new TempBytes(buffer)).copyTo(mBinaryBuffer, 0);
    }

    /**
     * Unsigned read at 64 + 4 = 68, divided by 10, e.g. 12345 gives 1234.5; there is no -1 check.
     */
    public float getOfepOdometerAtEnd() {
        long odometerEnd;
        odometerEnd = BitConverter.bytes2UInt(mBinaryBuffer, GetOfepOfs(OFEP_OFS_ODOMETER_AT_END));
        return odometerEnd / 10f;
    }

    /**
     * Needs at least 44 + 20 + 4 + 4 = 72 bytes; null gives false. Any instance of this class
     * passes, since its constructor requires 76.
     */
    public static boolean isValidOdometerLength(BaseObcEntry ofepObcEntry)
    {
        if (ofepObcEntry != null
                && ofepObcEntry.getBytes().length >= MST_OFS_BASE + MST_SIZE + OFEP_OFS_ODOMETER_AT_END + ODOMETER_AT_END_LENGTH)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public Byte getCurrentMotionState(){
            // Boxed to Byte; offset 44 is the start of the body.
            return mBinaryBuffer[OFS_CURRENT_MOTION_STATE];
    }

    public int getHistogramDuration() {
        return BitConverter.toUnsignedInt(mBinaryBuffer, OFS_HISTOGRAM_DURATION);
    }

    public byte getCurrentSegmentType(){
        return mBinaryBuffer[OFS_CURRENT_SEGMENT_TYPE];
    }

    public boolean isUsedToMatchRouteStop() {
        // Tests only the lowest bit of the trigger, e.g. trigger 3 gives true and 2 gives false.
        return (getEventTrigger() & 1) == 1;
    }

    public DTDateTime getHistogramStartDateTime() {
        // Signed bytes at 48 to 53, with the year stored as an offset from 2000.
        return new DTDateTime(
                mBinaryBuffer[OFS_HISTOGRAM_DATE_YEAR] + 2000,
                mBinaryBuffer[OFS_HISTOGRAM_DATE_MONTH],
                mBinaryBuffer[OFS_HISTOGRAM_DATE_DAY],
                mBinaryBuffer[OFS_HISTOGRAM_DATE_HOURS],
                mBinaryBuffer[OFS_HISTOGRAM_DATE_MINUTES],
                mBinaryBuffer[OFS_HISTOGRAM_DATE_SECONDS]);
    }

    private int GetOfepOfs(int relativeOfs) { return (OFEP_OFS_BASE + relativeOfs); }
}
