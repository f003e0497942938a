/*
 * Shared constants in which -1 marks an invalid fuel, odometer, engine-hours, distance, speed or
 * elapsed-time value, and empty strings or zero mark a missing identifier.
 */
package com.dorderix.vehicle.contract;

public interface IEngineInfo {
    float MAX_DISTANCE_WITHOUT_VALID_COORDINATES = 5.0F;
    float INVALID_FUEL = -1.0F;
    int INVALID_TIME_SINCE = -1;
    float INVALID_ODOMETER = -1.0F;
    float INVALID_ENGINE_HOURS = -1.0F;
    float INVALID_DISTANCE = -1.0F;
    float INVALID_SPEED = -1.0F;
    String NO_VEHICLE_ID = "";
    String NO_VEHICLE_VIN = "";
    int NO_VEHICLE_ORDER_NUMBER = 99;
    long NO_SERIAL_NUMBER = 0L;
}
