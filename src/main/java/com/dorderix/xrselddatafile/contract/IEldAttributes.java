/*
 * Mutable attribute set for an ELD event, with getter and setter pairs for local time, engine
 * hours, odometer miles, vehicle id and VIN, location accuracy, record sequence, record origin and
 * event code. It also declares a validity check for the event code and a list of valid codes.
 * Engine hours and miles are doubles here but floats in IEldData.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface IEldAttributes
{
    DTDateTime getLocalTime();

    double getEngineHours();

    double getOdometerMiles();

    String getVehicleId();

    String getVehicleVin();

    void setLocalTime(DTDateTime localTime);

    void setEngineHours(double engineHours);

    void setOdometerMiles(double odometerMiles);

    void setVehicleId(String vehicleId);

    void setVehicleVin(String vehicleVin);

    byte getVehicleInfoAccuracy();

    void setVehicleInfoAccuracy(byte vehicleInfoAccuracy);

    short getRecordSequence();

    void setRecordSequence(short recordSequence);

    int getRecordOrigin();

    void setRecordOrigin(int recordOrigin);

    int getEventCode();

    void setEventCode(int eventCode);

    boolean isValidEventCode();

    int[] getValidEventCodeList();
}
