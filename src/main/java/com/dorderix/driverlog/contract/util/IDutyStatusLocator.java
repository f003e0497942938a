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
    boolean isOdometerWithinValidRange(AvlData startAvl, AvlData endAvl, int odometerMargin);

    void autoFillInLocationForDutyStatusDriverLogEntries(float currentOdometer, GpsLocation currentKnownGps, String location, IDriverLog driverLog);

    /**
     * canUseCurrentLocation tells whether the current position may be used.
     */
    GpsLocation getGpsForDutyStatusDriverLogEntry(IHosStateChangeObcEntry stateChange, boolean canUseCurrentLocation);
}
