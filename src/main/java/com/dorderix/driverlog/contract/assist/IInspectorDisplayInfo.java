package com.dorderix.driverlog.contract.assist;

/**
 * Display info for Vehicle Inspection Report (VIR) list display.
 *
 */
public interface IInspectorDisplayInfo extends IDisplayInfo {

    /**
     * Returns the VIR inspection type.
     *
     * @return inspection type
     */
    String getInspectionLabel();

}
