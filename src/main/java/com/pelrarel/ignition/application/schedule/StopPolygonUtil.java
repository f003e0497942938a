/*
 * Decides whether a GPS location lies inside a stop polygon. A cheap rejection against the
 * polygon's stored bounding box comes first, then a ray-casting test over its vertex list.
 * Latitude and longitude are treated as plain planar y and x values.
 */
package com.pelrarel.ignition.application.schedule;

import com.dorderix.messaging.contract.schedule.IStopPolygon;
import com.dorderix.utility.gps.GpsLocation;

import java.util.List;

public class StopPolygonUtil
{
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //=================================================
    // Public Members
    //=================================================
    //-------------------------------------------------
    // Method Helper
    //-------------------------------------------------
    public static boolean isLocationInPolygon(IStopPolygon polygon, GpsLocation location)
    {
        // The box check skips the edge loop for most far-away points. An empty polygon has
        // inverted bounds, so it returns false here.
        if (pointInBoundaries(polygon, location))
        {
            return isInPolygon(polygon.getStopPolygon(), location);
        }

        return false;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //=================================================
    // Private Members
    //=================================================

    //=================================================
    // Methods
    //=================================================
    // Ray casting: toggles each time an edge crosses the ray from the location
    private static boolean isInPolygon(List<GpsLocation> polygon, GpsLocation location)
    {

        double testx = location.getLongitude();
        double testy = location.getLatitude();

        int vertexCount = polygon.size();
        boolean isIn = false;

        // j trails i and starts at the last vertex, so every edge, including the closing one, is
        // visited once. With 4 vertices the pairs are (3,0), (0,1), (1,2), (2,3).
        for (int i = 0, j = vertexCount-1; i < vertexCount; j = i++)
        {
             // The edge must straddle the vertical line through testx. Using strict < on one end
             // and >= on the other counts a vertex on that line once. It also guarantees the two
             // longitudes differ before the division below.
             if( ((polygon.get(i).getLongitude()<testx) && (polygon.get(j).getLongitude()>=testx)) ||
                     ((polygon.get(j).getLongitude()<testx) && (polygon.get(i).getLongitude()>=testx)))
            {
                // This interpolates the edge's latitude at testx and toggles when the edge passes
                // below the point. For a square with lon and lat both from 0 to 2 and a test point
                // at (1,1), only the bottom edge (lat 0) toggles, so the result is inside.
                if ( polygon.get(i).getLatitude() + (testx-polygon.get(i).getLongitude())/
                        (polygon.get(j).getLongitude()-polygon.get(i).getLongitude())*
                        (polygon.get(j).getLatitude()-polygon.get(i).getLatitude())<testy )
                {
                    isIn = !isIn;
                }
            }
        }
        return isIn;
    }

    private static boolean pointInBoundaries(IStopPolygon polygon, GpsLocation location)
    {
        // A location exactly on a bound counts as inside the box.
        if (location.getLongitude() < polygon.getBoundaryLeft() ||
                location.getLongitude() > polygon.getBoundaryRight())
        {
            return false;
        }

        if (location.getLatitude() > polygon.getBoundaryTop() ||
                location.getLatitude() < polygon.getBoundaryBottom())
        {
            return false;
        }
        return true;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
