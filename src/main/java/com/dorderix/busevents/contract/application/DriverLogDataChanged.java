package com.dorderix.busevents.contract.application;

/**
 * Signals that driver log data changed for the primary (active) or secondary (inactive) driver.
 */
public class DriverLogDataChanged
{
        /**
         *
         * @param isPrimaryDriver True: Update for primary driver (Active)
         *                        False: Update for secondary driver (Inactive)
         */
        public DriverLogDataChanged(boolean isPrimaryDriver)
        {
            // True selects the active driver; false selects the inactive co-driver.
            mIsPrimaryDriver = isPrimaryDriver;
        }

    public boolean isPrimaryDriver() { return mIsPrimaryDriver; }

    private final boolean mIsPrimaryDriver;
}
