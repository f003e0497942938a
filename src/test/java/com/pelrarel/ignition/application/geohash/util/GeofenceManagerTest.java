package com.pelrarel.ignition.application.geohash.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.inspect.SiteTable;
import com.pelrarel.ignition.http.response.SiteRetrievalResponseData;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Geofence check of a vehicle location against the sites stored in the program's database, as the
 * yard move handler asks it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest
{
    private static final byte GEO_TYPE_RADIUS = 1;
    private static final byte GEO_TYPE_POLYGON = 2;
    private static final byte UNIT_METERS = 3;

    @Before
    public void storeSites() throws Exception
    {
        ProgramStart.initialized();
        // the database of the program, whose creation makes the site table
        RecStoreUtils.getInstance(IgnitionApp.getContext()).getWritableDatabase();

        SiteRetrievalResponseData response = new SiteRetrievalResponseData();
        // a yard with a 500 m arrival radius
        Site yard = site("yard", 40.0f, -75.0f, GEO_TYPE_RADIUS, 500f);
        response.getSites().add(yard);
        // a depot with a square arrival polygon of about 550 m, inside a bounding radius of 1
        Site depot = site("depot", 41.0025f, -74.9975f, GEO_TYPE_POLYGON, 1f);
        depot.setArrivalPolygonPoints(new ArrayList<IPolygonPoint>(Arrays.<IPolygonPoint>asList(
                new PolygonPoint(41.0f, -75.0f), new PolygonPoint(41.0f, -74.995f),
                new PolygonPoint(41.005f, -74.995f), new PolygonPoint(41.005f, -75.0f),
                new PolygonPoint(41.0f, -75.0f))));
        response.getSites().add(depot);
        SiteTable.getInstance().addSiteCollection(response);
    }

    @Test
    public void radiusGeofenceHoldsOnlyLocationsWithinItsRadius()
    {
        GeofenceManager manager = GeofenceManager.getInstance();

        Site found = manager.getSiteForVehicleLocation(new PolygonPoint(40.002f, -75.0f)); // about 220 m
        assertNotNull(found);
        assertEquals("yard", found.getSiteId());
        assertNull(manager.getSiteForVehicleLocation(new PolygonPoint(40.008f, -75.0f))); // about 890 m
    }

    @Test
    public void polygonGeofenceHoldsOnlyLocationsInsideThePolygon()
    {
        GeofenceManager manager = GeofenceManager.getInstance();

        Site found = manager.getSiteForVehicleLocation(new PolygonPoint(41.002f, -74.997f));
        assertNotNull(found);
        assertEquals("depot", found.getSiteId());
        // within the bounding radius, but outside the polygon
        assertNull(manager.getSiteForVehicleLocation(new PolygonPoint(41.008f, -74.9975f)));
    }

    private static Site site(String id, float latitude, float longitude, byte geoType, float radius)
    {
        Site site = new Site();
        site.setSiteId(id);
        site.setSiteName(id);
        site.setLatitude(latitude);
        site.setLongitude(longitude);
        site.setGeoFenceUM(UNIT_METERS);
        site.setArrivalGeoCodeType(geoType);
        site.setArrivalRadius(radius);
        return site;
    }
}
