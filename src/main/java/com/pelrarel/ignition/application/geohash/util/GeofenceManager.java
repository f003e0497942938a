package com.pelrarel.ignition.application.geohash.util;

import ch.hsr.geohash.GeoHash;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.geo.GeoHashUtils;
import com.pelrarel.ignition.application.geo.GeofenceChecker;
import com.pelrarel.ignition.application.geohash.worker.UpdateSitesWorker;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.spatial.util.GeoSpatialUtils;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.inspect.ISiteTable;
import com.pelrarel.ignition.common.inspect.SiteTable;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.SiteRetrievalByIdResponse;
import com.pelrarel.ignition.http.response.SiteRetrievalResponseData;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

/**
 * Tracks the vehicle's position against site geofences and keeps the site it is inside as
 * mActiveSite.
 */
public class GeofenceManager {
    private static final String LOG_TAG = GeofenceManager.class.getSimpleName();

    private static GeofenceManager mInstance;
    private final ISiteTable mSiteTable;
    private ISite mActiveSite;
    private IPolygonPoint mPreviousLocation;
    /**
     * Empty at start, so the first encoded position always differs and triggers a nearby-site
     * lookup.
     */
    private String mPreviousGeoHashCode = "";

    public GeofenceManager() {
        mSiteTable = SiteTable.getInstance();
    }

    public static synchronized GeofenceManager getInstance() {
        if (mInstance == null) {
            mInstance = new GeofenceManager();
        }
        return mInstance;
    }

    /**
     * Keeps track of the vehicle movement and start geohash updates.
     *
     * @param avlData The container that holds the avl data.
     */
    public void handleVehicleMovement(AvlData avlData) {
        final Config config = Container.getInstance().resolve(Config.class, true);
        final Driver driver = LoginApplication.getInstance().getDriverSession().getDriver();
        // Runs only when a driver is logged in and yard-move geofencing is on in config and for
        // that driver.
        if (driver != null && config.getHosModule().isYmgfEnabled() && driver.isYardMoveEnabled()) {
            if (!avlData.hasValidGps()) {
                return; // make sure the object has valid gps before proceeding
            }

            // must have a valid geohash of the current vehicle location
            IPolygonPoint vehiclePoly = new PolygonPoint(avlData.getLatitude(), avlData.getLongitude());

            if (mPreviousLocation == null) {
                mPreviousLocation = vehiclePoly;
            }

            // If encoding throws, the empty code is compared next; a change from the last code
            // still triggers a lookup.
            String geoHashCode = "";
            try {
                geoHashCode = GeoHashUtils.encodeGeoHash(avlData.getLatitude(),
                        avlData.getLongitude(),
                        GeoHashUtils.MAX_CHARACTER_PRECISION).toBase32();
            } catch (IllegalStateException exception) {

                GeoHash encodedGeoHash = GeoHashUtils.encodeGeoHash(avlData.getLatitude(),
                        avlData.getLongitude(),
                        GeoHashUtils.MAX_CHARACTER_PRECISION);
                Logger.get().e(LOG_TAG, "handleVehicleMovement(): Failed to get the geohash of: " + encodedGeoHash,
                        exception);
            }

            // Site lookup and host request happen only when the vehicle moves into a new
            // precision-7 cell, not on every fix.
            if (mPreviousGeoHashCode.compareTo(geoHashCode) != 0) {
                List<Site> siteCollection = GeofenceChecker.getInstance().retrieveNearbySites(avlData, mSiteTable);

                final List<String> abbreviatedSiteIds = getAbbreviatedSiteIds(siteCollection);
                // Sites with a blank name are treated as incomplete and fetched by ID from the
                // host.
                if (!abbreviatedSiteIds.isEmpty()) {
                    requestSitesFromHost(abbreviatedSiteIds);
                }

                mPreviousGeoHashCode = geoHashCode;
            }

            // With no active site, look for one to enter; otherwise only test whether the vehicle
            // has left it.
            if (mActiveSite == null) {
                handleEnteringGeoFence(vehiclePoly);
            } else {
                handleExitingGeoFence(vehiclePoly);
            }
        }
    }

    /**
     * Request or update the vehicle with the incomplete sites.
     *
     * @param siteIds The IDs of the sites to be updated.
     */
    public void requestSitesFromHost(List<String> siteIds) {
        // Submit a request to update fields that are not populated.
        final UpdateSitesWorker updateSites = new UpdateSitesWorker((reasonCode, message, canRetry, responseObject) -> {
            if (responseObject != null) {
                SiteRetrievalByIdResponse response = (SiteRetrievalByIdResponse) responseObject;

                // Only status 0 with a non-null site list changes the table; other responses are
                // ignored without logging.
                if (response.getResponseStatus() == 0) {
                    SiteRetrievalResponseData siteRetrievalByIdResponseData = response.getSiteRetrievalByIdResponseData();

                    if (siteRetrievalByIdResponseData.getSites() != null) {
                        mSiteTable.addSiteCollection(siteRetrievalByIdResponseData);
                    }
                }
            } else {
                Logger.get().e(LOG_TAG, "handleEnteringGeofences(): Invalid response object");
            }
            // Always returns 0 whatever the response.
            return 0;
        }, siteIds);
        updateSites.execute();
    }

    /**
     * Handles the processing when the vehicle enters within the boundaries
     * of a previous site.
     *
     * @param vehiclePoly A polygon point containing lat/lng.
     */
    public void handleEnteringGeoFence(IPolygonPoint vehiclePoly) {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();

        final GeoFenceHandler geoFenceHandler = GeoFenceHandler.getInstance();
        // Starting from the most precise geo hash level, the most "looked up" geo hashes.
        precisionSearch:
        for (int basePrecision = GeoHashUtils.MAX_CHARACTER_PRECISION ; basePrecision >= GeofenceChecker.MAX_NEIGHBORS_LEVEL ; --basePrecision) {
            // retrieve the generated geohash based on the lat, lng and precision level
            GeoHash baseGeoHash = GeoHashUtils.encodeGeoHash(vehiclePoly.getLatitude(), vehiclePoly.getLongitude(), basePrecision);

            // Work backwards, to explore the closest to this site with less depth of searching.
            final int startingPrecision = GeofenceChecker.MAX_NEIGHBORS_LEVEL - (GeoHashUtils.MAX_CHARACTER_PRECISION - basePrecision);
            // Tries the smallest ring first so the nearest cells are checked before a wider
            // search.
            for (int neighborPrecision = GeofenceChecker.MIN_NEIGHBORS_LEVEL ; neighborPrecision <= startingPrecision; ++neighborPrecision) {
                // retrieve the neighbors of the current geohash based on the neighbor's target precision level
                final List<String> neighbors = GeoHashUtils.retrieveGeoHashNeighbors(baseGeoHash, neighborPrecision, true);

                // Get a distinct list of the neighbors and search for them in the site table
                final List<Site> sites = mSiteTable.getSitesByGeoHashes(neighbors);

                // Passes mActiveSite, which isLocationWithinGeofence has just set to the matched
                // site.
                if (isLocationWithinGeofence(vehiclePoly, sites)) {
                    // process track point event
                    geoFenceHandler.handleEnteringGeoFenceEvent(mActiveSite, DTDateTime.now());
                    mPreviousLocation = null; // clean out the previous record
                    // Leaves both the ring loop and the outer precision loop, so the event is
                    // raised once.
                    break precisionSearch; // exit the loop
                }
            }
        }

        Logger.get().i(LOG_TAG,
                String.format(Locale.US, "handleEnteringGeoFence(): remaining processing performed in %1$.6f seconds",
                        performanceTimer.getElapsedTimeAtThisPointFromStart()));
    }

    /**
     * Handles the processing when the vehicle exits the boundaries of the current site.
     *
     * @param vehiclePoly A polygon point containing lat/lng.
     */
    private void handleExitingGeoFence(IPolygonPoint vehiclePoly) {
        GeoFenceHandler geoFenceHandler = GeoFenceHandler.getInstance();

        // During a yard move the departure fence decides the exit; otherwise the arrival fence
        // does. Either check also clears mActiveSite once outside.
        if (YardMoveHandler.getInstance().isYardMoveActive()) {
            // raise the exit event once the vehicle is outside the departure geofence
            if (!isLocationWithinGeofence(vehiclePoly, mActiveSite, true)) {
                geoFenceHandler.handleExitingGeoFenceEvent(DTDateTime.now());
            }
        } else {
            // clear the stored geofence state once the vehicle is outside the arrival geofence
            if (!isLocationWithinGeofence(vehiclePoly, mActiveSite, false)) {
                // Outside the arrival fence with no yard move, the saved geofence state store is
                // deleted.
                RecStoreUtils.getInstance(IgnitionApp.getContext()).deleteRecordStore("geoFenceState");
            }
        }
    }

    /**
     * Determine whether or not a lat,lng point falls within the geofence
     * boundary of the specified site.
     *
     * @param vehicleLocation A polygon point containing a lat,lng point.
     * @param site The site for the point to check the boundaries.
     * @param isUsingDepartureGeofence Whether to check the departure geofence boundary.
     */
    public boolean isLocationWithinGeofence(IPolygonPoint vehicleLocation, ISite site, boolean isUsingDepartureGeofence) {
        GeoSpatialUtils geoSpatialUtils = new GeoSpatialUtils();

        byte siteGeoFenceType;
        List<IPolygonPoint> geoFencePolygonPoints;
        double arrivalGeoFenceRadius;

        if (isUsingDepartureGeofence) { // departure geofence
            siteGeoFenceType = site.getDepartureGeoCodeType(); // supports shape or radius type
            arrivalGeoFenceRadius = site.getDepartureRadius();
            geoFencePolygonPoints = site.getDeparturePolygonPoints();

            // Type 2 is polygon and type 1 is radius. A departure fence lacking points or a
            // positive radius, or of another type, falls back to the arrival fence.
            if (siteGeoFenceType == 2) { // polygon type departure geofence
                if (geoFencePolygonPoints == null || geoFencePolygonPoints.isEmpty()) {
                    isUsingDepartureGeofence = false;
                }
            }
            else if (siteGeoFenceType == 1) { // primary type departure geofence
                if (arrivalGeoFenceRadius <= 0) {
                    isUsingDepartureGeofence = false;
                }
            }
            else {
                isUsingDepartureGeofence = false;
            }

            if (!isUsingDepartureGeofence) { // geofence invalid, switch to arrival geofence
                siteGeoFenceType = site.getArrivalGeoCodeType(); // supports shape or radius type
                arrivalGeoFenceRadius = site.getArrivalRadius();
                geoFencePolygonPoints = site.getArrivalPolygonPoints();
            }
        }
        else { // arrival geofence
            siteGeoFenceType = site.getArrivalGeoCodeType(); // supports shape or radius type
            arrivalGeoFenceRadius = site.getArrivalRadius();
            geoFencePolygonPoints = site.getArrivalPolygonPoints();
        }

        // Create our own geofence
        boolean withinGeoFence = geoSpatialUtils.isPointWithinGeometry(vehicleLocation,
                geoSpatialUtils.createCircleWithRadius(new PolygonPoint(site.getLatitude(), site.getLongitude()),
                        arrivalGeoFenceRadius,
                        siteGeoFenceType,
                        site.getGeoFenceUM()));

        if (withinGeoFence) {
            // update the active site
            mActiveSite = site;

            // If a polygon neighborhood, get and check if the point is in the area of the polygon
            if (siteGeoFenceType == 2) {
                List<Coordinate> coordinateList = new ArrayList<>();

                // take the existing points and convert them to coordinate list
                for (IPolygonPoint polygonPoint : geoFencePolygonPoints) {
                    // Coordinate is built as (latitude, longitude), so x is latitude;
                    // isPointWithinPolygon must use the same order.
                    coordinateList.add(new Coordinate(polygonPoint.getLatitude(), polygonPoint.getLongitude()));
                }

                // convert the list into an array and attempt to generate a polygon based on this information
                final GeometryFactory geometryFactory = new GeometryFactory();
                // The geometry library needs a closed ring with the first point repeated at the
                // end, and at least four points; otherwise createPolygon throws.
                Polygon polygon = geometryFactory.createPolygon(coordinateList.toArray(new Coordinate[]{}));

                withinGeoFence = geoSpatialUtils.isPointWithinPolygon(vehicleLocation, polygon);
                if (!withinGeoFence) {
                    mActiveSite = null; // vehicle was not withing the sites geofence
                }
            }
        }
        else {
            mActiveSite = null; // vehicle was not withing the sites geofence
        }

        return withinGeoFence;
    }

    /**
     * Determine whether or not a lat/lng point is within the geofence of any
     * of the given sites.
     *
     * @param vehicleLocation The vehicle's location to compare.
     * @param siteCollection A collection of sites to use as comparison to the vehicle.
     * @return TRUE if the vehicle is found within a site's boundaries.
     */
    private boolean isLocationWithinGeofence(IPolygonPoint vehicleLocation, List<Site> siteCollection) {
        for (Site site : siteCollection) {
            // The first site that contains the point wins and becomes mActiveSite; later sites are
            // not tested.
            if (isLocationWithinGeofence(vehicleLocation, site, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Retrieve a list of only the site IDs of the sites that are in the
     * collection that have an empty site name property.
     *
     * @param siteCollection The sites to check for blank names.
     * @return A list of abbreviated site IDs.
     */
    private List<String> getAbbreviatedSiteIds(final List<Site> siteCollection) {
        final List<String> returnData = new ArrayList<>();

        for (Site site : siteCollection) {
            // A null site name throws here; an empty one marks the site as incomplete.
            if (site.getSiteName().isEmpty()) {
                returnData.add(site.getSiteId());
            }
        }
        return returnData;
    }

    /**
     * Retrieve the site object that the vehicle currently resides in.
     *
     * @param vehicleLocation The vehicle's current location.
     * @param baseGeoHashLevel The maximum geohash level to start at.
     * @param endingGeoHashLevel The lowest geohash level to search.
     * @return The original site that matched the vehicle's location.
     */
    private Site getSiteForVehicleLocation(IPolygonPoint vehicleLocation, int baseGeoHashLevel, int endingGeoHashLevel) {
        // The check runs on a new instance, so it sets that instance's active site, not this
        // one's.
        GeofenceManager geofenceManager = new GeofenceManager();

        // Goes from fine to coarse and returns the first containing site, so a match in a smaller
        // cell wins.
        for (int precision = baseGeoHashLevel; precision >= endingGeoHashLevel; --precision) {
            String vehicleGeoHash = GeoHashUtils.getGeoHashString(GeoHashUtils.encodeGeoHash(vehicleLocation.getLatitude(),
                    vehicleLocation.getLongitude(),
                    precision));
            final List<Site> sites = mSiteTable.getSitesByGeoHash(vehicleGeoHash);

            // check if the vehicle location is found within any of the sites
            for (Site site : sites) {
                if (geofenceManager.isLocationWithinGeofence(vehicleLocation, site, false)) {
                    return site; // return the site that the vehicle is within
                }
            }
        }
        return null;
    }
    public Site getSiteForVehicleLocation(IPolygonPoint vehicleLocation) {
        // Searches precisions 7 down to 4, the same range GeoHashUtils accepts.
        return getSiteForVehicleLocation(vehicleLocation, 7, 4);
    }
}
