/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The served SDK can't
 * run here: it needs a Firebase project's configuration and sends its reports to Google's servers.
 * This keeps what FirebaseCrashlyticsHelper hands it on the device (user id, custom keys, the log
 * lines) and writes recorded exceptions to logcat; it sends nothing.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new LinkedHashMap<>();
    private String mUserId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setUserId(String identifier) {
        mUserId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "non-fatal for user " + mUserId + " " + mCustomKeys, throwable);
    }
}
