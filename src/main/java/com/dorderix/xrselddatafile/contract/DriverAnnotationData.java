/*
 * Builds the annotation text for a driver role switch. It pairs the duty-status timestamp with a
 * co-driver entry time, and a flag chooses the text for becoming or ceasing to be the active
 * driver.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

public class DriverAnnotationData implements IDriverAnnotationData
{
    /**
     * The two annotation texts; the flag passed to the constructor picks one.
     */
    private static final String DRIVER_SWITCHED_TO_PRIMARY_ANNOTATION = "Assuming Role as Active Driver";
    private static final String DRIVER_SWITCHED_TO_SECONDARY_ANNOTATION = "Removed as Active Driver";

    private final DTDateTime mDutyStatusTimeStamp;
    private final DTDateTime mCoDriverEntryTimeStamp;
    private final boolean mIsDriverSwitchedToPrimary;

    public DriverAnnotationData(DTDateTime dutyStatusTimeStamp, DTDateTime coDriverEntryTimeStamp, boolean isDriverSwitchedToPrimary)
    {
        mDutyStatusTimeStamp = dutyStatusTimeStamp;
        mCoDriverEntryTimeStamp = coDriverEntryTimeStamp;
        mIsDriverSwitchedToPrimary = isDriverSwitchedToPrimary;
    }

    @Override
    public DTDateTime getDutyStatusTimeStamp()
    {
        return mDutyStatusTimeStamp;
    }

    @Override
    public String getAnnotation()
    {
        // Gives "<text> [<local time>]". With the flag true the text is "Assuming Role as Active
        // Driver", followed by the co-driver entry time converted to local time in brackets.
        return String.format("%s [%s]",
                mIsDriverSwitchedToPrimary ? DRIVER_SWITCHED_TO_PRIMARY_ANNOTATION : DRIVER_SWITCHED_TO_SECONDARY_ANNOTATION,
                DTUtils.toLocal(mCoDriverEntryTimeStamp).toString());
    }
}
