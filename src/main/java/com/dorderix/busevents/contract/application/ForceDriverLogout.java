package com.dorderix.busevents.contract.application;

/**
 * Event bus class for forcing log out of the primary or secondary driver from the main UI.
 */
public class ForceDriverLogout {
    private final boolean mIsPrimaryDriver;

    /**
     * True targets the primary driver, false the secondary driver.
     */
    public ForceDriverLogout(boolean isPrimaryDriver) {
        mIsPrimaryDriver = isPrimaryDriver;
    }

    public boolean isPrimaryDriver() {
        return mIsPrimaryDriver;
    }
}
