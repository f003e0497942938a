/*
 * Downlink result carrying one status byte that tells whether a driver's HOS log was edited. It
 * reads and writes that byte by hand.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class DownlinkHOSResult implements IDownlinkResult
{
    public static final byte RESULT_LOG_NOT_EDITED = 0x00;
    public static final byte RESULT_LOG_EDITED = 0x01;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Byte, index = 1, actualType = Integer.class)
    private byte mLogEdited;

    @Override
    public void deserializeFromByte(ITransactionStream ts) {
        mLogEdited = ts.readByte();
    }

    @Override
    public ITransactionStream serializeTo(ITransactionStream ts) {
        // A null stream yields null, and nothing is written.
        if (ts == null) {
            return null;
        }
        ts.appendByte(mLogEdited);
        return ts;
    }

    public boolean isLogEdited() {
        // Only 0x01 counts as edited; 0x00 and every other byte read as not edited.
        return mLogEdited == RESULT_LOG_EDITED;
    }

    public void setLogEdited(byte resultCode) {
        this.mLogEdited = resultCode;
    }
}
