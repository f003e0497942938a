/*
 * Remark event body: type and subtype, a text string and a state code int, serialized after the
 * HOSEvent header in that order.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtRemark extends HOSEvent
{
    private int mType;
    private int mSubType;
    private String mText;
    private int mStateCode;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Type and subtype are ints but are written as single bytes and read back with readByte,
        // so only values in the byte range survive a round trip.
        stream.appendByte(mType);
        stream.appendByte(mSubType);
        stream.appendString(mText);
        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Reads mirror bodyToBytes field for field, continuing after the header consumed by
        // HOSEvent.fromLocalBytes.
        this.mType = stream.readByte();
        this.mSubType = stream.readByte();
        this.mText = stream.readString();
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

    public int getSubType()
    {
        return mSubType;
    }

    public void setSubType(int mSubType)
    {
        this.mSubType = mSubType;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String mText)
    {
        this.mText = mText;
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
