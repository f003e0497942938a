/*
 * Driver-log entry contract exposing a flag, a video serial number and a camera SSID.
 */
package com.dorderix.driverlog.contract;

public interface IUserTriggeredVideoMobileEvent extends IDriverLogEntry{

    int getFlag();

    long getVideoSerialNumber();

    String getCameraSsid();
}
