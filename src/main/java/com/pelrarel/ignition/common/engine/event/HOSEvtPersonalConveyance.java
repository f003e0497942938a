/*
 * Personal-conveyance event body: a begin/end flag byte, an odometer float and a state code int.
 * bodyToBytes writes them and bodyFromLocalBytes reads them in that order, after the HOSEvent
 * header.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtPersonalConveyance extends HOSEvent
{
    private byte mBeginEndFlag;
    private float mOdometer;
    private int mStateCode;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // The flag byte leads the body. bodyFromLocalBytes must read the same three fields in the
        // same order, or the odometer and state code are misread.
        stream.appendByte(mBeginEndFlag);
        stream.appendFloat(mOdometer);
        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        this.mBeginEndFlag = stream.readByte();
        this.mOdometer = stream.readFloat();
        this.mStateCode = stream.readInt();
    }

    public byte getBeginEndFlag()
    {
        return mBeginEndFlag;
    }

    public void setBeginEndFlag(byte mBeginEndFlag)
    {
        this.mBeginEndFlag = mBeginEndFlag;
    }

    public float getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(float mOdometer)
    {
        this.mOdometer = mOdometer;
    }

    public int getStateCode()
    {
        return this.mStateCode;
    }

    public void setStateCode(int mStateCode)
    {
        this.mStateCode = mStateCode;
    }


}
