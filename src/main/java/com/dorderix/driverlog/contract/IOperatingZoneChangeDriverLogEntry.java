/*
 * Driver-log entry contract for an operating zone change. Its comment, new zone, confirmed time
 * and confirmed coordinates can be both read and set. The miles since the last valid coordinate
 * and the editor sid are read-only.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.datetime.DTDateTime;

public interface IOperatingZoneChangeDriverLogEntry extends IDriverLogEntry {

    String getOperatingZoneChangeComment();

    void setOperatingZoneChangeComment(String comment);

    OperatingZone getNewOperatingZone();

    void setNewOperatingZone(OperatingZone newOperatingZone);

    DTDateTime getConfirmedTime();

    void setConfirmedTime(DTDateTime dtDateTime);

    float getConfirmedLongitude();

    void setConfirmedLongitude(float confirmedLongitude);

    float getConfirmedLatitude();

    void setConfirmedLatitude(float confirmedLatitude);

    short getMilesSinceLastValidCoordinate();

    /**
     * Takes an odometer reading; there is no matching getter here.
     */
    void setOdometer(double odometer);

    long getEditedBySid();
}
