package com.dorderix.driverlog.contract;

/**
 * Event that is logged if the PC distance is exceeded.
 */
public interface IPersonalConveyanceDistanceExceededDriverLogEntry extends IDriverLogEntry {

}
