/*
 * A START review that holds the start log entry, its OBC entry and a label. The matching stop is
 * supplied on each call. Driving segment time runs from this start's log entry to the given stop's
 * log entry.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStart;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.obc.contract.entry.HosEldObcEntry;

public class UvaReviewStart extends UvaReview implements IUvaReviewStart {

    private final IDriverLogEntry mStartUvaLogEntry;
    private final HosEldObcEntry mStartUvaRelayEntry;
    private final String mStartLabel;

    public UvaReviewStart(IDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaObcEntry, String startLabel) {
        super(UvaReviewType.START);
        mStartUvaLogEntry = startUvaLogEntry;
        mStartUvaRelayEntry = startUvaObcEntry;
        mStartLabel = startLabel;
    }

    @Override
    public IDriverLogEntry getStartUvaLogEntry() {
        return mStartUvaLogEntry;
    }

    @Override
    public HosEldObcEntry getStartUvaObcEntry() {
        return mStartUvaRelayEntry;
    }

    @Override
    public String getStartLabel() {
        return mStartLabel;
    }

    @Override
    public int getUvaDrivingSegmentTime(IUvaReviewStop uvaReviewStop) {
        return computeSegmentDurationSeconds(mStartUvaLogEntry, uvaReviewStop != null ? uvaReviewStop.getStopUvaLogEntry() : null);
    }

    @Override
    public boolean isDrivingSegmentTimeOverUvaRejectionTime(IUvaReviewStop uvaReviewStop, int uvaRejectionMinutes) {
        return getUvaDrivingSegmentTime(uvaReviewStop) > (uvaRejectionMinutes * 60);
    }
}
