package com.dorderix.hos.ui.uvareview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;

/**
 * This class represents the model view of a start/stop pair only (if start/stop pair is non-parsed by the engine)
 * of the UVA Review list.
 */
public class UvaReviewStartStop extends UvaReview
{
    private final IDriverLogEntry mStartUvaLogEntry;
    private final HosEldObcEntry mStartUvaRelayEntry;
    private final String mStartLabel;

    private final IDriverLogEntry mStopUvaLogEntry;
    private final HosEldObcEntry mStopUvaRelayEntry;
    private final String mStopLabel;

    private final HOSModule mHOSModule;

    /**
     * @param startUvaLogEntry      IDriverLogEntry corresponding to UVA start point
     * @param startUvaRelayEntry    HosEldObcEntry corresponding to UVA start point
     * @param startLabel            String to represent the start field
     * @param stopUvaLogEntry       IDriverLogEntry corresponding to UVA stop point
     * @param stopUvaRelayEntry     HosEldObcEntry corresponding to UVA stop point
     * @param stopLabel             String to represent the stop field
     */
    public UvaReviewStartStop(IDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaRelayEntry,
                              String startLabel, IDriverLogEntry stopUvaLogEntry,
                              HosEldObcEntry stopUvaRelayEntry, String stopLabel)
    {
        // This constructor reads the HOS module from the global config; the overload below takes
        // it from the caller instead.
        super(UVA_START_STOP);
        mStartUvaLogEntry = startUvaLogEntry;
        mStartUvaRelayEntry = startUvaRelayEntry;
        mStartLabel = startLabel;
        mStopUvaLogEntry = stopUvaLogEntry;
        mStopUvaRelayEntry = stopUvaRelayEntry;
        mStopLabel = stopLabel;
        mHOSModule = Config.getInstance().getHosModule();
    }

    /**
     * @param startUvaLogEntry      IDriverLogEntry corresponding to UVA start point
     * @param startUvaRelayEntry    HosEldObcEntry corresponding to UVA start point
     * @param startLabel            String to represent the start field
     * @param stopUvaLogEntry       IDriverLogEntry corresponding to UVA stop point
     * @param stopUvaRelayEntry     HosEldObcEntry corresponding to UVA stop point
     * @param stopLabel             String to represent the stop field
     * @param hosModule             HOS module providing the default rejection time
     */
    public UvaReviewStartStop(IDriverLogEntry startUvaLogEntry, HosEldObcEntry startUvaRelayEntry,
                              String startLabel, IDriverLogEntry stopUvaLogEntry,
                              HosEldObcEntry stopUvaRelayEntry, String stopLabel, HOSModule hosModule)
    {
        // Same fields as the constructor above, but the caller supplies the HOS module, which is
        // used for the fallback rejection time.
        super(UVA_START_STOP);
        mStartUvaLogEntry = startUvaLogEntry;
        mStartUvaRelayEntry = startUvaRelayEntry;
        mStartLabel = startLabel;
        mStopUvaLogEntry = stopUvaLogEntry;
        mStopUvaRelayEntry = stopUvaRelayEntry;
        mStopLabel = stopLabel;
        mHOSModule = hosModule;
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

    public IDriverLogEntry getStopUvaLogEntry()
    {
        return mStopUvaLogEntry;
    }

    public HosEldObcEntry getStopUvaObcEntry()
    {
        return mStopUvaRelayEntry;
    }

    public String getStopLabel()
    {
        return mStopLabel;
    }

    public int getUvaDrivingSegmentTime()
    {
        // Any missing entry or timestamp gives 0 seconds rather than an exception.
        if (mStopUvaLogEntry == null || mStartUvaLogEntry == null ||
                mStopUvaLogEntry.getTimestamp() == null || mStartUvaLogEntry.getTimestamp() == null)
        {
            return 0;
        }
        else
        {
            // Seconds from the start entry's timestamp to the stop entry's timestamp.
            return mStopUvaLogEntry.getTimestamp().getDiffInSeconds(mStartUvaLogEntry.getTimestamp());
        }
    }

    /**
     * @return Whether the UVA segment time has exceeded the default Rejection time limit (in minutes)
     */
    public boolean isDrivingSegmentTimeOverUvaRejectionTime()
    {
        // A nonzero hidden diagnostics setting takes precedence; zero falls back to the stored HOS module,
        // which must then be non-null.
        int uvaRejectionTime = HiddenDiagnosticsActivity.getUvaLengthRejectionTime();
        if (uvaRejectionTime == 0)
        {
            uvaRejectionTime = mHOSModule.getUvaRejectionTime();
        }
        // rejection time is in minutes, segment time in seconds
        return getUvaDrivingSegmentTime() > uvaRejectionTime * 60;
    }
}
