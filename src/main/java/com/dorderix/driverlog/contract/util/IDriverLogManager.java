package com.dorderix.driverlog.contract.util;

/**
 * Gives access to the driver, co-driver and unassigned logs and removes them.
 */
public interface IDriverLogManager
{
    /**
     * The flag says whether a new driver log may be created when none exists.
     */
    IDriverLog getDriverLog(boolean createNewDriverLog);

    IDriverLog getLog(String logName);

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
