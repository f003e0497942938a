/*
 * Gets a driver's ELD event data check by driver id and discards the driver's or the co-driver's
 * check.
 */
package com.dorderix.driverlog.contract.util;

import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;

public interface IEldEventDataCheckManager
{
    IEldEventDataCheck getEldEventDataCheck(String driverId);

    boolean destroyDriverEldEventDataCheck();

    boolean destroyCoDriverEldEventDataCheck();
}
