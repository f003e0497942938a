package com.dorderix.hos.ui.uvareview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;

/**
 * This class represents the model view of a start point only (no stop) of the UVA Review list.
 */
public class UvaReviewStart extends UvaReview
{
    private final IDriverLogEntry mStartUvaLogEntry;
    private final HosEldObcEntry mStartUvaRelayEntry;
    private final String mStartLabel;

    private final HOSModule mHOSModule;

    /**
     * @param startUvaLogEntry      IDriverLogEntry corresponding to UVA start point
     * @param startUvaRelayEntry    HosEldObcEntry corresponding to UVA start point
     * @param startLabel            String to represent the start field
     */
    public UvaReviewStart(IDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaRelayEntry,
                          String startLabel)
    {
        super(UVA_START);
        mStartUvaLogEntry = startUvaLogEntry;
        mStartUvaRelayEntry = startUvaRelayEntry;
        mStartLabel = startLabel;
        // The HOS module is read from the global config once, at construction, and kept for later
        // rejection checks.
        mHOSModule = Config.getInstance().getHosModule();
    }

    public IDriverLogEntry getStartUvaLogEntry()
    {
        return mStartUvaLogEntry;
    }

    public HosEldObcEntry getStartUvaObcEntry()
    {
        return mStartUvaRelayEntry;
    }

    public String getStartLabel()
    {
        return mStartLabel;
    }

    /**
     * @return Whether the UVA segment time has exceeded the default Rejection time limit (in minutes)
     */
    public boolean isDrivingSegmentTimeOverUvaRejectionTime(UvaReviewStop uvaReviewStop)
    {
        // A nonzero hidden diagnostics setting takes precedence; zero means unset and falls back to the HOS
        // module value.
        int uvaRejectionTime = HiddenDiagnosticsActivity.getUvaLengthRejectionTime();
        if (uvaRejectionTime == 0)
        {
            uvaRejectionTime = mHOSModule.getUvaRejectionTime();
        }
        // rejection time is in minutes, segment time in seconds
        return getUvaDrivingSegmentTime(uvaReviewStop) > uvaRejectionTime * 60;
    }

    private int getUvaDrivingSegmentTime(UvaReviewStop uvaReviewStop)
    {
        // A missing stop row, start entry or timestamp gives 0 seconds, which is over the limit
        // only if the limit is negative. A stop row whose log entry is null is not guarded and
        // throws.
        if (uvaReviewStop == null ||mStartUvaLogEntry == null ||
                uvaReviewStop.getStopUvaLogEntry().getTimestamp() == null || mStartUvaLogEntry.getTimestamp() == null)
        {
            return 0;
        }
        else
        {
            // Seconds from the start timestamp to the stop timestamp, taken from the stop row's
            // log entry.
            return uvaReviewStop.getStopUvaLogEntry().getTimestamp().getDiffInSeconds(mStartUvaLogEntry.getTimestamp());
        }
    }
}
