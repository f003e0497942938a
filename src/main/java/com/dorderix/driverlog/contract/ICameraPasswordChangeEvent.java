/*
 * Log entry contract for a camera password change, with status, ids and both passwords.
 */
package com.dorderix.driverlog.contract;

public interface ICameraPasswordChangeEvent extends IDriverLogEntry {
    byte getStatusCode();
    long getCameraSid();
    long getVehicleSid();
    String getOldPassword();
    String getCurrentPassword();
}
