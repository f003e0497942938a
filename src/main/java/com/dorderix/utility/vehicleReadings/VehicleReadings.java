/*
 * Holds one vehicle's name, two daily distance totals and its start and end odometer values in a
 * mutable object with getters and setters. Nothing is derived or checked. The distances are stored
 * as given and are not computed from the odometer values, so callers must keep them consistent.
 */
package com.dorderix.utility.vehicleReadings;

public class VehicleReadings {
    private String vehicleName;
    private double vehicleTodayTotalDistance;
    /**
     * Only its setter assigns this field. Neither constructor sets it, so it stays at Java's
     * default of 0.0 until that setter is called.
     */
    private double vehicleTodayTotalDistanceWithoutPcAndYm;
    private double vehicleStartOdometer;
    private double vehicleEndOdometer;

    /**
     * Starts with an empty name and zero readings, so a fresh instance returns "" rather than null
     * until setVehicleName passes null.
     */
    public VehicleReadings() {
        this.vehicleName = "";
        this.vehicleTodayTotalDistance = 0.0;
        this.vehicleStartOdometer = 0.0;
        this.vehicleEndOdometer = 0.0;
    }

    public VehicleReadings(String vehicleName, double vehicleTodayTotalDistance, double vehicleStartOdometer, double vehicleEndOdometer) {
        this.vehicleName = vehicleName;
        this.vehicleTodayTotalDistance = vehicleTodayTotalDistance;
        this.vehicleStartOdometer = vehicleStartOdometer;
        this.vehicleEndOdometer = vehicleEndOdometer;
    }

    public String getVehicleName() {
        return this.vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public double getVehicleTodayTotalDistance() {
        return this.vehicleTodayTotalDistance;
    }

    public double getVehicleTodayTotalDistanceWithoutPCAndYM() {
        return this.vehicleTodayTotalDistanceWithoutPcAndYm;
    }

    public void setVehicleTodayTotalDistanceWithoutPCAndYM(double vehicleTodayTotalDistanceWithoutPcAndYm) {
        this.vehicleTodayTotalDistanceWithoutPcAndYm = vehicleTodayTotalDistanceWithoutPcAndYm;
    }

    public void setVehicleTodayTotalDistance(double vehicleTodayTotalDistance) {
        this.vehicleTodayTotalDistance = vehicleTodayTotalDistance;
    }

    public double getVehicleStartOdometer() {
        return vehicleStartOdometer;
    }

    public void setVehicleStartOdometer(double vehicleStartOdometer) {
        this.vehicleStartOdometer = vehicleStartOdometer;
    }

    public double getVehicleEndOdometer() {
        return vehicleEndOdometer;
    }

    public void setVehicleEndOdometer(double vehicleEndOdometer) {
        this.vehicleEndOdometer = vehicleEndOdometer;
    }
}
