package com.pelrarel.ignition.application.hos;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * The interface implemented by classes wanting to provide auto duty selection
 * to the HOS application
 */
public interface iDSController
{
    /**
     * Selects the given duty status for the driver
     * 
     * @param newDutyStatus The duty status to select
     * @param crrDateTime The current date time
     * @param autoSelected whether the selection was made automatically
     */
    void autoSelectDutyStatus(int newDutyStatus, DTDateTime crrDateTime, boolean autoSelected);
    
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
