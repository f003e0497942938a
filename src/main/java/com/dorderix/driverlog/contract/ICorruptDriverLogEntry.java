/*
 * Marker subtype adding nothing to IDriverLogEntry, so corrupt entries differ only by type.
 */
package com.dorderix.driverlog.contract;

public interface ICorruptDriverLogEntry extends IDriverLogEntry
{
}
