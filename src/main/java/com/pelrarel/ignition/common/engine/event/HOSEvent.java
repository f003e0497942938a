/*
 * Base for serialized engine events. toLocalBytes writes a common header (type, record version,
 * timestamp, latitude, longitude, serial number) and then appends whatever the subclass's
 * bodyToBytes returns. fromLocalBytes reads the header in the same order and hands the same
 * stream, positioned just past it, to bodyFromLocalBytes. Header and body orders must match on
 * both sides, or every later field is misread. mEventSize is held only in memory; neither method
 * writes or reads it.
 */
package com.pelrarel.ignition.common.engine.event;

import android.util.Log;

import com.pelrarel.ignition.common.engine.ruleresult.DateTime;
import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public abstract class HOSEvent
{
    private static final String TAG = "HOSEventHeader";
    private int mEventSize;

    private int mEventType;
    private int mRecordVersion;
    private DateTime mTimeStemp;
    private float mLat;
    private float mLon;
    private long mSerialNumber;

    public final byte[] toLocalBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Type and record version are written as single bytes and read back with readByte, so only
        // values in the byte range survive a round trip.
        stream.appendByte(mEventType);

        stream.appendByte(mRecordVersion);

        stream.appendDateTime(mTimeStemp);

        stream.appendFloat(mLat);
        stream.appendFloat(mLon);

        stream.appendLong(mSerialNumber);

        byte[] body = bodyToBytes();
        // A null or empty body adds nothing, which leaves a header-only record.
        if (body != null && body.length > 0)
        {
            stream.appendBytes(body);
        }

        return stream.toByteArray();
    }

    public final void fromLocalBytes(byte[] bytes)
    {
        // Any exception or OutOfMemoryError is logged and swallowed, and the method returns
        // normally either way. Fields read before the failure keep their new values; the rest keep
        // their previous ones.
        try
        {
            TransactionStream stream = new TransactionStream(bytes);

            this.mEventType = stream.readByte();

            this.mRecordVersion = stream.readByte();

            this.mTimeStemp = stream.readDateTime();

            this.mLat = stream.readFloat();
            this.mLon = stream.readFloat();

            this.mSerialNumber = stream.readLong();

            bodyFromLocalBytes(stream);
        }
        catch (Exception e)
        {
            Log.e(TAG, "EventType: " + mEventType + ". MobileEvent fromLocalBytes Exception ");
        }
        catch (OutOfMemoryError e)
        {
            Log.e(TAG, "EventType: " + mEventType + ". MobileEvent fromLocalBytes OutOfMemoryError ");
        }
    }

    public int getEventSize()
    {
        return mEventSize;
    }

    public void setEventSize(int mEventSize)
    {
        this.mEventSize = mEventSize;
    }

    public int getEventType()
    {
        return mEventType;
    }

    public void setEventType(int eventType)
    {
        this.mEventType = eventType;
    }

    public int getRecordVersion()
    {
        return mRecordVersion;
    }

    public void setRecordVersion(int recordVersion)
    {
        this.mRecordVersion = recordVersion;
    }

    public DateTime getTimeStemp()
    {
        return mTimeStemp;
    }

    public void setTimeStemp(DateTime timeStemp)
    {
        this.mTimeStemp = timeStemp;
    }

    public float getLat()
    {
        return mLat;
    }

    public void setLat(float lat)
    {
        this.mLat = lat;
    }

    public float getLon()
    {
        return mLon;
    }

    public void setLon(float lon)
    {
        this.mLon = lon;
    }

    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    public void setSerialNumber(long mSerialNumber)
    {
        this.mSerialNumber = mSerialNumber;
    }

    public abstract byte[] bodyToBytes();

    public abstract void bodyFromLocalBytes(TransactionStream stream);
}
