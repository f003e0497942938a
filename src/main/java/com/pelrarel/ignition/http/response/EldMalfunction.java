/*
 * Holds one ELD malfunction record: record time, event code and malfunction code. The index
 * annotations fix the field order, 0 to 2, for the binary stream serializer. toString and
 * fromString give a text form of named parameters, using the same keys in both directions.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Logger;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class EldMalfunction
{
    private static final String LOG_TAG = EldMalfunction.class.getSimpleName();
    @IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 0, type = IgnitionSerializeType.DateTime)
    private DTDateTime mRecordTime;

    @IgnitionSerializeIndexAnnotation(actualType = Integer.class, index = 1, type = IgnitionSerializeType.Int)
    private int mEventCode;

    /**
     * A boxed Byte that is null until it is set; getMalfunctionCode and toString treat null as 0.
     */
    @IgnitionSerializeIndexAnnotation(actualType = Byte.class, index = 2, type = IgnitionSerializeType.Byte)
    private Byte mMalfunctionCode;

    public DTDateTime getRecordTime()
    {
        return mRecordTime;
    }

    public void setRecordTime(DTDateTime val)
    {
        mRecordTime = val;
    }

    public int getEventCode()
    {
        return mEventCode;
    }

    public void setEventCode(int val)
    {
        mEventCode = val;
    }

    public byte getMalfunctionCode()
    {
        return mMalfunctionCode == null ? (byte)0 : mMalfunctionCode.byteValue();
    }

    public void setMalFunctionCode(byte val)
    {
        mMalfunctionCode = val;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A null record time is written as an empty value, which fromString reads back as no time.
        StringUtils.appendParameter(sb, "mRecordTime", (mRecordTime == null ? "" : mRecordTime.toString()));
        StringUtils.appendParameter(sb, "mEventCode", mEventCode);
        StringUtils.appendParameter(sb, "mMalfunctionCode", getMalfunctionCode());

        return sb.toString();
    }

    /**
     * Returns true only when a record time was parsed; the codes are read regardless and default
     * to 0, so a line with codes but no time returns false yet still updates both codes.
     */
    public boolean fromString(String str)
    {
        boolean rv = false;
        try
        {
            // Cleared first so that a missing or unparsable time leaves null rather than the
            // previous value.
            mRecordTime = null;
            String recordTime = StringUtils.getParseValue(str, "mRecordTime", "");
            if (!StringUtils.isEmpty(recordTime))
            {
                // now() only supplies an instance for fromString to overwrite; if parsing fails
                // the instance is discarded, so the current time never reaches the field.
                DTDateTime theTime = DTDateTime.now();
                if (theTime.fromString(recordTime))
                {
                    mRecordTime = theTime;
                    rv = true;
                }
            }

            mEventCode = StringUtils.getParseValue(str, "mEventCode", 0);
            mMalfunctionCode = StringUtils.getParseValue(str, "mMalfunctionCode", (byte)0);

        }
        catch (Exception e)
        {
            // After an exception the result still reflects whether the time was parsed, and any
            // field set before the failure keeps its new value.
            Logger.get().w(LOG_TAG, "fromString(): line:" + str, e);
        }
        return rv;
    }
}
