package com.dorderix.driverlog.contract.util;

/**
 * Gives access to the driver, co-driver and unassigned logs and removes them.
 */
public interface IDriverLogManager
{
    /**
     * Returns the primary driver's log when primaryDriver is true, otherwise the co-driver's log.
     */
    IDriverLog getDriverLog(boolean primaryDriver);

    IDriverLog getLog(String driverId);

    IDriverLog getDriverLog();

    IDriverLog getCoDriverLog();
    
    IDriverLog getUnassignedDriverLog();

    /**
     * Each destroy method returns whether that log was removed.
     */
    boolean destroyDriverLog();

    boolean destroyCoDriverLog();
    
    boolean destroyUnassignedDriverLog();
}
