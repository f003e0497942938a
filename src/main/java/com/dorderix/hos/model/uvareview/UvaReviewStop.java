/*
 * A STOP review that holds the stop log entry, its OBC entry and a label. It does no timing
 * itself. A start review reads the stop's log entry through getStopUvaLogEntry to measure the
 * driving segment between them.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.obc.contract.entry.HosEldObcEntry;

public class UvaReviewStop extends UvaReview implements IUvaReviewStop {

    private final IDriverLogEntry mStopUvaLogEntry;
    /**
     * Holds the OBC entry passed as stopUvaObcEntry, which getStopUvaObcEntry returns.
     */
    private final HosEldObcEntry mStopUvaRelayEntry;
    private final String mStopLabel;

    public UvaReviewStop(IDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaObcEntry, String stopLabel) {
        super(UvaReviewType.STOP);
        mStopUvaLogEntry = stopUvaLogEntry;
        mStopUvaRelayEntry = stopUvaObcEntry;
        mStopLabel = stopLabel;
    }

    @Override
    public IDriverLogEntry getStopUvaLogEntry() {
        return mStopUvaLogEntry;
    }

    @Override
    public HosEldObcEntry getStopUvaObcEntry() {
        return mStopUvaRelayEntry;
    }

    @Override
    public String getStopLabel() {
        return mStopLabel;
    }

}
