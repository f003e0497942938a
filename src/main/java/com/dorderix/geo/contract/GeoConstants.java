/*
 * Shared geo constants: a degrees-to-radians factor, an Earth radius, display texts for unknown or
 * invalid locations, unit abbreviations, the empty city id and the two distance units.
 */
package com.dorderix.geo.contract;

public class GeoConstants
{
    /**
     * Equals pi/180, so multiplying a value in degrees by it gives radians.
     */
    public static final double ANGLE_TO_RADIUS = 0.017453292519943295d;
    public static final double EARTH_RADIUS = 3959.0d;
    public static final String EMPTY_LOCATION_NAME = "Unknown Location";
    public static final String INVALID_GPS_DATA = "Invalid GPS Data";
    public static String KM_ABBREVIATION = "km";
    public static String MILES_ABBREVIATION = "mi";
    public static final long SID_EMPTY_VALUE = 0;

    public enum DistanceUnits
    {
        MILES,
        KILOMETERS
    }
}
