package com.dorderix.busevents.contract.application;

/**
 * Bus event to note if historic unidentified driver activity entries stored for a vehicle have changed.
 */
public class HistoricUvaChanged {
    private final boolean mHistoricUvaAvailable;

    /**
     * True when historic unidentified driver activity entries are available for the vehicle.
     */
    public HistoricUvaChanged(boolean historicUvaAvailable) {
        mHistoricUvaAvailable = historicUvaAvailable;
    }

    public boolean isHistoricUvaAvailable() {
        return mHistoricUvaAvailable;
    }
}
