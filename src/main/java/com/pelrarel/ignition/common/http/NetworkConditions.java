package com.pelrarel.ignition.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.http.INetworkConditions;

public class NetworkConditions implements INetworkConditions
{
    private static final String LOG_TAG = NetworkConditions.class.getSimpleName();
    private boolean mNetworkAllowed = true;

    /**
     * Device radio signal strength meets the minimum acceptable level. The level is measured on
     * the 0 - 100 scale - where 0 being no signal.
     *
     * @return True only if network radio signal strength is OK.
     */
    @Override
    public boolean isRadioSignalAcceptable()
    {
        // 5 on the 0..100 scale corresponds to a native level of 1.6, so a native value of 2 or
        // more is acceptable.
        return getRadioSignalStrength() >= 5.0f;
    }

    /**
     * Checks whether network communication is allowed.
     *
     * @return Whether network communication can be attempted.
     */
    @Override
    public boolean isNetworkAllowed(){return mNetworkAllowed;}

    public void setNetworkAllowed(boolean allowNetwork)
    {
        this.mNetworkAllowed = allowNetwork;
    }

    /**
     * @return Returns the device radio signal strength on a 0 - 100 scale. Where 0 is no signal and 100 is full signal.
     */
    @Override
    public float getRadioSignalStrength()
    {
        // Native values outside 0..32 are reported as no signal. Inside that range each unit
        // scales by 3.125, so 16 gives 50.
        float nativeSignalStrength = PlatformCalls.getRadioSignalStrength();

        // Native returns 0 - 32 - standardize to 0 - 100
        if( nativeSignalStrength > 32 || nativeSignalStrength < 0 )
        {
            //No Signal
            return 0;
        }
        else
        {
            return nativeSignalStrength * 3.125f;
        }
    }

    /**
     * @return Returns the device's battery charge level.
     */
    public int getBatteryLevel()
    {
        return PlatformCalls.getBatteryLevel();
    }

    /**
     * Determines if the device has validated internet connectivity.
     */
    @Override
    public boolean isInternetConnected()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) IgnitionApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            {
                return false;
            }
            
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null)
            {
                return false;
            }
            
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null)
            {
                return false;
            }

            // Both capabilities are required: an interface with internet capability that has not
            // been validated counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        catch (Exception e)
        {
            // When connectivity cannot be queried the device is assumed to be online, so callers
            // go ahead and attempt the request.
            Logger.get().w(LOG_TAG, "isInternetConnected(): exception, assuming online", e);
            return true;
        }
    }
}
