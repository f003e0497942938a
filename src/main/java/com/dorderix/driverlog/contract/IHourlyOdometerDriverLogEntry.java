/*
 * Driver-log entry contract exposing float odometer and engine-hours readings.
 */
package com.dorderix.driverlog.contract;

public interface IHourlyOdometerDriverLogEntry extends IDriverLogEntry{

    float getOdometer();

    float getEngineHours();
}
