package com.dorderix.busevents.contract.application;

/**
 * Used to signal to listeners to attempt to clean up log sets that are considered archived
 */

public class LogSetCleanup {
    private boolean mArchiveActive;

    /**
     * The flag is returned by isLogArchiveEnabled, telling listeners whether archiving is active.
     */
    public LogSetCleanup(boolean activeStatus) {
        mArchiveActive = activeStatus;
    }

    public boolean isLogArchiveEnabled() {
        return mArchiveActive;
    }
}
