/*
 * Immutable record of one operating-zone transition: the zone before and after it, plus the AVL
 * sample in effect when it was detected. The timestamp is not stored separately; every call reads
 * it from that AVL sample.
 */
package com.pelrarel.ignition.application.hos;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;

public class OperatingZoneChangeRecord {
    /**
     * The AvlData record retrieved when the zone change was detected.
     */
    private final AvlData mAvlData;

    /**
     * The time the operating zone change was detected
     *
     * @return DTDateTime
     */
    public DTDateTime getTimestamp() {
        return mAvlData.getDateTime();
    }

    /**
     * The preceding operating zone
     */
    private final OperatingZone mPreviousOperatingZone;
    /**
     * The current operating zone
     */
    private final OperatingZone mCurrentOperatingZone;

    /**
     * The argument order is current zone then previous zone, the reverse of the field
     * declarations; swapping them at a call site still compiles but inverts the recorded change.
     */
    public OperatingZoneChangeRecord(OperatingZone currentOperatingZone, OperatingZone previousOperatingZone, AvlData avlData) {
        mCurrentOperatingZone = currentOperatingZone;
        mPreviousOperatingZone = previousOperatingZone;
        mAvlData = avlData;
    }

    public OperatingZone getPreviousOperatingZone() {
        return mPreviousOperatingZone;
    }
    public OperatingZone getCurrentOperatingZone() {
        return mCurrentOperatingZone;
    }
    public AvlData getAvlData() {
        return mAvlData;
    }
}
