/*
 * Lifecycle contract: start with parameters, hook into a created Service, then stop.
 */
package com.dorderix.xrsvehicledatareporting.contract;

import android.app.Service;
import android.content.Context;

public interface IVehicleDataReporting {
    void start(Context context, VehicleDataReportingParameters vehicleDataReportingParameters);

    void onServiceCreated(Service service);

    void stop(Context context);
}
