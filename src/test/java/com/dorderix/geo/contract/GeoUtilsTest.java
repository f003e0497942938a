package com.dorderix.geo.contract;

import static org.junit.Assert.assertTrue;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Whether a position lies near a site drawn as a polygon (the reporting site of a short-haul day).
 */
public class GeoUtilsTest {

    @Test
    public void positionNearAnEdgeButFarFromEveryCornerIsInProximity() {
        // A square of about 2 km a side; the position is about 300 m east of its east edge, and
        // about 1 km from each corner.
        List<IPolygonPoint> site = Arrays.<IPolygonPoint>asList(
                new PolygonPoint(45.000f, -75.000f),
                new PolygonPoint(45.000f, -74.974f),
                new PolygonPoint(44.982f, -74.974f),
                new PolygonPoint(44.982f, -75.000f));

        assertTrue(GeoUtils.isLocationInProximityForPolygonSite(site, new GpsLocation(44.991f, -74.970f), GeoUtils.milesToKm(0.5)));
    }
}
