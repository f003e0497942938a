package com.pelrarel.ignition.application.wifi.entity;

import com.dorderix.utility.StringUtils;

/**
 * This class defines the properties of a Wifi Network.
 */
public class WifiNetworkInfo
{
    private final String mSSID; // The SSID of the Network
    private final String mBSSID; // The MAC Address of the Access Point the Device most recently associated with
    private boolean mIsActive;

    /**
     * A new network starts as active; setActive changes that later.
     */
    public WifiNetworkInfo( String ssid, String bssid )
    {
        mSSID = ssid;
        mBSSID = bssid;
        mIsActive = true;
    }

    public String getSSID()
    {
        return mSSID;
    }

    public String getBSSID()
    {
        return mBSSID;
    }

    /**
     * @return Indicates whether the SSID and BSSID both have content for this instance of the class.
     */
    public boolean isValid()
    {
        return StringUtils.hasContent( mSSID ) && StringUtils.hasContent( mBSSID );
    }

    public void setActive( boolean isActive )
    {
        mIsActive = isActive;
    }

    public boolean isActive()
    {
        return mIsActive;
    }

    @Override
    public String toString()
    {
        // Null fields print as null rather than throwing, so this text is safe to log for an
        // invalid network.
        return "{SSID='" + mSSID + "', BSSID='" + mBSSID + "', IsActive=" + mIsActive + "}";
    }
}
