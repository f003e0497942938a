/*
 * Fluent builder for an ELD data file. Every setter returns an IEldDataFileBuilder so calls can be
 * chained, and build() produces the IEldDataFile. It gathers vehicle, driver and co-driver,
 * carrier, ELD identity, time settings, user, event and unidentified-driver data, and Canadian
 * cycle and deferral values. Several quantities (current miles and the start and end odometer)
 * have both a double and a String setter.
 */
package com.dorderix.xrselddatafile.contract;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IEldDataFileBuilder
{
    IEldDataFileBuilder setCarrierMotorVehicle(String name, String vin);

    /**
     * Takes a list of vehicles, while setCarrierMotorVehicle takes a single name and VIN pair.
     */
    IEldDataFileBuilder setCarrierMotorVehicles(List<ICarrierMotorVehicle> motorVehicles);

    IEldDataFileBuilder setCurrentVehicleMiles(double currentVehicleMiles);

    IEldDataFileBuilder setCurrentVehicleMilesString(String currentVehicleMilesString);

    IEldDataFileBuilder setCurrentTotalEngineHours(double currentTotalEngineHours);

    /**
     * Uses the same float latitude, float longitude and byte accuracy types as the duty-status
     * records.
     */
    IEldDataFileBuilder setCurrentLocation(float latitude, float longitude, byte accuracy);

    /**
     * Takes the driver's names and user name, the numeric driver SID and the licence state and number.
     */
    IEldDataFileBuilder setDriver(String lastName, String firstName, String username, long driverSid, String licenseState, String licenseNumber);

    IEldDataFileBuilder setCoDriver(String lastName, String firstName, String coDriverId);

    IEldDataFileBuilder setDeferralInfo(int timeDeferredStatus, int offDutyTimeDeferred);

    IEldDataFileBuilder setDriverAnnotationData(List<IDriverAnnotationData> driverAnnotationDatas);

    IEldDataFileBuilder setCarrier(String carrierDotNumber, String carrierName);

    /**
     * Sets the carrier DOT number and name, as setCarrier does, plus the Canadian home terminal,
     * principal place and cycle used.
     */
    IEldDataFileBuilder setCanadianCarrier(String carrierDotNumber, String carrierName, String homeTerminal, String principalPlace, int cycleUsed);

    IEldDataFileBuilder setEldId(String id);

    IEldDataFileBuilder setEldRegistrationId(String id);

    IEldDataFileBuilder setEldCertificationId(String id);

    IEldDataFileBuilder setTimeZoneOffset(float timeZoneOffset);

    IEldDataFileBuilder setDayStartHour(int dayStartHour);

    IEldDataFileBuilder setCurrentDateTimeInUtc(DTDateTime currentDateTimeInUtc);

    IEldDataFileBuilder setOperatingZone(int operatingZone);

    IEldDataFileBuilder setEldExempt(boolean isEldExempt);

    /**
     * Takes the same IUser type that IEldEventDataCheck uses to resolve editor user names.
     */
    IEldDataFileBuilder setUsers(List<IUser> users);

    /**
     * Takes the whole mixed list of records through the common IEldData base type.
     */
    IEldDataFileBuilder setEldData(List<IEldData> eldData);

    IEldDataFileBuilder setShippingDocumentNumbers(List<String> documentNumbers);

    IEldDataFileBuilder setFileComment(String comment);

    IEldDataFileBuilder setTrailers(String trailerNames);

    /**
     * Takes unidentified-driver records as their own list, separate from the driver's ELD data.
     */
    IEldDataFileBuilder setUdpData(List<IEldData> udpData);

    IEldDataFileBuilder setTotalMinutesInWorkShift(int totalMinutesInWorkShift);

    IEldDataFileBuilder setTotalMinutesInCycle(int totalMinutesInCycle);

    IEldDataFileBuilder setRemainingMinutesInCycle(int remainingMinutesInCycle);

    IEldDataFileBuilder setRuleDays(int ruleDays);

    IEldDataFileBuilder setEndOdometer(double endOdometer);

    IEldDataFileBuilder setEndOdometerString(String endOdometerString);

    IEldDataFileBuilder setStartOdometer(double startOdometer);

    IEldDataFileBuilder setStartOdometerString(String startOdometerString);

    /**
     * Takes other builders, so each extended segment is described with this same interface.
     */
    IEldDataFileBuilder setEldDataForExtendedSegment(List<IEldDataFileBuilder> eldDataForExtendedSegment);

    /**
     * The co-driver ids for extended segments come as one String, and the first and last names
     * below do too.
     */
    IEldDataFileBuilder setCoDriverIdsForExtendedSegment(String coDriverIds);

    IEldDataFileBuilder setCoDriverFirstNamesForExtendedSegment(String firstNames);

    IEldDataFileBuilder setCoDriverLastNamesForExtendedSegment(String lastNames);

    IEldDataFile build();
}
