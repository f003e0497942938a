package com.pelrarel.ignition.common.http;

import android.os.Build;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.util.BatteryUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device facts that the HTTP layer and the driver log report: addresses, signal, battery, model.
 */
public class PlatformCalls {

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final String NO_ADDRESS = "0.0.0.0";

    /**
     * @return The device's first IPv4 address that is not a loopback one, or 0.0.0.0 when it has none.
     */
    public static String getPhoneIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            // No interface could be read: no address to report.
        }
        return NO_ADDRESS;
    }

    /**
     * @return The address this device uses to reach host:port, read from a connection to it.
     */
    public static String getPublicIpAddress(String host, int port) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            return socket.getLocalAddress().getHostAddress();
        }
    }

    /**
     * @return Radio signal strength in the native 0 - 32 scale (ASU).
     */
    public static float getRadioSignalStrength() {
        return IgnitionApp.getRadioSignalStrength();
    }

    /**
     * @return Battery charge level (0 - 100), -1 when the device reports none.
     */
    public static int getBatteryLevel() {
        return BatteryUtils.getBatteryLevel();
    }

    /**
     * @return The device's maker and model, as the driver log records the OS information.
     */
    public static String getDeviceModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
