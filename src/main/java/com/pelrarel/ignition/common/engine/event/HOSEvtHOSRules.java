/*
 * Rule-change event body holding the new rule id, the previous rule id and a state code, written
 * after the HOSEvent header in that order.
 */
package com.pelrarel.ignition.common.engine.event;

import com.pelrarel.ignition.common.engine.utils.TransactionStream;

public class HOSEvtHOSRules extends HOSEvent
{
    private int mNewRuleID;
    private int mPreRuleID;
    private int mStateCode;

    @Override
    public byte[] bodyToBytes()
    {
        TransactionStream stream = new TransactionStream();

        // Both rule ids are ints but travel as single bytes. readByte brings them back within the
        // byte range, so larger ids do not round-trip.
        stream.appendByte(mNewRuleID);
        stream.appendByte(mPreRuleID);
        stream.appendInt(mStateCode);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(TransactionStream stream)
    {
        // Reads start right after the header consumed in HOSEvent.fromLocalBytes.
        this.mNewRuleID = stream.readByte();
        this.mPreRuleID = stream.readByte();
        this.mStateCode = stream.readInt();
    }

    public int getNewRuleID()
    {
        return mNewRuleID;
    }

    public void setNewRuleID(int mNewRuleID)
    {
        this.mNewRuleID = mNewRuleID;
    }

    public int getPreRuleID()
    {
        return mPreRuleID;
    }

    public void setPreRuleID(int mPreRuleID)
    {
        this.mPreRuleID = mPreRuleID;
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
