/*
 * Contract for a video camera status driver-log entry. It covers the last connection attempt,
 * recording state, latest file name, SD card checks, relay voltage, ignition and duty status. It
 * also carries camera SSID visibility, connection result, model, firmware and serial, many of them
 * as byte codes.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IVideoHeartbeatDriverLogEntry extends IDriverLogEntry{

    /**
     * Recording codes run from -1 for unknown through 3. As signed bytes, -1 stays -1 when widened
     * to int.
     */
    public static final byte NOT_RECORDING = 0;
    public static final byte RECORDING_UNKNOWN = -1;
    public static final byte RECORDING_PARKING = 1;
    public static final byte RECORDING_NORMAL = 2;
    public static final byte RECORDING_PARKING_WHILE_MOVING = 3;

    public static final byte REPLACE_WITH_RELAY_VOLTAGE = 0;

    public static final byte SSID_NOT_VISIBLE = 0;
    public static final byte SSID_VISIBLE = 1;

    public static final byte SD_CHECK_STATUS_UNKNOWN = -1;

    /**
     * The camera codes have three states, 0, 1 and 2, so they are not a plain yes/no.
     */
    public static final byte CAMERA_UNABLE_TO_ATTEMPT_CONNECTION = 2;
    public static final byte CAMERA_UNAVAILABLE = 0;
    public static final byte CAMERA_AVAILABLE = 1;

    DTDateTime getLastUTCConnectionAttempt();

    byte getCurrentlyRecording();

    String getMostRecentFileName();

    byte getDirectSdCardStatus();

    short getRelayVoltage();

    byte getIndirectSdCardStatus();

    byte getIgnitionStatus();

    byte getHosDutyStatus();

    /**
     * Whether the camera SSID was visible.
     */
    byte getCameraSsidVisible();

    /**
     * Whether the connection to the camera succeeded.
     */
    byte getCameraConnectionSucceeded();

    String getCameraModel();

    String getCameraFirmwareVersion();

    String getCameraSerialNumber();
}
