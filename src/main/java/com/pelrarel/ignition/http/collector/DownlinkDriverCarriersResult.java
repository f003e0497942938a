/*
 * Downlink result carrying one status byte that reports whether the driver's carriers were
 * updated. It reads and writes that byte by hand.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class DownlinkDriverCarriersResult implements IDownlinkResult
{
    public static final byte RESULT_CARRIERS_UPDATED = 0x01;

    @IgnitionSerializeIndexAnnotation(type = IgnitionSerializeType.Byte, index = 1, actualType = Integer.class)
    private byte mCarriersUpdated;

    @Override
    public void deserializeFromByte(ITransactionStream ts) {
        mCarriersUpdated = ts.readByte();
    }

    @Override
    public ITransactionStream serializeTo(ITransactionStream ts) {
        // Unlike DownlinkDriverSettingsResult, a null stream is not replaced; null is returned and
        // nothing is written.
        if (ts == null) {
            return null;
        }
        ts.appendByte(mCarriersUpdated);
        return ts;
    }

    public boolean getCarriersUpdated() {
        // Only 0x01 counts as updated; any other byte reads as false.
        return mCarriersUpdated == RESULT_CARRIERS_UPDATED;
    }

    public void setCarriersUpdated(byte resultCode) {
        this.mCarriersUpdated = resultCode;
    }
}
