/*
 * Keeps one shared GeoManager that wraps a city/state database manager resolved from the Container
 * and answers nearest-city lookups through it. initialize must run first; until it finishes, the
 * database field stays null and lookups return an empty GeoResult. Each lookup validates the
 * position and tries a state-restricted query when the state code is valid, falling back to an
 * unrestricted one. It then records the elapsed time in a histogram and logs it.
 */
package com.dorderix.geo;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.geo.contract.GeoResult;
import com.dorderix.geo.contract.ICityStateDatabaseManager;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.Histogram;
import com.dorderix.utility.performance.PerformanceTimer;

import java.util.Locale;

public class GeoManager
{
    private static final String LOG_TAG = GeoManager.class.getSimpleName();

    /// this object is a singleton instance and uses double-check but needs to be volatile, otherwise it might not work.
    private static volatile GeoManager mInstance = null;

    /**
     * Volatile, so unsynchronized lookups on other threads see the assignment made in initialize.
     */
    private volatile ICityStateDatabaseManager mCityStateDatabaseManager = null;
    private final Histogram             mPerformanceHistogram;
    private boolean                     mInitialized = false;

    private GeoManager()
    {
        mPerformanceHistogram = new Histogram();
    }

    /**
     * The unsynchronized first test skips the lock once the instance exists. The second test
     * inside the lock stops two threads from each creating one.
     */
    public static GeoManager getInstance()
    {
        if(mInstance == null)
        {
            synchronized(GeoManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new GeoManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Synchronized and guarded by the flags, so data loads once. initializeData runs before the
     * field is assigned, so lookups see the manager only after its data is loaded; if it throws,
     * the field stays null and a later call retries.
     */
    public synchronized void initialize()
    {
        if (!mInitialized && mCityStateDatabaseManager == null)
        {
            ICityStateDatabaseManager lManager = Container.getInstance().resolve(ICityStateDatabaseManager.class);
            lManager.initializeData();
            mCityStateDatabaseManager = lManager;
            mInitialized = true;
        }
    }

    boolean isInitialized()
    {
        return mInitialized;
    }

    /**
     * Looks up the nearest city to the given position.
     *
     * @param pLatitude - latitude of position
     * @param pLongitude - longitude of position
     * @param pStateCode - state code to restrict the search to, if valid.
     * @return - the nearest city and its distance, or an empty result
     */
    GeoResult getNearestCityAndDistanceByLocation(double pLatitude, double pLongitude, int pStateCode)
    {
        if (mCityStateDatabaseManager == null)
        {
            return new GeoResult();
        }

        // Coordinates are narrowed to float only for this check; the lookup itself uses the
        // doubles.
        if (!(new GpsLocation((float)pLatitude, (float)pLongitude).isValidGps()))
        {
            return new GeoResult();
        }

        PerformanceTimer lPerformanceTimer = new PerformanceTimer();
        lPerformanceTimer.start();

        GeoResult lResult;
        if (GpsLocation.isStateCodeValid(pStateCode))
        {
            lResult = mCityStateDatabaseManager.getCityAndDistance(pLatitude, pLongitude, pStateCode);
            // A citySid of 0 is treated as no match, so the search is repeated without the state.
            if (lResult.getCitySid() == 0)
            {
                lResult = mCityStateDatabaseManager.getCityAndDistance(pLatitude, pLongitude);
            }
        }
        else
        {
            lResult = mCityStateDatabaseManager.getCityAndDistance(pLatitude, pLongitude);
        }

        double lElapsedTime = lPerformanceTimer.getElapsedTimeAtThisPointFromStart();
        mPerformanceHistogram.addValue(lElapsedTime);

        // Locale.US keeps a dot as the decimal separator whatever the default locale.
        String lDebugMessage = String.format(
                Locale.US,
                "getNearestCityAndDistanceByLocation(): latitude=%1$.6f, longitude=%2$.6f, stateCode=%3$d.  lookup took %4$.6f seconds\"",
                pLatitude,
                pLongitude,
                pStateCode,
                lElapsedTime
        );
        Logger.get().z(LOG_TAG, lDebugMessage);

        return lResult;
    }
}
