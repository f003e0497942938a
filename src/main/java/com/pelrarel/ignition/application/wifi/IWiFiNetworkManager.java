package com.pelrarel.ignition.application.wifi;

import com.pelrarel.ignition.application.wifi.entity.WifiNetworkCredentials;

/***
 * This component provides basic functionality to control Wi-Fi adapter on the DT.
 * Including scanning, connecting, adding credentials
 */

public interface IWiFiNetworkManager {

    /**
     * Scans the Wi-Fi device to find an access point.
     * @param ssid The network identifier of an access point. It can't be null value.
     * @return true if the Wi-Fi is connected to the network, false on the other hand.
     */
    boolean scan(String ssid);

    /**
     * Establishes a connection between Wi-Fi adapter and the network identifier of the access point if the connection if the SSID availables
     * @param networkCredentials The network credentials for an access point. This can't be null value.
     * @return true if it could connect to the Wi-Fi network, false on the other hand.
     */
    boolean add(WifiNetworkCredentials networkCredentials);

    /**
     * Establishes a connection between Wi-Fi adapter and an access point using its credentials.
     * @param networkCredentials An object containing the SSID and password to establishes the connection. This can't be null value.
     * @return true if it could connect to the network, false on the other hand.
     */
    boolean connect(WifiNetworkCredentials networkCredentials);

    /**
     * It will disconnect the Wi-F adapter with the access point by removing the network credentials.
     * @param ssid The network identifier of an access point. It can't be null value.
     * @return true if it successfully logout, false on the other hand.
     */
    boolean disconnect(String ssid);

    /**
     * Verifies if the connection with the Camera is the active connection in the Wi-Fi adapter.
     * @return true if currently connected to the Camera
     */
    boolean isConnectedToCamera();

    /**
     * Verifies if the active connection in the Wi-Fi adapter is a Wi-Fi network with internet access.
     * @return true if currently connected to a Wi-Fi network with internet access
     */
    boolean isConnectedToWifiWithInternet();

    /**
     * Verifies if the connection with the hotspot Wifi is the active connection in the Wi-Fi adapter.
     * @return true if currently active connection is hotspot
     */
    boolean isHotspotAvailable();

    /**
     * Gets the configured camera SSID.
     * @return SSID of the camera the application is configured to connect to.
     */
    String getCameraSsid();

    /**
     * Gets the configured Hotspot SSID od aka SSID2.
     * @return SSID of the hotspot the application is configured to connect to.
     */
    String getHotspotSsid();

    /**
     * Gets the configured Hotspot password.
     * @return password of the hotspot the application is configured to connect to.
     */
    String getHotspotPassword();

    /**
     * Checks if the hotspot credentials is not empty
     * @return true if the hotspot credentials are not empty, false otherwise
     */
    boolean isHotspotCredentialsValid();

    /**
     * Checks if the Wi-F has not the hotspot network connected and connect automatically
     * @return true if the hotspot network is connected, false if cant be connected
     */
    boolean hotspotConnect();

    /**
     * Set the callback that will be trigger when the SSID of the access point Camera or hotspot is available to be used.
     * @param callback Runnable object that will trigger a event when the either Camera or access point is available
     */
    void setOnRetryReadyCallback(Runnable callback);

    /**
     * Waits up to the given timeout for the hotspot to become available.
     * @param timeout The maximum time to wait.
     * @return true if the hotspot became available in time
     */
    boolean waitForHotspotAvailable(long timeout);
}
