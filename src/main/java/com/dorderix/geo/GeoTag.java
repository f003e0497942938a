/*
 * Implements IGeoTag by forwarding every call to the shared GeoManager, so all GeoTag instances
 * share one initialization state and one database manager.
 */
package com.dorderix.geo;

import com.dorderix.geo.contract.GeoResult;
import com.dorderix.geo.contract.IGeoTag;

public class GeoTag implements IGeoTag
{
    private final GeoManager mGeoManager;

    public GeoTag()
    {
        mGeoManager = GeoManager.getInstance();
    }

    @Override
    synchronized public void initialize()
    {
        mGeoManager.initialize();
    }

    @Override
    public boolean isInitialized()
    {
        return mGeoManager.isInitialized();
    }

    @Override
    public GeoResult getNearestCityAndDistanceByLocation(double pLatitude, double pLongitude, int pStateCode)
    {
        return mGeoManager.getNearestCityAndDistanceByLocation(pLatitude, pLongitude, pStateCode);
    }
}
