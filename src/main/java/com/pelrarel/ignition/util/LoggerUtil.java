/*
 * Keeps one shared Logger in a static field and sends device ID and environment requests to its
 * configuration. getInstance must first receive a non-null logger. Until then, every other method
 * returns without doing anything. Each method writes its messages both to Android's Log and to the
 * container logger.
 */
package com.pelrarel.ignition.util;

import android.util.Log;

import com.dorderix.platform.ot.logger.core.Logger;
import com.dorderix.platform.ot.logger.core.exceptions.ArgumentException;

public class LoggerUtil {
    /**
     * Package-private, so other classes in this package can read or replace it directly.
     */
    static Logger mLogger;

    private final static String LOG_TAG = "LoggerUtil";

    /**
     * The first non-null logger passed in is kept, and later arguments are ignored. If it is
     * called with null before any logger is set, it returns null.
     */
    public static Logger getInstance(Logger logger) {
        Log.d(LOG_TAG, "getInstance(): Initialized Logger");
        if (mLogger == null && logger != null) {
            mLogger = logger;
            Log.d(LOG_TAG, "getInstance(): Set Value to logger");
        }
        return mLogger;
    }

    public static void setDeviceID(String deviceID) {
        if(mLogger != null) {
            try {
                com.dorderix.container.Logger.get().d(LOG_TAG, "Setting Device ID: " + deviceID);
                mLogger.getConfiguration().addCustomTag("device_id", deviceID);
            } catch (ArgumentException e) {
                com.dorderix.container.Logger.get().d(LOG_TAG, "Error while setting Device ID: " + deviceID);
                e.printStackTrace();
            }
            // This still runs if addCustomTag threw, because the catch above only logs the
            // exception.
            mLogger.getConfiguration().setDeviceId(deviceID);
            Log.d(LOG_TAG, "Set Device ID successfully to " + deviceID);
        }
    }

    /**
     * Returns nothing. It only logs the device ID currently held by the configuration.
     */
    public static void getDeviceID( ) {
        if(mLogger != null) {
            String deviceID = mLogger.getConfiguration().getDeviceId();
            com.dorderix.container.Logger.get().d(LOG_TAG, "Current Device ID: " + deviceID);
            Log.d(LOG_TAG, "Device ID: " + deviceID);
        }
    }

    public static void getEnvironment( ) {
        if(mLogger != null) {
            String environment = mLogger.getConfiguration().getEnvironment();
            com.dorderix.container.Logger.get().d(LOG_TAG, "Current Environment: " + environment);
            Log.d(LOG_TAG, "Environment: " + environment);
        }
    }
}
