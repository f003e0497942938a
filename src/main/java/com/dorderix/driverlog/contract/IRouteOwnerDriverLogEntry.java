/*
 * Driver-log entry contract exposing lists of route sids and unplanned trip actual sids.
 */
package com.dorderix.driverlog.contract;

import java.util.List;

public interface IRouteOwnerDriverLogEntry extends IDriverLogEntry{

    public List<Long> getRouteSids();

    public List<Long> getUnplannedTripActualSids();
}
