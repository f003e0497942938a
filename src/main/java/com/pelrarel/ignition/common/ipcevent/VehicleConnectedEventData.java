/*
 * Wraps one vehicle connection status in an event built with EventName and version 1; the status
 * comes from the second constructor or the setter, unchecked, and stays null otherwise.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;

public class VehicleConnectedEventData extends EventData {
    public final static String EventName = "vehicleconnected";
    public final static int EVENT_TYPE_ID = 11;
    public final static int DefaultEventVersion = 1;

    private static final long serialVersionUID = 2849095590553531570L;

    private VehicleConnectionStatus vehicleConnectionStatus;

    public VehicleConnectedEventData() {
        super(EventName, DefaultEventVersion);
    }

    public VehicleConnectedEventData(VehicleConnectionStatus vehicleConnectionStatus) {

        // Chaining to the no-argument constructor keeps the event name and version in one place
        // for both constructors.
        this();
        this.vehicleConnectionStatus = vehicleConnectionStatus;
    }

    public VehicleConnectionStatus getVehicleConnectionStatus() {

        return vehicleConnectionStatus;
    }

    public void setVehicleConnectionStatus(VehicleConnectionStatus vehicleConnectionStatus) {

        this.vehicleConnectionStatus = vehicleConnectionStatus;
    }
}
