/*
 * Records a change in vehicle connection as an event built with EventName and version 1, holding
 * the new status code and the time of that change.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleConnectionStatus;

public class VehicleConnectionStatusChangedEventData extends EventData {
    public final static String EventName = "vehicleconnectionstatuschanged";
    public final static int EVENT_TYPE_ID = 12;
    public final static int DefaultEventVersion = 1;

    private static final long serialVersionUID = 3917209531229383840L;

    private VehicleConnectionStatus.StatusCode connectionStatusCode;

    /**
     * Set by its own call, apart from the status code, so the two can be filled in any order.
     */
    private DTDateTime connectionChangedTime;

    /**
     * The only constructor sets neither field, so both read as null until their setters run.
     */
    public VehicleConnectionStatusChangedEventData() {
        super(EventName, DefaultEventVersion);
    }

    public VehicleConnectionStatus.StatusCode getConnectionStatusCode() {

        return connectionStatusCode;
    }

    public void setConnectionStatusCode(VehicleConnectionStatus.StatusCode connectionStatusCode) {

        this.connectionStatusCode = connectionStatusCode;
    }

    public DTDateTime getConnectionChangedTime() {

        return connectionChangedTime;
    }

    public void setConnectionChangedTime(DTDateTime connectionChangedTime) {

        this.connectionChangedTime = connectionChangedTime;
    }
}
