/*
 * Driver-log entry contract for a detention at a site: stop, linked vehicle, arrival time and
 * detention number.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IScheduleDetentionDriverLogEntry extends IDriverLogEntry {

    String getSiteId();

    String getStopName();

    String getLinkedVehicleName();

    DTDateTime getArrivalTime();

    int getDetentionNum();
}
