package com.pelrarel.ignition.application.hos;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * The interface implemented by classes wanting to provide auto duty selection
 * to the HOS application
 */
public interface iDSController
{
    /**
     * Determine which duty status should be selected based on vehicle state
     * 
     * @param roadState The current road state
     * @param crrDateTime The current date time
     * @param force whether to force the selection
     */
    void autoSelectDutyStatus(int roadState, DTDateTime crrDateTime, boolean force);
    
    /**
     * Gets the last duty change from the controller
     * @return the time of the last duty status change
     */
    DTDateTime getLastDSChangeTimestamp();
    
    /**
     * Gets the currently selected duty status
     * 
     * @return Duty status
     */
    int getSelectedDutyStatus();
}
