package com.dorderix.driverlog.contract.assist;

import com.dorderix.utility.gps.GpsLocation;

/**
 * An supplemental interface that defines the additional logic for the log entry location.
 *
 */
public interface IDriverLogEntryLocation {

    /**
     * Default text for units not having valid gps data.
     */
    String DEFAULT_HOST_INVALID_GPS_LOCATION = "Invalid GPS Data";
    /**
     * The default text reported by units when they don't lookup location.
     */
    String DEFAULT_HOST_UNKNOWN_LOCATION = "Unknown Location";
    /**
     * The default text reported by units when a user does not enter there three tokens within allotted time
     */
    String DEFAULT_AUTO_INPUT_MANUAL_LOCATION = "No entered location from driver";
    /**
     * The default state code when unknown.
     */
    int DEFAULT_UNKNOWN_STATE_CODE = 255; // 0x00FF;

    /**
     * Sets the location.
     *
     * @param gpsLocation the gps location, required and can be null
     * @param location    the location returned from gps or entered by driver, required and can be null
     * @param manualLocation the manual location entered by the driver, required and can be null
     */
    void setLocation(GpsLocation gpsLocation, String location, String manualLocation);

    /**
     * Sets the location.
     *
     * @param location the location returned from gps or entered by driver, required and can be null
     */
    void setLocation(String location);

    /**
     * Sets the manual input location.
     *
     * @param manualInputLocation manual input location
     */
    void setManualLocation(String manualInputLocation);

    /**
     * Sets the location US state code.
     *
     * @param locationStateCode the location state code
     */
    void setStateCode(int locationStateCode);

    /**
     * Gets latitude value for the log entry location.
     *
     * @return latitude
     */
    float getLat();

    /**
     * Gets longitude value for the log entry location.
     *
     * @return longitude
     */
    float getLon();

    /**
     * Gets the latitude as text, or its position code when positionAccuracy flags it and the
     * latitude is missing.
     *
     * @return latitude text
     */
    String getLatitude(float latitude, byte positionAccuracy);

    /**
     * Gets the longitude as text, or its position code when positionAccuracy flags it and the
     * longitude is missing.
     *
     * @return longitude text
     */
    String getLongitude(float longitude, byte positionAccuracy);

    /**
     * Gets location value for the log entry.
     *
     * @return location string
     */
    String getLocation();

    /**
     * Get the raw location that cannot be modified by the application.
     *
     * @return location string
     */
    String getRawLocation();

    /**
     * Gets manual input location for the log entry.
     *
     * @return manual input location
     */
    String getManualLocation();

    /**
     * Gets the coordinates label.
     *
     * @return coordinates label
     */
    String getCoordinatesLabel();

    /**
     * Gets label for presence of invalid coordinates.
     *
     * @return invalid coordinates label
     */
    String getInvalidCoordinatesLabel();

    /**
     * Gets location US state code.
     * DEFAULT_UNKNOWN_STATE_CODE will be returned if current location isn't a US state.
     *
     * @return the location state code
     */
    int getStateCode();

    /**
     * Whether the manual input location is valid; accuracy must mark a manual position.
     *
     * @return true if the manual location is valid, false otherwise
     */
    boolean isManualLocationValid(byte accuracy);

    /**
     * Whether the gps location is valid.
     *
     * @return true if the gps location is valid, false otherwise
     */
    boolean isGpsLocationValid();

    /**
     * Whether the GPS location, or the manual location for the given accuracy, is valid.
     *
     * @return true if the location is valid, false otherwise
     */
    boolean isLocationValid(byte accuracy);

    /**
     * Determines if the location is marked as entered via automatic time-out when creating the log.
     *
     * @return true if the location was set based on automatic timeout
     */
    boolean isLocationEnteredByTimeOut();
}
