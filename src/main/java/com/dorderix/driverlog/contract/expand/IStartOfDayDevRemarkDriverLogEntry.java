/*
 * Start-of-day development remark that also reports engine hours and odometer as floats.
 */
package com.dorderix.driverlog.contract.expand;

public interface IStartOfDayDevRemarkDriverLogEntry extends IDevRemarkDriverLogEntry {
    float getEngineHours();
    float getOdometer();
}
