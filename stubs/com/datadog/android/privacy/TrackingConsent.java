/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Only what DataDogHandler calls: whether the user consented to tracking.
 */
package com.datadog.android.privacy;

public enum TrackingConsent {
    GRANTED,
    NOT_GRANTED,
    PENDING
}
