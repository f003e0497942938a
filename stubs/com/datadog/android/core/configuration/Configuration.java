/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Only what DataDogHandler calls: which features the SDK turns on.
 */
package com.datadog.android.core.configuration;

public class Configuration {

    private Configuration() {
    }

    public static class Builder {

        /** The features to turn on: logs, traces, crash reports, real user monitoring. */
        public Builder(boolean logsEnabled, boolean tracesEnabled, boolean crashReportsEnabled, boolean rumEnabled) {
        }

        public Configuration build() {
            return new Configuration();
        }
    }
}
