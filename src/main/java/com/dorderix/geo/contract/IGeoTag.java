/*
 * Declares a city lookup by coordinate and state code, plus initialization and a readiness check.
 */
package com.dorderix.geo.contract;

public interface IGeoTag
{
    GeoResult getNearestCityAndDistanceByLocation(double latitude, double longitude, int stateCode);

    void initialize();

    boolean isInitialized();
}
