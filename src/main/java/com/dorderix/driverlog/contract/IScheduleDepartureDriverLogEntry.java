package com.dorderix.driverlog.contract;

public interface IScheduleDepartureDriverLogEntry extends IDriverLogEntry {

    public String getScheduledStopId();
    public String getSiteId();
    public String getStopName();
    /**
     * Name of the vehicle linked at departure.
     */
    public String getLinkedVehicleName();

    /**
     * @return true if the user departed from the stop manually
     */
    boolean isManualDeparted();
}
