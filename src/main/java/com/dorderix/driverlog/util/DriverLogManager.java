package com.dorderix.driverlog.util;

import android.text.TextUtils;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;

import java.util.HashMap;
import java.util.Map;

public class DriverLogManager implements IDriverLogManager
{

    /**
     * Map of driver IDs to driver logs.
     */
    private Map<String, IDriverLog> mDriverLogMap;

    /**
     * Construct a Driver Log Manager
     */
    public DriverLogManager()
    {
        // The map caches one log per driver ID, so repeated lookups return the same log until it
        // is destroyed.
        mDriverLogMap = new HashMap<String, IDriverLog>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLog getLog(String driverId)
    {
        // Empty or null IDs never create an entry in the map.
        if (StringUtils.isEmpty(driverId)) return null;

        IDriverLog log = mDriverLogMap.get(driverId);
        if (log == null)
        {
            // Falls back to 0 when there is no login application or no driver with this ID.
            int startOfDay = 0;

            LoginApplication loginApp = LoginApplication.getInstance();
            Driver driver;
            if ((loginApp != null) && ((driver = loginApp.getDriverById(driverId)) != null))
            {
                startOfDay = driver.getActiveStartOfDay();
            }

            log = new DriverLog(driverId, startOfDay, Config.getInstance());
            mDriverLogMap.put(driverId, log);
        }

        return log;
    }

    /**
     * Get the log for a given driver.
     * @param driverId the ID of the driver who's log to get.
     * @param primaryDriver true to return the primary, false to return the co-driver.
     * @return the driver log.
     */
    private IDriverLog getLog(String driverId, boolean primaryDriver)
    {
        // Ensure driver ID is specified.
        if (StringUtils.isEmpty(driverId)) return null;

        // Get instance of driver log for the driver ID.
        IDriverLog log = mDriverLogMap.get(driverId);

        // If the driver log does not exist for this driver, create it.
        if (log == null)
        {
            // Unlike the public overload, this assumes the login application and the driver
            // session exist; a missing one throws instead of falling back to 0.
            int startDayOfWeek = LoginApplication.getInstance().getDriverSession(primaryDriver).getActiveStartOfDay();
            log = new DriverLog(driverId, startDayOfWeek, Config.getInstance());

            // Add the new driver log object to the map.
            mDriverLogMap.put(driverId, log);
        }

        return log;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLog getDriverLog()
    {
        LoginApplication loginApp = LoginApplication.getInstance();
        if (loginApp == null) return null;

        return getLog(loginApp.getDriverId(), true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLog getCoDriverLog()
    {
        LoginApplication loginApp = LoginApplication.getInstance();
        if (loginApp == null) return null;

        return getLog(loginApp.getCoDriverId(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLog getUnassignedDriverLog()
    {
        // "-999" is the driver ID of the unassigned driver log
        IDriverLog log = mDriverLogMap.get("-999");
        if (log == null)
        {
            // The unassigned log always starts the day at 0 and is created on first access.
            log = new DriverLog("-999", 0, Config.getInstance());
            mDriverLogMap.put("-999", log);
        }

        return log;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IDriverLog getDriverLog(boolean primaryDriver)
    {
        return (primaryDriver) ? getDriverLog() : getCoDriverLog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean destroyDriverLog()
    {
        // This assumes LoginApplication.getInstance() is non-null, unlike getDriverLog.
        String driverId = LoginApplication.getInstance().getDriverId();

        // Without a driver ID there is nothing to destroy; if the manager
        // holds no log for the driver, there is nothing to remove.
        if (TextUtils.isEmpty(driverId))
        {
            return false;
        }
        else if (mDriverLogMap.get(driverId) == null)
        {
            // An absent log counts as successfully destroyed, so true means the driver has no log
            // afterwards.
            return true;
        }

        // Remove
        return mDriverLogMap.remove(driverId) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean destroyCoDriverLog()
    {
        String coDriverId = LoginApplication.getInstance().getCoDriverId();

        // Without a co-driver ID there is nothing to destroy; if the manager
        // holds no log for the co-driver, there is nothing to remove.
        if (TextUtils.isEmpty(coDriverId))
        {
            return false;
        }
        else if (mDriverLogMap.get(coDriverId) == null)
        {
            return true;
        }

        // Remove
        return mDriverLogMap.remove(coDriverId) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean destroyUnassignedDriverLog()
    {
        // If the manager holds no unassigned log, there is nothing to remove.
        if (mDriverLogMap.get("-999") == null)
        {
            // True when nothing is held, so callers can treat true as "no unassigned log remains".
            return true;
        }

        // Remove
        return mDriverLogMap.remove("-999") != null;
    }
}
