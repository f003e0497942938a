package com.dorderix.driverlog.util;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.utility.StringUtils;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.HashMap;
import java.util.Map;

public class EldEventDataCheckManager implements IEldEventDataCheckManager
{
    /**
     * Map of driver IDs to ELD event data checks.
     */
    private Map<String, IEldEventDataCheck> mEldEventDataCheckMap;

    /**
     * Construct the manager
     */
    public EldEventDataCheckManager()
    {
        mEldEventDataCheckMap = new HashMap<String, IEldEventDataCheck>();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public IEldEventDataCheck getEldEventDataCheck(String driverId)
    {
        // Empty or null IDs never create an entry in the map.
        if (StringUtils.isEmpty(driverId)) return null;

        IEldEventDataCheck eldEventDataCheck = mEldEventDataCheckMap.get(driverId);
        if (eldEventDataCheck == null)
        {
            // The second argument is passed to the container resolve; each driver ID keeps the
            // instance it got on its first request.
            eldEventDataCheck = Container.getInstance().resolve(IEldEventDataCheck.class, true);
            mEldEventDataCheckMap.put(driverId, eldEventDataCheck);
        }

        return eldEventDataCheck;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean destroyDriverEldEventDataCheck()
    {
        String driverId = LoginApplication.getInstance().getDriverId();

        // Without a driver ID there is nothing to destroy; if the manager
        // holds no data check for the driver, there is nothing to remove.
        if (TextUtils.isEmpty(driverId))
        {
            // Returns false only when there is no driver ID; a missing data check still counts as
            // destroyed.
            return false;
        }
        else if (mEldEventDataCheckMap.get(driverId) == null)
        {
            // True here means nothing remains for this driver, not that anything was removed.
            return true;
        }

        // Remove
        return mEldEventDataCheckMap.remove(driverId) != null;
    }

    @Override
    public boolean destroyCoDriverEldEventDataCheck()
    {
        String coDriverId = LoginApplication.getInstance().getCoDriverId();

        // Without a co-driver ID there is nothing to destroy; if the manager
        // holds no data check for the co-driver, there is nothing to remove.
        if (TextUtils.isEmpty(coDriverId))
        {
            // Same rules as the driver variant, but keyed by the co-driver ID.
            return false;
        }
        else if (mEldEventDataCheckMap.get(coDriverId) == null)
        {
            return true;
        }

        // Remove
        return mEldEventDataCheckMap.remove(coDriverId) != null;
    }
}
