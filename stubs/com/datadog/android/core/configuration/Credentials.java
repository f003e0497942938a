/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Only what DataDogHandler calls: the client token and names the SDK reports under.
 */
package com.datadog.android.core.configuration;

public class Credentials {
    public final String clientToken;
    public final String envName;
    public final String variant;
    public final String rumApplicationId;
    public final String serviceName;

    public Credentials(String clientToken, String envName, String variant, String rumApplicationId, String serviceName) {
        this.clientToken = clientToken;
        this.envName = envName;
        this.variant = variant;
        this.rumApplicationId = rumApplicationId;
        this.serviceName = serviceName;
    }
}
