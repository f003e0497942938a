package com.dorderix.driverlog.contract.assist;

/**
 * Display info for Vehicle Inspection Report (VIR) list display.
 *
 */
public interface IDisplayInfo {

    /**
     * Returns the VIR title.
     *
     * @return the title
     */
    String getTitleLabel();

    /**
     * Returns the VIR details.
     *
     * @return the details
     */
    String getBodyLabel();
}
