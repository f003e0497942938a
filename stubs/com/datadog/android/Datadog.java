/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Datadog's log intake is an outside service: this stand-in keeps the SDK's state on the device and
 * sends nothing; its Logger writes to logcat.
 */
package com.datadog.android;

import android.content.Context;

import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.core.configuration.Credentials;
import com.datadog.android.privacy.TrackingConsent;

public final class Datadog {

    private static Credentials sCredentials;
    private static Configuration sConfiguration;
    private static TrackingConsent sConsent;

    private Datadog() {
    }

    public static synchronized void initialize(Context context, Credentials credentials,
                                               Configuration configuration, TrackingConsent consent) {
        sCredentials = credentials;
        sConfiguration = configuration;
        sConsent = consent;
    }

    public static synchronized boolean isInitialized() {
        return sCredentials != null && sConfiguration != null;
    }

    /** Level from which the SDK's own diagnostics would show; this stand-in has none to show. */
    public static void setVerbosity(int level) {
    }

    public static synchronized boolean isLoggingAllowed() {
        return isInitialized() && sConsent == TrackingConsent.GRANTED;
    }
}
