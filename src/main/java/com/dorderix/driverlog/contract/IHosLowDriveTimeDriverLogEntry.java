/*
 * Driver-log entry contract that adds only an int remaining-time reading.
 */
package com.dorderix.driverlog.contract;

public interface IHosLowDriveTimeDriverLogEntry extends IDriverLogEntry{

    int getRemainingTime();
}
