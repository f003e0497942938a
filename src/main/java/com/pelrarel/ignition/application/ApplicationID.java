/*
 * Maps the integer ids of the built-in applications to short display names. Each id is a
 * compile-time constant, so getApplicationNameById can use it directly as a switch case label.
 * BaseApplication calls it to label its configuration log messages.
 */
package com.pelrarel.ignition.application;

public class ApplicationID
{
    /**
     * Zero has no case in the switch, so looking it up gives the fallback text rather than a name.
     */
    public static final int APP_ID_INVALID = 0;
    public static final int APP_ID_DVIR = 0x10001;
    public static final int APP_ID_HOS = 0x10010;
    public static final int APP_ID_CLOCK = 0x10011;
    public static final int APP_ID_LOGIN = 0x10100;
    public static final int APP_ID_MESSAGING = 0x10101;
    public static final int APP_ID_SETTINGS = 0x10111;
    public static final int APP_ID_HELP = 0x11000;
    public static final int APP_ID_OTA = 0x11001;
    public static final int APP_ID_API = 0x11010;
    public static final int APP_ID_TRIP = 0x11011;
    public static final int APP_ID_VEHICLE = 0x11100;
    public static final int APP_ID_DASHBOARD = 0x11111;

    public static final int APP_ID_VIDEO = 0x100000;

    /**
     * Returns application name by id
     * @param appId = application id
     * @return application name as a string
     */
    public static String getApplicationNameById(int appId)
    {
        // Every branch, default included, overwrites this value, so the method never returns the
        // empty string or null. An id with no case, such as 0x12345, returns the fallback
        // sentence.
        String result = "";

        switch(appId)
        {
            case APP_ID_DVIR:
                result = "DVIR";
                break;
            case APP_ID_HOS:
                result = "HOS";
                break;
            case APP_ID_CLOCK:
                result = "Clock";
                break;
            case APP_ID_LOGIN:
                result = "Login";
                break;
            case APP_ID_MESSAGING:
                result = "Messaging";
                break;
            case APP_ID_SETTINGS:
                result = "Settings";
                break;
            case APP_ID_HELP:
                result = "Help";
                break;
            case APP_ID_OTA:
                result = "OTA";
                break;
            case APP_ID_API:
                result = "API";
                break;
            case APP_ID_TRIP:
                result = "Trip";
                break;
            case APP_ID_VEHICLE:
                result = "Vehicle";
                break;
            case APP_ID_DASHBOARD:
                result = "Dashboard";
                break;
            case APP_ID_VIDEO:
                result = "Video";
                break;
            // There is no sentinel value, so a caller that needs to detect a miss must compare
            // against this exact sentence.
            default:
                result = "Can't find application name by application ID";
                break;
        }

        return result;
    }
}
