/*
 * Header fields that every decoded entry exposes: raw bytes, serial and event numbers, type,
 * trigger, time and GPS.
 */
package com.dorderix.obc.contract.entry;

import com.dorderix.utility.datetime.DTDateTime;

public interface IObcEntry {
    byte[] getBytes();
    long getSerialNumber();
    long getEventNumber();
    int getEventType();
    DTDateTime getDateTime();
    boolean hasValidGps();
    float getGpsLatitude();
    float getGpsLongitude();
    int getEventTrigger();
}
