/*
 * Work-time extension event body: type and detail values plus a state code int, serialized after
 * the HOSEvent header in that order.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtWorkTimeExt extends HOSEvent
{
    private int mType;
    private int mDetail;
    private int mStateCode;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Type and detail are ints stored as single bytes. readByte returns them within the byte
        // range, so values outside it do not round-trip.
        stream.appendByte(mType);
        stream.appendByte(mDetail);
        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        this.mType = stream.readByte();
        this.mDetail = stream.readByte();
        this.mStateCode = stream.readInt();
    }

    public int getType()
    {
        return mType;
    }

    public void setType(int mType)
    {
        this.mType = mType;
    }

    public int getDetail()
    {
        return mDetail;
    }

    public void setDetail(int mDetail)
    {
        this.mDetail = mDetail;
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
