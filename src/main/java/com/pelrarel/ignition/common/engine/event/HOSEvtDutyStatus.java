/*
 * Duty-status event body: duty status and mode bytes, an odometer float, the mTofs int, a manual
 * location string and a state code int, serialized after the HOSEvent header in that fixed order.
 * CalcEngine.calculate takes one of these apart from the event list and passes its serialized form
 * to the native engine.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtDutyStatus extends HOSEvent
{
    private byte mDutyStatus;
    private byte mMode;
    private float mOdometer;
    private int mTofs;
    private String mManualLocation;
    private int mStateCode;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Both status bytes come first. bodyFromLocalBytes reads them back in the same order, so
        // swapping them on one side only would exchange duty status and mode.
        stream.appendByte(mDutyStatus);
        stream.appendByte(mMode);
        stream.appendFloat(mOdometer);
        stream.appendInt(mTofs);
        stream.appendString(mManualLocation);
        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Picks up right after the header read by HOSEvent.fromLocalBytes.
        this.mDutyStatus = stream.readByte();
        this.mMode = stream.readByte();
        this.mOdometer = stream.readFloat();
        this.mTofs = stream.readInt();
        this.mManualLocation = stream.readString();
        this.mStateCode = stream.readInt();
    }

    public byte getDutyStatus()
    {
        return mDutyStatus;
    }

    public void setDutyStatus(byte mDutyStatus)
    {
        this.mDutyStatus = mDutyStatus;
    }

    public byte getMode()
    {
        return mMode;
    }

    public void setMode(byte mMode)
    {
        this.mMode = mMode;
    }

    public float getOdometer()
    {
        return mOdometer;
    }

    public void setOdometer(float mOdometer)
    {
        this.mOdometer = mOdometer;
    }

    public int getTofs()
    {
        return mTofs;
    }

    public void setTofs(int mTofs)
    {
        this.mTofs = mTofs;
    }

    public String getManualLocation()
    {
        return mManualLocation;
    }

    public void setManualLocation(String mManualLocation)
    {
        this.mManualLocation = mManualLocation;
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
