/*
 * Immutable holder of the service URL and the driver, vehicle and device ids passed to start.
 */
package com.dorderix.xrsvehicledatareporting.contract;

public class VehicleDataReportingParameters {
    private final String mDriverId;
    private final String mUrl;
    private final String mVehicleId;
    private final String mDeviceId;

    /**
     * The argument order is url, driverId, vehicleId, deviceId. All four are Strings, so swapped
     * arguments still compile.
     */
    public VehicleDataReportingParameters(String url, String driverId, String vehicleId, String deviceId) {
        this.mUrl = url;
        this.mDriverId = driverId;
        this.mVehicleId = vehicleId;
        this.mDeviceId = deviceId;
    }

    public String getDriverId() {
        return this.mDriverId;
    }

    public String getVehicleId() {
        return this.mVehicleId;
    }

    public String getDeviceId() {
        return this.mDeviceId;
    }

    public String getUrl() {
        return this.mUrl;
    }

    @Override
    public String toString() {
        // The vehicle id is printed under the label mVehicleName.
        return "PerfMonParameters{mUrl='" + mUrl + "', mDriverId='" + mDriverId + "', mVehicleName='" + mVehicleId + "', mDeviceId='" + this.mDeviceId + "'}";
    }
}
