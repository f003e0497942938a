package com.dorderix.driverlog.contract;

/**
 * Event that allows driver's UVA events to be rejected.
 */
public interface IRejectedUvaDriverLogEntry extends IDriverLogEntry {

}
