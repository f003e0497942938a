package com.pelrarel.ignition.application.geo;

import androidx.core.util.Pair;

import ch.hsr.geohash.GeoHash;

import com.dorderix.container.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers over the geohash library; every entry that encodes a point first checks it
 * against the bounds below.
 */
public class GeoHashUtils {
    private static final String LOG_TAG = GeoHashUtils.class.getSimpleName();

    /**
     * Precision counts base32 characters; 4 is the coarsest and 7 the finest cell the helpers will
     * encode.
     */
    public static final int MIN_CHARACTER_PRECISION = 4;
    public static final int MAX_CHARACTER_PRECISION = 7;
    private static final int MAXIMUM_LATITUDE = 90;
    private static final int MINIMUM_LATITUDE = -90;
    private static final int MAXIMUM_LONGITUDE = 180;
    private static final int MINIMUM_LONGITUDE = -180;

    public static boolean isLocationValid(double latitude, double longitude, int characterPrecision) {
        boolean isGPSValid = false;

        // Bounds are inclusive, so exactly 90 or -180 passes; a NaN coordinate fails every
        // comparison and also passes.
        if (latitude > MAXIMUM_LATITUDE ||
                latitude < MINIMUM_LATITUDE ||
                longitude > MAXIMUM_LONGITUDE ||
                longitude < MINIMUM_LONGITUDE ||
                characterPrecision < MIN_CHARACTER_PRECISION ||
                characterPrecision > MAX_CHARACTER_PRECISION) {
            Logger.get().e(LOG_TAG,
                    String.format(Locale.US,
                            "isLocationValid(): Latitude must be between %d and %d, longitude must be between %d and %d " +
                                    "and precision must be between %d and %d.",
                            MINIMUM_LATITUDE, MAXIMUM_LATITUDE,
                            MINIMUM_LONGITUDE, MAXIMUM_LONGITUDE,
                            MIN_CHARACTER_PRECISION, MAX_CHARACTER_PRECISION));
        }
        else {
            isGPSValid = true;
        }
        return isGPSValid;
    }
    /**
     * Returns an empty array, not null, when the point or precision is out of range, so callers
     * can iterate without a check.
     */
    public static GeoHash[] retrieveNeighbors(double latitude, double longitude, int characterPrecision) {
        GeoHash[] geoHashNeighbors = {};

        if (isLocationValid(latitude, longitude, characterPrecision)) {
            GeoHash geoHash1 = GeoHash.withCharacterPrecision(latitude, longitude, characterPrecision);
            geoHashNeighbors = geoHash1.getAdjacent();
        }
        return geoHashNeighbors;
    }
    /**
     * The library returns the 8 cells touching this one: four edges and four corners.
     */
    public static GeoHash[] retrieveNeighbors(GeoHash geoHash) {
        return geoHash.getAdjacent();
    }
    /**
     * To retrieve the neighbors of a given geohash up to the specified neighbor level.
     *
     * @param currentLocation The geohash location to use as the starting point.
     * @param currentPrecision The number of neighbor levels to expand around the geohash.
     * @param includeNeighbors Whether to include all found geohashes, or only the outermost level.
     * @return A collection of geohash base32 strings.
     */
    public static List<String> retrieveGeoHashNeighbors(final GeoHash currentLocation, final int currentPrecision,
                                                        boolean includeNeighbors) {
        // Level 1 is the 8 touching cells; the starting cell is kept out of the frontier so it is
        // never expanded as a neighbor.
        Set<GeoHash> results = new HashSet<>(Arrays.asList(retrieveNeighbors(currentLocation))); // first level neighbor
        Set<GeoHash> currentHashes = new HashSet<>(results);
        results.add(currentLocation);

        // Each pass grows the square ring by one cell, so with currentPrecision 2 the result is
        // 5x5 = 25 cells including the centre. A value below 2 skips the loop and yields the 3x3
        // block.
        for (int level = 2 ; level <= currentPrecision ; ++level) {
            final Set<GeoHash> tempHashes = new HashSet<>();

            // build next level
            for (GeoHash geoHash : currentHashes) {
                tempHashes.addAll(Arrays.asList(retrieveNeighbors(geoHash)));
            }

            // remove the starting geohash and the neighbors already found
            tempHashes.remove(currentLocation);
            // Removing everything already found keeps the frontier to the new ring only; without
            // it, expansion would revisit inner cells and the outer-ring result would hold old
            // levels.
            tempHashes.removeAll(results);

            currentHashes = new HashSet<>(tempHashes); // replace current hashes with newly found neighbors
            results.addAll(tempHashes); // store current search results
        }

        // consolidate return data
        List<GeoHash> finalResults;
        if (includeNeighbors) {
            finalResults = new ArrayList<>(results); // use all possible neighbors
        } else {
            // With currentPrecision 1 this is the 8 first-level neighbors, without the centre
            // cell.
            finalResults = new ArrayList<>(currentHashes); // use only the outermost level of neighbors
        }

        final List<String> returnData = new ArrayList<>();
        for (GeoHash finalResult : finalResults) {
            returnData.add(finalResult.toBase32());
        }
        return returnData;
    }

    /**
     * Encode the given latitude, longitude and character precision into a valid GeoHash value.
     *
     * @param latitude The latitude value to be used for encoding.
     * @param longitude The longitude value to be used for encoding.
     * @param characterPrecision An int value to be used as the character precision of the geohash.
     * @return The base generated geohash.
     */
    public static GeoHash encodeGeoHash(double latitude, double longitude, int characterPrecision) {
        GeoHash geoHash1;

        if (isLocationValid(latitude, longitude, characterPrecision)) {
            geoHash1 = GeoHash.withCharacterPrecision(latitude, longitude, characterPrecision);
        }
        else {
            // Out-of-range input still returns a non-null hash, built at zero precision, instead
            // of throwing, so callers get a placeholder that matches no real cell.
            geoHash1 = GeoHash.withCharacterPrecision(0, 0, 0);
        }
        return geoHash1;
    }

    /**
     * Decode the given geohash to its original state in GeoHash class.
     *
     * @param geoHash The geohash string to decode.
     * @return A decoded GeoHash object.
     */
    public static GeoHash decodeGeoHashFromString(String geoHash) {
        // Defaults to the zero-precision hash so a string the library rejects yields a value, not
        // an exception.
        GeoHash returnValue = GeoHash.withCharacterPrecision(0, 0, 0);
        try {
            returnValue = GeoHash.fromGeohashString(geoHash);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "decodeGeoHashFromString(): Invalid geohash string. Exception: " + e.getMessage());
        }
        return returnValue;
    }

    /**
     * Decode a given GeoHash value into its lat, long components.
     *
     * @param geoHash The GeoHash value to be decoded.
     * @return A pair of doubles consisting of lat and long.
     */
    public static Pair<Double, Double> decodeGeoHash(GeoHash geoHash) {
        double latitude = geoHash.getOriginatingPoint().getLatitude();
        double longitude = geoHash.getOriginatingPoint().getLongitude();
        return new Pair<>(latitude, longitude);
    }

    /**
     * Retrieve the GeoHash string value in base 32.
     *
     * @param geoHash The geohash to convert.
     * @return A string value of the GeoHash in base 32.
     */
    public static String getGeoHashString(GeoHash geoHash) {
        return geoHash.toBase32();
    }
}
