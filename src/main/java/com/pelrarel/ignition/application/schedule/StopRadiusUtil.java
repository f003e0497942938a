package com.pelrarel.ignition.application.schedule;

import com.dorderix.utility.MathX;
import com.dorderix.utility.gps.GpsLocation;

public class StopRadiusUtil
{
    /**
     * Equatorial radius, so distances are in meters.
     */
    private static final double EARTH_RADIUS = 6378137.0; // Unit: meters

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //=================================================
    // Public Members
    //=================================================
    //-------------------------------------------------
    // Method Helper
    //-------------------------------------------------
    public static boolean isInside(GpsLocation location, GpsLocation center, double radius)
    {
        boolean isInside = false;

        if (radius <= 0 ||
            null == location || null == center  ||
            !location.isValidGps() || !center.isValidGps())
        {
            return false;
        }

        // Calculate the distance between current location and stop location
        double lon = center.getLongitude();
        double lat  = center.getLatitude();
        double dis = distance2P(location.getLatitude(), location.getLongitude(), lat, lon);

        if (dis <= radius)
        {
            isInside = true;
        }
        return isInside;
    }

    /**
     * Calculate the distance between two points in Earth
     * @return double - distance of the input points (unit: meters)
     *
     * FORMULA:
     * Haversine formula:
     if we have <lat,lon> = <phi,lambda> and R is earth’s radius, then the formula is:
     R = earth’s radius
     a = sin²(Δφ/2) + cos(φ1).cos(φ2).sin²(Δλ/2)
     c = 2.atan2(√a, √(1−a))
     d = R.c
     */
    public static double distance2P(double lat1, double lon1, double lat2, double lon2)
    {
        // Convert degrees to radians
        double fi1 = Math.PI/180*lat1;
        double fi2 = Math.PI/180*lat2;
        // Half differences, because haversine uses sin² of half the angle.
        double  aFi = (fi2-fi1)/2;
        double  dLo = (Math.PI/180*lon2-Math.PI/180*lon1)/2;

        double  sin2Lat = Math.sin(aFi) * Math.sin(aFi);

        double gamma = sin2Lat + Math.cos(fi1) * Math.cos(fi2) * Math.sin(dLo) * Math.sin(dLo);
        // atan2 of sqrt(a) and sqrt(1-a) gives the central angle; gamma equal to 1 means antipodal
        // points, c = PI.
        double c = 2 * MathX.atan2(Math.sqrt(gamma), Math.sqrt(1-gamma));

        return EARTH_RADIUS * c;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

}
