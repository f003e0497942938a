package com.dorderix.driverlog.contract;

public interface IScheduleArrivalDriverLogEntry extends IDriverLogEntry {

    public String getScheduledStopId();
    public String getSiteId();
    public String getStopName();
    /**
     * Name of the vehicle linked at arrival.
     */
    public String getLinkedVehicleName();

    /**
     * @return true if the user arrived at the stop manually
     */
    boolean isManualArrived();
}
