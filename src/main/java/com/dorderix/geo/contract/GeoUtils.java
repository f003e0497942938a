/*
 * Distance helpers for GPS points: a haversine great-circle distance in kilometres, fixed-factor
 * conversions between kilometres, statute miles and nautical miles, and proximity tests. The
 * proximity tests build on each other. isLocationInProximityForPolygonSite first checks each fence
 * vertex with isSimilarLocation. If the nearest vertex is within twice the radius, it then tests
 * every polygon edge with isBoundarySegmentWithinProximityOfLocation. convertGeoTagDistance
 * rewrites the leading distance token of a text tag, such as the line GeoResult builds, into the
 * preferred unit.
 */
package com.dorderix.geo.contract;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.MathX;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.gps.GpsLocation;

import java.util.List;
import java.util.Locale;

public class GeoUtils
{
    public static final double KilometersToMiles = 0.6213712d;
    private static final double KilometersToAirMiles = 0.5399568034557235d;
    public static final double EarthRadiusKm = 6376.5d;
    public static final double EarthRadiusMiles = 3956.0d;
    public static final double ShortHaulLocationDriftRadius = 0.5d;

    /**
     * Haversine on degree inputs: a = sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), c =
     * 2·atan2(√a, √(1−a)), then kilometres via EarthRadiusKm. Example: one degree of latitude
     * apart gives c ≈ 0.01745, about 111.3 km.
     */
    public static double distance2P(double startLatitude, double startLongitude, double endLatitude, double endLongitude)
    {
        double startLatitudeInRads = startLatitude * 0.017453292519943295;
        double endLatitudeInRads = endLatitude * 0.017453292519943295;
        double deltaLatitude = (endLatitudeInRads - startLatitudeInRads) / 2.0;
        double sinLatitude = Math.sin(deltaLatitude);
        double a = (sinLatitude * sinLatitude);
        double cosLatitude = Math.cos(startLatitudeInRads);
        double cosLatitude2 = Math.cos(endLatitudeInRads);
        double deltaLongitude = ((endLongitude * 0.017453292519943295) - (startLongitude * 0.017453292519943295)) / 2.0;
        double sinLongitude = Math.sin(deltaLongitude);
        a = a + (((cosLatitude * cosLatitude2) * sinLongitude) * sinLongitude);
        double c = 2.0 * MathX.atan2(Math.sqrt(a), Math.sqrt(1.0 - a));

        return EarthRadiusKm * c;
    }

    public static double kmToMile(double km)
    {
        return 0.6213712d * km;
    }

    public static double milesToKm(double miles)
    {
        // Divides by the same factor kmToMile multiplies by, so 1 mile gives about 1.609 km.
        return miles / 0.6213712d;
    }

    public static double kmToAirMile(double km)
    {
        // The factor converts kilometres to nautical miles; 10 km gives about 5.4.
        return 0.5399568034557235d * km;
    }

    public static double airMileToKm(double miles)
    {
        return miles / 0.5399568034557235d;
    }

    public static boolean isSimilarLocation(float lat1, float lon1, float lat2, float lon2, double radius)
    {
        // Any coordinate equal to its GPS invalid sentinel makes the result false before a
        // distance is computed. Otherwise the test is haversine distance <= radius, so radius is
        // in kilometres.
        return (lat1 != GpsLocation.GPS_LATITUDE_INVALID_VALUE && lon1 != GpsLocation.GPS_LONGITUDE_INVALID_VALUE && lat2 != GpsLocation.GPS_LATITUDE_INVALID_VALUE && lon2 != GpsLocation.GPS_LONGITUDE_INVALID_VALUE && distance2P((double) lat1, (double) lon1, (double) lat2, (double) lon2) <= radius);
    }

    /**
     * Treats latitude as x and longitude as y on a flat plane and drops a perpendicular from the
     * center onto the line through both points. It then compares the haversine distance from the
     * center to that foot with radius. The foot may lie on the line beyond either endpoint.
     */
    public static boolean isBoundarySegmentWithinProximityOfLocation(float lat1, float lon1, float lat2, float lon2, float centerLat, float centerLon, double radius)
    {
        float mseg, bseg, mperp, bperp;
        float xint, yint;

        // Equal latitudes give an infinite float slope, handled by the vertical branch. Identical
        // endpoints give NaN, which runs through the general branch and ends in false.
        mseg = (lon2 - lon1) / (lat2 - lat1);
        bseg = lon1 - (mseg * lat1);

        // Zero slope means constant longitude, so the foot keeps the center's latitude and the
        // line's longitude.
        if (mseg == 0.0)
        {
            yint = lon1; //intersection point
            xint = centerLat;
        }
        else if (Float.isInfinite(mseg))
        {
            // Line is vertical, the intersection point lies on it at the center's longitude
            yint = centerLon;
            xint = lat1;
        }
        else
        {
            // Example: segment (0,0)-(2,2) has mseg 1; center (0,2) gives mperp -1, bperp 2, xint
            // 1, yint 1.
            mperp = -1.0f / mseg;
            bperp = centerLon - (mperp * centerLat);
            xint = (bperp - bseg) / (mseg - mperp);
            yint = (bperp + (mperp * xint));
        }
        return distance2P((double) centerLat, (double) centerLon, (double) xint, (double) yint) <= radius;
    }

    /**
     * Returns true as soon as any vertex lies within radius. An empty list returns false, because
     * minDist stays at Double.MAX_VALUE.
     */
    public static boolean isLocationInProximityForPolygonSite(List<IPolygonPoint> geoFencePoints, GpsLocation location, double radius)
    {
        double minDist = Double.MAX_VALUE;
        for (IPolygonPoint pnt : geoFencePoints)
        {
            if (isSimilarLocation(pnt.getLatitude(), pnt.getLongitude(), location.getLatitude(), location.getLongitude(), radius))
            {
                return true;
            }

            double dy = distance2P(pnt.getLatitude(), pnt.getLongitude(), location.getLatitude(), location.getLongitude());
            if (dy < minDist)
            {
                minDist = dy;
            }
        }

        // If even the closest vertex is farther than twice the radius, the edge tests are skipped
        // and the answer is false.
        if (minDist > 2 * radius)
        {
            return false;
        }

        for (int i = 0; i < geoFencePoints.size(); i++)
        {
            // Each vertex pairs with the next and the last wraps to the first, so the closing edge
            // is tested; a single vertex pairs with itself.
            int nexti = i + 1;

            if (nexti >= geoFencePoints.size())
            {
                nexti = 0; // closing loop edge
            }

            if (isBoundarySegmentWithinProximityOfLocation(geoFencePoints.get(i).getLatitude(),
                                                          geoFencePoints.get(i).getLongitude(),
                                                          geoFencePoints.get(nexti).getLatitude(),
                                                          geoFencePoints.get(nexti).getLongitude(),
                                                          location.getLatitude(),
                                                          location.getLongitude(), radius))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits the tag on spaces and reads the first token: its last two characters are the unit and
     * the rest is the integer value. Example: "20km NE Town ST" with MILES gives 20 × 0.6213712 =
     * 12.43, rounded to 12, so "12mi NE Town ST". A token already in the preferred unit or with
     * another suffix is kept, but the tag is still rejoined with single spaces.
     */
    public static String convertGeoTagDistance(String geoTag, GeoConstants.DistanceUnits preferredUnits)
    {
        String[] values = StringUtils.split(geoTag, ' ');
        String distanceTag;

        if (values.length > 0)
        {
            distanceTag = values[0].trim();
            String distanceUnits = StringUtils.right(distanceTag, 2);
            String distanceValue = StringUtils.left(distanceTag, distanceTag.length() - 2);

            if (distanceUnits.equals(GeoConstants.MILES_ABBREVIATION))
            {
                if (preferredUnits == GeoConstants.DistanceUnits.KILOMETERS)
                {
                    values[0] = String.format(Locale.US, "%1d%s", (int) Math.round(milesToKm(StringUtils.toInt(distanceValue, 0))), GeoConstants.KM_ABBREVIATION);
                }
            }
            else if (distanceUnits.equals(GeoConstants.KM_ABBREVIATION))
            {
                if (preferredUnits == GeoConstants.DistanceUnits.MILES)
                {
                    values[0] = String.format(Locale.US, "%1d%s", (int) Math.round(kmToMile(StringUtils.toInt(distanceValue, 0))), GeoConstants.MILES_ABBREVIATION);
                }
            }
            geoTag = StringUtils.merge(values, " ");
        }

        return geoTag;
    }
}
