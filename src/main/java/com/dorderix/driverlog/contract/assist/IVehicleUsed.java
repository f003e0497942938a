package com.dorderix.driverlog.contract.assist;

/**
 * Vehicle used by the driver.
 */
public interface IVehicleUsed {

    /**
     * Get the vehicle VIN.
     *
     * @return A {@code String} that contains the vehicle VIN.
     */
    String getVin();

    /**
     * Get the VID (Vehicle Id) or ELD Vehicle ID.
     *
     * @return A {@code String} that contains the VID (Vehicle Id) or ELD Vehicle ID.
     */
    String getVehicleId();
}
