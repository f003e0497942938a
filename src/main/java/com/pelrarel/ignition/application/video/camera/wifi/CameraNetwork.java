package com.pelrarel.ignition.application.video.camera.wifi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.camera.ICameraAPI;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;

import java.util.List;

/**
 * Entity class for managing camera networks.
 */
public abstract class CameraNetwork implements ICameraAPI
{
    /**
     * Log tag.
     */
    private static final String LOG_TAG = "CameraNetwork";

    /**
     * Amount of time to wait after connecting to the camera hotspot before retrieving the camera
     * information.
     */
    private static final long CAMERA_HOTSPOT_AVAILABILITY_TIME = 10000;

    /**
     * Camera connected at this time.
     */
    private final Camera mCamera;

    /**
     * Information retrieved from the camera.
     */
    protected List<String> mCameraInformation;

    /**
     * Used for connectivity functionality.
     */
    private final ConnectivityManager mConnectivityManager;

    /**
     * Network manager for handling camera connections.
     */
    private final CameraNetworkManager mCameraNetworkManager;

    /**
     * Used for wireless networking functionality.
     */
    private final IWiFiNetworkManager mWifiManager;

    /**
     * Standard constructor for the camera network class.
     *
     * @param camera is the camera information for which the network is being created.
     */
    protected CameraNetwork(Camera camera)
    {
        log("CameraNetwork(): Camera Network created");

        IPortableIoC container = Container.getInstance();

        mCamera = camera;
        mCameraNetworkManager = CameraNetworkManager.getInstance();

        // The application Context must be registered in the container before any camera network is
        // created, or this cast fails.
        Object object = Container.getInstance().resolve(Context.class);
        Context context = (Context)object;
        mConnectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifiManager = container.resolve(IWiFiNetworkManager.class);
    }

    @Override
    public abstract List<String>
        convertCameraLocalTimeFilenamesToUTCFilenames(List<String> localTimeFilenames,
                                                      long cameraTimeDeltaInMilliseconds);

    @Override
    public abstract long getCameraTimeDeltaInMillisecondsForTime(DTDateTime time);

    @Override
    public abstract String getFirmwareVersion();

    @Override
    public abstract String getMacAddress();

    @Override
    public abstract String getMake();

    @Override
    public abstract String getModel();

    @Override
    @SuppressWarnings("checkstyle:RedundantModifier")
    public abstract Byte getSdCardDirectCheckStatus();

    @Override
    @SuppressWarnings("checkstyle:RedundantModifier")
    public abstract Byte getSdCardIndirectCheckStatus();

    @Override
    public abstract boolean retrieveCameraInformation();

    @Override
    public abstract String retrieveEarliestVideoFileName();

    @Override
    public abstract String retrieveLatestVideoFileName();

    @Override
    public boolean isConnected()
    {
        log("isConnected(): Checking if camera Wifi hotspot is connected");

        boolean isConnected = false;

        if (mCamera == null)
        {
            return false;
        }

        String currentWifiSsid = mCameraNetworkManager.getCurrentWifiSsid();
        String cameraSsid = mCamera.getSsid();
        log("isConnected(): "
            + "Current Wifi SSID: ["
            + currentWifiSsid
            + "] "
            + "Camera Wifi SSID: ["
            + cameraSsid
            + "]");
        // The comparison ignores case, so "CAM_01" matches "cam_01"; an empty or null current SSID
        // always means not connected.
        if (!StringUtils.isEmpty(currentWifiSsid) && currentWifiSsid.equalsIgnoreCase(cameraSsid))
        {
            isConnected = true;
        }

        if (isConnected)
        {
            log("isConnected(): Camera Wifi hotspot is connected");
        }
        else
        {
            log("isConnected(): Camera Wifi hotspot is not connected");
        }

        return isConnected;
    }

    /**
     * Return the information retrieved from the camera.
     *
     * @return the camera information.
     * @see ICameraAPI#retrieveCameraInformation()
     */
    public abstract List<String> getCameraInformation();

    @Override
    public String getSsid()
    {
        return mCamera == null ? null : mCamera.getSsid();
    }

    @Override
    public ConnectionResult connect(String cameraSsid,
                                    String cameraPassword,
                                    boolean didScan)
    {
        if (StringUtils.isEmpty(cameraSsid) || StringUtils.isEmpty(cameraPassword))
        {
            log("connect(): Camera SSID or password was empty");
            return ConnectionResult.FAILURE;
        }

        log("connect(): connecting to camera SSID: [" + cameraSsid + "]");

        // Tells the network to bind to the camera network
        ConnectionResult connectionResult =
            mCameraNetworkManager.connectCameraNetwork(cameraSsid,
                                                       cameraPassword,
                                                       didScan);

        if (connectionResult == ConnectionResult.SUCCESS)
        {
            log("connect(): Connection to camera hotspot successful. Binding wifi network");

            // Wait for network binding
            GenUtils.pause(CAMERA_HOTSPOT_AVAILABILITY_TIME);

            log("connect(): Binding successful. Retrieving camera information");

            if (retrieveCameraInformation())
            {
                log("connect(): Retrieved camera information successfully");
            }
            else
            {
                log("connect(): Binding wifi network failed");

                // Releases this connection's share of the hotspot so the data network can be
                // re-enabled when no users remain.
                mCameraNetworkManager.disconnectCameraNetwork(cameraSsid);
                connectionResult = ConnectionResult.NETWORK_UNAVAILABLE;
            }
        }
        else
        {
            log("connect(): Connection to camera hotspot failed");
        }

        return connectionResult;
    }

    @Override
    public void disconnect()
    {
        if (mCamera == null)
        {
            return;
        }

        log("disconnect(): "
            + "Unbinding and disconnecting from camera Wifi hotspot "
            + "Camera. Camera SSID: ["
            + mCamera.getSsid()
            + "]");

        mCameraNetworkManager.disconnectCameraNetwork(mCamera.getSsid());
    }

    /**
     * Log the provided message using a VERBOSE log level.
     *
     * The message is placed in a formatted string containing the SSID of the camera paired with
     * the message.
     *
     * @param message is the pertinent information to log.
     */
    private void log(String message)
    {
        // getSsid() may return null here, which formats as "[null]".
        String formattedMessage = String.format("[%1$s] %2$s", getSsid(), message);
        Logger.get().v(LOG_TAG, formattedMessage);
    }
}
