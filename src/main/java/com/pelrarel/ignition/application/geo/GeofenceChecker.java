package com.pelrarel.ignition.application.geo;

import ch.hsr.geohash.GeoHash;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.application.spatial.util.GeoSpatialUtils;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.common.inspect.ISiteTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the geohash cells around a vehicle that hold a workable number of sites.
 */
public class GeofenceChecker {
    private static final String LOG_TAG = GeofenceChecker.class.getSimpleName();

    /**
     * Upper bound on sites per search region; more than this narrows the search.
     */
    private static final int MIN_SITE_THRESHOLD = 25;
    /**
     * Neighbor levels are ring counts passed to retrieveGeoHashNeighbors, unlike the precision
     * values which count characters.
     */
    public static final int MIN_NEIGHBORS_LEVEL = 1;
    public static final int MAX_NEIGHBORS_LEVEL = 5;
    public static final int BASE_PRECISION = 4;
    public static final int MAX_PRECISION = 7;

    private static GeofenceChecker mGeofenceChecker;

    /**
     * Retrieves the static instance of the GeofenceChecker object.
     *
     * @return The current instance of the GeofenceChecker object.
     */
    public static synchronized GeofenceChecker getInstance() {
        if (mGeofenceChecker == null) {
            mGeofenceChecker = new GeofenceChecker();
        }

        return mGeofenceChecker;
    }

    /**
     * Determines whether the supplied latitude and longitude is within the given GeoHash.
     *
     * @param latitude The latitude value to determine.
     * @param longitude The longitude value to determine.
     * @param characterPrecision The character precision level to use.
     * @param geoHash The geohash to verify with the lat/lng.
     * @return True if the supplied latitude/longitude is within the boundary of the geohash.
     */
    public boolean isLocationInGeofence(double latitude, double longitude, int characterPrecision,
                                        GeoHash geoHash) {
        GeoHash encodedGeoHash = GeoHashUtils.encodeGeoHash(latitude, longitude, characterPrecision);
        // True only when both hashes have the same bits and precision, so geoHash must be encoded
        // at characterPrecision.
        return encodedGeoHash.equals(geoHash);
    }

    /**
     * Retrieve the sites within range of the given lat/lng point.
     *
     * NOTE: The current methodology consists of generating an increasing geo precision level with a
     * decreasing level of neighbors until a specified number of sites is found within the region.
     *
     * @param avlData The container where the vehicle latitude and longitude values are stored.
     * @param siteTable An instance of the Site table.
     * @return A collection of site objects that match the specified criteria.
     */
    public List<Site> retrieveNearbySites(AvlData avlData, ISiteTable siteTable) {
        // Without a valid fix, no sites are returned and the site table is never queried.
        if (!avlData.hasValidGps()) {
            return new ArrayList<>(0);
        }

        // timer to keep track of the performance
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();

        // get the latitude and longitude of the vehicle and pass it on to the appropriate method
        float latitude = avlData.getLatitude();
        float longitude = avlData.getLongitude();

        Set<String> geoHashes = new HashSet<>(); // store the list of found geohashes
        Set<String> fallbackGeoHashes = new HashSet<>(); // store the list of fallback geohashes
        boolean hasFallbackData = false; // whether a set of fallback geohashes has been stored
        // Set only when a search hits zero sites after an earlier search found too many, so the
        // last oversized region is used.
        boolean isFound = false; // whether the fallback geohashes should be used

        // start from the base precision level and increase it
        exit_loop:
        for (int precision = BASE_PRECISION ; precision <= MAX_PRECISION ; ++precision) {
            // retrieve the generated geohash based on the lat, lng and precision level
            GeoHash geoHash = GeoHashUtils.encodeGeoHash(latitude, longitude, precision);

            // narrow the neighbor level until the number of sites is acceptable
            for (int neighborPrecision = precision - 1 ; neighborPrecision >= MIN_NEIGHBORS_LEVEL ; --neighborPrecision)
            {
                // retrieve the neighbors of the current geohash based on the neighbor's target precision level
                final List<String> neighbors = GeoHashUtils.retrieveGeoHashNeighbors(geoHash, neighborPrecision, true);

                // Get a distinct list of the neighbors and search for them in the site table
                geoHashes = new HashSet<>(neighbors);

                // check for a count of sites that fall within these geohashes
                int siteCnt = siteTable.countSitesByGeoHashes(new ArrayList<>(geoHashes));

                // Zero sites ends the whole search. With no fallback, the empty set from this pass
                // is queried and returns nothing.
                if (siteCnt == 0) {
                    if (hasFallbackData) {
                        // Use the fallback data and break the loop
                        isFound = true;
                    }
                    break exit_loop; // no sites were found so end the loop
                } else if (siteCnt > MIN_SITE_THRESHOLD) {
                    // too many sites, retain these as fallback data and narrow the search
                    fallbackGeoHashes = geoHashes; // dereference the fallback data
                    hasFallbackData = true;
                } else {
                    // Between 1 and 25 sites: this pass's cells are the answer.
                    break exit_loop; // these are the correct geohashes since the number of sites is within the threshold
                }
            }
        }

        // log the elapsed processing time
        Logger.get().i(LOG_TAG,
                String.format(Locale.US, "retrieveNearbySites(): remaining processing performed in %1$.6f seconds",
                        performanceTimer.getElapsedTimeAtThisPointFromStart()));

        // get the list of sites that were matched based on the geohashes that have been identified
        if (isFound) {
            return siteTable.getSitesByGeoHashes(new ArrayList<>(fallbackGeoHashes));
        }

        // If every pass had more than 25 sites, this is the last pass: precision 7 with 1 ring,
        // whatever its count.
        return siteTable.getSitesByGeoHashes(new ArrayList<>(geoHashes));
    }

    /**
     * Return a list of sites that are closest to the current lat/lng point.
     *
     * @param siteCollection A collection of site objects to be sorted.
     * @param latitude The latitude of the reference point.
     * @param longitude The longitude of the reference point,
     * @return A list of the closest sites.
     */
    private List<Site> getClosestSitesToLocation(final List<Site> siteCollection, float latitude, float longitude) {
        final GeoSpatialUtils geoSpatialUtils = new GeoSpatialUtils();
        final IPolygonPoint vehiclePolyPoint = new PolygonPoint(latitude, longitude);
        final List<Site> returnData = new ArrayList<>(siteCollection);

        // sort the list of sites based on their calculate distance from the lat,lng
        Collections.sort(returnData, (o1, o2) -> {
            final double distance1 = geoSpatialUtils.calculateDistanceBetweenTwoPoints(vehiclePolyPoint, createPolygonPoint(o1));
            final double distance2 = geoSpatialUtils.calculateDistanceBetweenTwoPoints(vehiclePolyPoint, createPolygonPoint(o2));
            // Distance is recomputed on every comparison, about n log n calls for n sites.
            return Double.compare(distance1, distance2); // sort in ascending order
        });

        // limit the data set if it is greater than the the limit
        if (returnData.size() > MIN_SITE_THRESHOLD) {
            // return a segmented version of the array
            return returnData.subList(0, MIN_SITE_THRESHOLD);
        }
        return returnData;
    }

    /**
     * Create a PolygonPoint object from a Site object.
     *
     * @param site The site object to convert.
     * @return A polygon point with the properties from the site.
     */
    private IPolygonPoint createPolygonPoint(final Site site) {
        return new PolygonPoint(site.getLatitude(), site.getLongitude());
    }
}
