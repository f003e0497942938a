/*
 * Read-only view of vehicle telemetry. It covers the state code, odometer and engine hours, the
 * time since each last became valid, totals since engine on, values at the last power cycle, and
 * position.
 */
package com.dorderix.vehicle.contract;

public interface IVehicleInfo {
    int getStateCode();

    short getDistanceSinceValidCoordinate();

    double getOdometerMiles();

    double getEngineHours();

    int getTimeSinceValidOdometer();

    int getTimeSinceValidTotalEngineHours();

    float getAccumulatedMilesSinceEngineOn();

    float getElapsedHoursSinceEngineOn();

    int getTimeSinceValidOdometerAtPowerCycle();

    float getOdometerAtEnginePowerCycle();

    int getTimeSinceValidEngineHoursAtPowerCycle();

    float getLatitude();

    float getLongitude();
}
