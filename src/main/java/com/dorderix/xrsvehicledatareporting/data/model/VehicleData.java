/*
 * Mutable record pairing one raw byte payload with the driver, vehicle and device type it came
 * from. Each field carries Gson's @Expose, so a Gson built with
 * excludeFieldsWithoutExposeAnnotation serializes all five.
 */
package com.dorderix.xrsvehicledatareporting.data.model;

import com.google.gson.annotations.Expose;

public class VehicleData {
    @Expose
    private byte[] mBytes;
    @Expose
    private String mDeviceType;
    @Expose
    private String mDriverId;
    @Expose
    private String mVehicleId;
    @Expose
    private String mVehicleName;

    /**
     * Argument order is bytes, driverId, vehicle name, vehicleId, deviceType. Name comes before
     * id, and both are Strings, so a swap compiles silently.
     */
    public VehicleData(byte[] bytes, String driverId, String vehicelName, String vehicleId, String deviceType) {
        // The array reference is kept as given, so later changes to it by the caller show through
        // here.
        this.mBytes = bytes;
        this.mDriverId = driverId;
        this.mVehicleName = vehicelName;
        this.mVehicleId = vehicleId;
        this.mDeviceType = deviceType;
    }

    public byte[] getBytes() {
        return this.mBytes;
    }

    public void setBytes(byte[] bytes) {
        this.mBytes = bytes;
    }

    public String getDriverId() {
        return this.mDriverId;
    }

    public void setDriverId(String driverId) {
        this.mDriverId = driverId;
    }

    public String getVehicleName() {
        return this.mVehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.mVehicleName = vehicleName;
    }

    public String getVehicleId() {
        return this.mVehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.mVehicleId = vehicleId;
    }

    public String getDeviceType() {
        return this.mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        this.mDeviceType = deviceType;
    }
}
