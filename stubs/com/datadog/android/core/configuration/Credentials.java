/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Only what DataDogHandler calls: the client token and names the SDK reports under.
 */
package com.datadog.android.core.configuration;

public class Credentials {

    public Credentials(String clientToken, String envName, String variant, String rumApplicationId, String serviceName) {
    }
}
