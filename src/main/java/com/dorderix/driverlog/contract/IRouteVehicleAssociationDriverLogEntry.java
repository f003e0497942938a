/*
 * Driver-log entry contract exposing a list of route actual sids.
 */
package com.dorderix.driverlog.contract;

import java.util.List;

public interface IRouteVehicleAssociationDriverLogEntry extends IDriverLogEntry{

    public List<Long> getRouteActualSids();
}
