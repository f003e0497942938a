/*
 * Holds, in final fields, one detected malfunction: the entry that triggered it, its timestamp and
 * its status value, as DataRecordingMalfunctionCalculator builds it from the entry's own date-time
 * and status.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.utility.datetime.DTDateTime;

public class DetectedMalfunctionInfo
{
    private final IDiagnosticMalfunctionObcEntry mTriggeringDmEntry;
    private final DTDateTime mTimestamp;
    /**
     * This is the entry's getStatus value as passed, with no range check.
     */
    private final int mMalfunctionState;

    public DetectedMalfunctionInfo(final IDiagnosticMalfunctionObcEntry triggeringDmEntry, final DTDateTime timestamp, final int malfunctionState)
    {
        mTriggeringDmEntry = triggeringDmEntry;
        mTimestamp = timestamp;
        mMalfunctionState = malfunctionState;
    }

    public IDiagnosticMalfunctionObcEntry getTriggeringDmEntry()
    {
        return mTriggeringDmEntry;
    }

    public DTDateTime getTimestamp()
    {
        return mTimestamp;
    }

    public int getMalfunctionState()
    {
        return mMalfunctionState;
    }
}
