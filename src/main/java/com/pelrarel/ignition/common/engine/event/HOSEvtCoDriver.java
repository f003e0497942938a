/*
 * Co-driver event body: a co-driver id string, a type flag byte, a comment string, a state code
 * int and an event UUID string. bodyToBytes writes them and bodyFromLocalBytes reads them in that
 * same order, after the HOSEvent header.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtCoDriver extends HOSEvent
{
    private String mCoDid;
    private byte mTypeFlag;
    private String mComment;
    private int mStateCode;
    private String mEventUUID;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Field order here must match bodyFromLocalBytes exactly, because inserting or reordering
        // a field shifts every later read.
        stream.appendString(mCoDid);
        stream.appendByte(mTypeFlag);
        stream.appendString(mComment);

        stream.appendInt(mStateCode);

        stream.appendString(mEventUUID);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Reads continue from where the header parsing in HOSEvent.fromLocalBytes stopped.
        this.mCoDid = stream.readString();
        this.mTypeFlag = stream.readByte();
        this.mComment = stream.readString();
        this.mStateCode = stream.readInt();
        this.mEventUUID = stream.readString();
    }

    public String getCoDid()
    {
        return mCoDid;
    }

    public void setCoDid(String mCoDid)
    {
        this.mCoDid = mCoDid;
    }

    public byte getTypeFlag()
    {
        return mTypeFlag;
    }

    public void setTypeFlag(byte mTypeFlag)
    {
        this.mTypeFlag = mTypeFlag;
    }

    public String getComment()
    {
        return mComment;
    }

    public void setComment(String mComment)
    {
        this.mComment = mComment;
    }

    public int getStateCode()
    {
        return this.mStateCode;
    }

    public void setStateCode(int mStateCode)
    {
        this.mStateCode = mStateCode;
    }

    public String getEventUUID()
    {
        return mEventUUID;
    }

    public void setEventUUID(String mEventUUID)
    {
        this.mEventUUID = mEventUUID;
    }

}
