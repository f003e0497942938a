/*
 * A START_STOP review that carries both endpoints, each as a log entry, an OBC entry and a label,
 * so it can measure its own driving segment. Each overload that takes an IUvaReviewStop delegates
 * to its no-argument form. A caller handling it like a start review therefore gets the same result
 * whatever stop it passes.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStartStop;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewStop;
import com.dorderix.obc.contract.entry.HosEldObcEntry;

public class UvaReviewStartStop extends UvaReview implements IUvaReviewStartStop {

    private final IDriverLogEntry mStartUvaLogEntry;
    /**
     * Holds the OBC entry passed as startUvaObcEntry, which getStartUvaObcEntry returns.
     */
    private final HosEldObcEntry mStartUvaRelayEntry;
    private final String mStartLabel;
    private final IDriverLogEntry mStopUvaLogEntry;
    /**
     * Holds the OBC entry passed as stopUvaObcEntry, which getStopUvaObcEntry returns.
     */
    private final HosEldObcEntry mStopUvaRelayEntry;
    private final String mStopLabel;

    public UvaReviewStartStop(IDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaObcEntry, String startLabel, IDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaObcEntry, String stopLabel) {
        super(UvaReviewType.START_STOP);
        mStartUvaLogEntry = startUvaLogEntry;
        mStartUvaRelayEntry = startUvaObcEntry;
        mStartLabel = startLabel;
        mStopUvaLogEntry = stopUvaLogEntry;
        mStopUvaRelayEntry = stopUvaObcEntry;
        mStopLabel = stopLabel;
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

    @Override
    public int getUvaDrivingSegmentTime() {
        // Uses the two stored endpoints. A missing entry or timestamp on either side gives 0
        // through the shared helper.
        return computeSegmentDurationSeconds(mStartUvaLogEntry, mStopUvaLogEntry);
    }

    /**
     * Returns the same value as the no-argument form for any uvaReviewStop, null included.
     */
    @Override
    public int getUvaDrivingSegmentTime(IUvaReviewStop uvaReviewStop) {
        return getUvaDrivingSegmentTime();
    }

    @Override
    public boolean isDrivingSegmentTimeOverUvaRejectionTime(int uvaRejectionMinutes) {
        // The comparison is strict against minutes times 60. With a 10-minute limit, a 600-second
        // segment is not over and 601 seconds is.
        return getUvaDrivingSegmentTime() > (uvaRejectionMinutes * 60);
    }

    @Override
    public boolean isDrivingSegmentTimeOverUvaRejectionTime(IUvaReviewStop uvaReviewStop, int uvaRejectionMinutes) {
        // the given stop is ignored; this review carries its own stop entry
        return isDrivingSegmentTimeOverUvaRejectionTime(uvaRejectionMinutes);
    }
}
