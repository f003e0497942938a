package com.pelrarel.ignition.application.video.camera.wifi;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.camera.ICameraAPI.ConnectionResult;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;
import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentialsType;
import com.pelrarel.ignition.common.http.DataNetworkManager;

/**
 * Responsible for connecting/disconnecting from the camera's WiFi hotspot.
 *
 * This singleton class manages the state of the device's WiFi connection to the camera hotspot.
 * The data network is disabled while the camera hotspot is in use and re-enabled once the
 * camera hotspot is no longer needed.
 */
class CameraNetworkManager
{
    /**
     * Log tag.
     */
    public static String LOG_TAG = "CameraNetworkManager";

    /**
     * Singleton instance.
     */
    private static volatile CameraNetworkManager mInstance;

    /**
     * Used for wireless networking functionality.
     */
    private final IWiFiNetworkManager mWiFiNetworkManager;

    /**
     * Manages the state of the data network connections.
     */
    private final DataNetworkManager mDataNetworkManager;

    /**
     * Number of users of the current camera hotspot connection; 0 when not connected.
     */
    private int mConnectionCount = 0;

    /**
     * Default constructor for the camera network manager.
     */
    private CameraNetworkManager()
    {
        ILog logger = Logger.get();
        logger.v(LOG_TAG, "CameraNetworkManager(): created");

        mWiFiNetworkManager =
            Container.getInstance().resolve(IWiFiNetworkManager.class);
        mDataNetworkManager = DataNetworkManager.getInstance();
    }

    /***
     * Return the instance of the camera network manager, creating it on first use.
     *
     * @return the singleton camera network manager instance
     */
    static synchronized CameraNetworkManager getInstance()
    {
        // The whole method is synchronized, so only one instance is ever created even under
        // concurrent first use.
        if (mInstance == null)
        {
            mInstance = new CameraNetworkManager();
        }

        ILog logger = Logger.get();
        logger.v(LOG_TAG, "getInstance():");

        return mInstance;
    }

    /***
     * Connect the application to the camera's WiFi hotspot network.
     *
     * The data network is disabled before connecting to the camera WiFi hotspot.
     * If the connection fails, the data network is re-enabled.
     *
     * @param cameraSsid is the network name of the camera's WiFi hotspot.
     * @param cameraPassword is the camera's WiFi hotspot password.
     * @param didScan is true to skip scanning for the camera SSID before connecting.
     * @return SUCCESS if a connection is established with the camera WiFi hotspot,
     *         SSID_NOT_FOUND if the camera SSID could not be found,
     *         NETWORK_UNAVAILABLE if the data network could not be disabled,
     *         otherwise FAILURE.
     */
    @SuppressWarnings("PMD.CognitiveComplexity")
    synchronized ICameraAPI.ConnectionResult
    connectCameraNetwork(String cameraSsid,
                         String cameraPassword,
                         boolean didScan)
    {
        ILog logger = Logger.get();
        logger.v(LOG_TAG, "connectCameraNetwork():");

        if (StringUtils.isEmpty(cameraSsid) || StringUtils.isEmpty(cameraPassword))
        {
            logger.w(LOG_TAG,
                     "connectCameraNetwork(): Camera is null");
            return ConnectionResult.FAILURE;
        }

        boolean didPerformWifiScan = false;

        // A caller that passes didScan as true skips this scan, and a missing SSID is then only
        // detected after a failed connect.
        if (!didScan)
        {
            // Scan for the camera SSID
            boolean isSsidFound = mWiFiNetworkManager.scan(cameraSsid);
            if (!isSsidFound)
            {
                return ConnectionResult.SSID_NOT_FOUND;
            }

            didPerformWifiScan = true;
        }

        // If WiFi connection to the camera is already bound, then return success
        if (mWiFiNetworkManager.isConnectedToCamera()
            && cameraSsid.equals(mWiFiNetworkManager.getCameraSsid()))
        {
            // Each extra user of an existing hotspot connection raises the count, and each must
            // call disconnectCameraNetwork to release it.
            mConnectionCount += 1;

            logger.d(LOG_TAG,
                     "connectCameraNetwork(): Already connected("
                     + mConnectionCount
                     + ") to camera with SSID: "
                     + cameraSsid);

            return ConnectionResult.SUCCESS;
        }

        // Not connected to this camera, so any earlier count is stale and is reset before a fresh
        // connection.
        mConnectionCount = 0;

        boolean canDisableDataNetwork;

        // The current WiFi AP is not the camera's AP
        logger.d(LOG_TAG,
                 "connectCameraNetwork(): Will try to change network to camera with SSID: "
                 + cameraSsid);

        ConnectionResult connectionResult = ConnectionResult.FAILURE;

        // The check and the disable run under one lock on the data network manager so nothing can
        // change its state between them.
        synchronized (mDataNetworkManager)
        {
            // Disable the data network if possible
            canDisableDataNetwork = mDataNetworkManager.canDisableNetwork();
            if (canDisableDataNetwork)
            {
                mDataNetworkManager.setDisabled(true);
            }
        }

        logger.i(LOG_TAG,
                 "connectCameraNetwork(): "
                 + "isDataNetworkDisabled: "
                 + canDisableDataNetwork);

        // If data network is disabled then connect with the camera AP
        if (canDisableDataNetwork)
        {
            WifiNetworkCredentials credentials = new WifiNetworkCredentials(cameraSsid, cameraPassword, WifiNetworkCredentialsType.CAMERA);
            // Connect the device WiFi to the camera hotspot
            boolean isConnected =
                mWiFiNetworkManager.connect(credentials);

            if (isConnected)
            {
                logger.i(LOG_TAG,
                         "connectCameraNetwork(): Connected(1) to camera with SSID: "
                         + cameraSsid);

                connectionResult = ConnectionResult.SUCCESS;
                mConnectionCount = 1;
            }
            else
            {
                // Disconnect from SSID
                mWiFiNetworkManager.disconnect(cameraSsid);

                logger.i(LOG_TAG,
                         "connectCameraNetwork(): Failed to connect to camera with SSID: "
                         + cameraSsid);

                // Re-enable data network
                mDataNetworkManager.setDisabled(false);

                // Check if the provided SSID is unavailable
                if (!didPerformWifiScan && !mWiFiNetworkManager.scan(cameraSsid))
                {
                    return ConnectionResult.SSID_NOT_FOUND;
                }
            }
        }
        else
        {
            // If the data network could not be disabled, then return network unavailable
            connectionResult = ConnectionResult.NETWORK_UNAVAILABLE;
        }

        // Return whether or not the connection was successful.
        return connectionResult;
    }

    /***
     * Disconnects from the camera WiFi hotspot network.
     * The network is only disconnected from when all users stop using the hotspot.
     *
     * @param cameraSsid is the network name of the camera's hotspot.
     */
    synchronized void disconnectCameraNetwork(String cameraSsid)
    {
        ILog logger = Logger.get();
        logger.v(LOG_TAG, "disconnectCameraNetwork():");

        // Get current SSID to determine if the device WiFi interface is connected to the current
        // SSID.
        String currentSsid = mWiFiNetworkManager.getCameraSsid();
        if (StringUtils.hasContent(currentSsid))
        {
            logger.d(LOG_TAG,
                     "disconnectCameraNetwork(): "
                     + "Current SSID: "
                     + currentSsid
                     + " Camera SSID: "
                     + cameraSsid);

            // Is currently connected to the camera's hotspot
            if (currentSsid.equals(cameraSsid))
            {
                // The hotspot is kept while other users remain; only when the count reaches zero
                // or below is it dropped.
                mConnectionCount -= 1;

                // If this is the last registered client, disconnect WiFi and enable data requests
                if (mConnectionCount <= 0)
                {
                    String message = "disconnectCameraNetwork(): "
                                     + "Disconnect and forget the camera WiFi: "
                                     + cameraSsid;
                    logger.d(LOG_TAG, message);

                    // Disconnect from WiFi network
                    boolean didDisconnectSuccessfully = mWiFiNetworkManager.disconnect(cameraSsid);
                    if (!didDisconnectSuccessfully)
                    {
                        // If unable to disconnect, then only log it
                        message = "disconnectCameraNetwork(): "
                                  + "Could not disconnect from the camera WiFi.";
                        logger.d(LOG_TAG, message);
                    }

                    // Enable data network
                    synchronized (mDataNetworkManager)
                    {
                        mDataNetworkManager.setDisabled(false);
                    }
                }
            }
            else // If not connected to the SSID then enable data requests
            {
                // Enable data network
                logger.d(LOG_TAG,
                         "disconnectCameraNetwork(): "
                         + "Camera WiFi is not connected. Forgetting network and re-enabling data "
                         + "requests");

                // Connected to some other camera SSID, so the count is reset and the data network
                // restored regardless of earlier users.
                mConnectionCount = 0;

                // Disconnect from WiFi
                mWiFiNetworkManager.disconnect(cameraSsid);

                // Enable data network
                synchronized (mDataNetworkManager)
                {
                    mDataNetworkManager.setDisabled(false);
                }
            }
        }
        else
        {
            // If not connected to Wifi
            mConnectionCount = 0;

            // Enable data network
            synchronized (mDataNetworkManager)
            {
                mDataNetworkManager.setDisabled(false);
            }
        }
    }

    /***
     * Get current WiFi access point SSID.
     * This is NULL if no connection.
     *
     * @return the camera SSID to which the device is connected, or null when there is no
     *         connection.
     */
    synchronized String getCurrentWifiSsid()
    {
        ILog logger = Logger.get();
        logger.v(LOG_TAG, "getCurrentWiFiSsid():");

        return mWiFiNetworkManager.getCameraSsid();
    }
}
