/*
 * Marker subtype adding nothing to IDriverLogEntry, so driver-vehicle link entries differ only by
 * type.
 */
package com.dorderix.driverlog.contract;

public interface IDriverVehicleLinkDriverLogEntry extends IDriverLogEntry
{
}
