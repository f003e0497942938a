package com.dorderix.busevents.contract.application;

/**
 * Event bus class for notifying listeners that calculation result values have changed
 */

public class HosCalcResultsChanged {

    private final  boolean localDriverLogEventsUsed;
    private final String driverId;

    /**
     * The flag tells listeners whether the results were calculated from the driver's local log
     * events.
     */
    public HosCalcResultsChanged(boolean localDriverLogEventsUsed, String driverId) {
        this.localDriverLogEventsUsed = localDriverLogEventsUsed;
        this.driverId = driverId;
    }

    public boolean isLocalDriverLogEventsUsed() {
        return localDriverLogEventsUsed;
    }

    public String getDriverId() {
        return driverId;
    }
}
