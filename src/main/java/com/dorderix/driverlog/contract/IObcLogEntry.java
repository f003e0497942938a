/*
 * Raw event record view that is not an IDriverLogEntry, giving ids, raw bytes, timestamp, type,
 * disposition and driver.
 */
package com.dorderix.driverlog.contract;

public interface IObcLogEntry
{
    long getDbRawID();
    long getSerialNumber();
    long getEventNumber();
    byte[] getRawEvent();
    @Override
    String toString();
    long getTimestamp();
    int getEventType();
    int getDisposition();
    String getDriverId();
}
