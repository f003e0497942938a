package com.dorderix.driverlog.contract.util;

import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.gps.GpsLocation;

/**
 * Checks odometer consistency and gives locations to duty status entries.
 */
public interface IDutyStatusLocator
{
    /**
     * Checks the odometer span between the two AVL samples against the given margin.
     */
    boolean isOdometerWithinValidRange(AvlData lastValidAVlData, AvlData currentAvlData, int odometerThresholdMilage);

    void autoFillInLocationForDutyStatusDriverLogEntries(float currentOdometer, GpsLocation currentKnownGps, String locationName, IDriverLog driverLog);

    /**
     * allowUseRawOdometerWhenNoGpsCache lets the last valid GPS position be used, when the odometer
     * is close to it, if the current AVL sample has no valid GPS.
     */
    GpsLocation getGpsForDutyStatusDriverLogEntry(IHosStateChangeObcEntry eventRecord, boolean allowUseRawOdometerWhenNoGpsCache);
}
