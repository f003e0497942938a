/*
 * Request event describing an archive export: a trigger type code, a target file name and a
 * from/to date range, all fixed at construction. The class does not check that fromDate precedes
 * toDate or that any value is non-null.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.utility.datetime.DTDateTime;

public class ArchiveExport
{
    private final int mTriggerType;
    private final String mExportFileName;
    private final DTDateTime mFromDate;
    private final DTDateTime mToDate;

    public ArchiveExport(int triggerType, String exportFileName, DTDateTime fromDate, DTDateTime toDate)
    {
        mTriggerType = triggerType;
        mExportFileName = exportFileName;
        mFromDate = fromDate;
        mToDate = toDate;
    }

    /**
     * Returns the value passed to the constructor as triggerType; the getter name differs from the
     * field name.
     */
    public int getMobileLogExportTrigger() { return mTriggerType; }
    public DTDateTime getFromDate() { return mFromDate; }
    public DTDateTime getToDate() { return mToDate; }
    public String getExportFileName() { return mExportFileName; }
}
