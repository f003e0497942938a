package com.dorderix.hos.ui.uvareview.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.pelrarel.ignition.common.module.HOSModule;

/**
 * This class represents the model view of a stop point only (no start or no parsed start) of the UVA Review list.
 */
public class UvaReviewStop extends UvaReview
{

    private final IDriverLogEntry mStopUvaLogEntry;
    private final HosEldObcEntry mStopUvaRelayEntry;
    private final String mStopLabel;

    /**
     * Never assigned in this class, so it stays null.
     */
    private HOSModule mHOSModule;

    /**
     * @param stopUvaLogEntry       IDriverLogEntry corresponding to UVA stop point
     * @param stopUvaRelayEntry     HosEldObcEntry corresponding to UVA stop point
     * @param stopLabel             String to represent the stop field
     */
    public UvaReviewStop(IDriverLogEntry stopUvaLogEntry, HosEldObcEntry stopUvaRelayEntry, String stopLabel)
    {
        // Always a stop-only row; the entry, relay entry and label are stored as given.
        super(UVA_STOP);
        mStopUvaLogEntry = stopUvaLogEntry;
        mStopUvaRelayEntry = stopUvaRelayEntry;
        mStopLabel = stopLabel;
    }

    /**
     * UvaReviewStart reads this entry's timestamp without checking it for null, so a stop row
     * given a null entry makes that check throw.
     */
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
}
