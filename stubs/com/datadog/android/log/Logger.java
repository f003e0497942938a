/*
 * Stand-in for Datadog's Android SDK (com.datadoghq:dd-sdk-android), which no registry here serves.
 * Only what DataDogHandler calls: a logger with tags and attributes that writes to logcat when
 * logcat logs are on and the SDK was initialized with consent.
 */
package com.datadog.android.log;

import android.util.Log;

import com.datadog.android.Datadog;

import java.util.LinkedHashMap;
import java.util.Map;

public class Logger {

    private final boolean mLogcatLogsEnabled;
    private final String mServiceName;
    private final String mLoggerName;
    private final Map<String, String> mTags = new LinkedHashMap<>();
    private final Map<String, Object> mAttributes = new LinkedHashMap<>();

    private Logger(Builder builder) {
        mLogcatLogsEnabled = builder.logcatLogsEnabled;
        mServiceName = builder.serviceName;
        mLoggerName = builder.loggerName;
    }

    public void log(int priority, String message, Throwable throwable) {
        if (!mLogcatLogsEnabled || !Datadog.isLoggingAllowed()) {
            return;
        }
        String tag = mLoggerName != null ? mLoggerName : (mServiceName != null ? mServiceName : "Datadog");
        String line = message;
        if (!mTags.isEmpty() || !mAttributes.isEmpty()) {
            line = message + " " + mTags + " " + mAttributes;
        }
        Log.println(priority, tag, throwable == null ? line : line + "\n" + Log.getStackTraceString(throwable));
    }

    public synchronized void addTag(String key, String value) {
        mTags.put(key, value);
    }

    public synchronized void removeTag(String key) {
        mTags.remove(key);
    }

    public synchronized void addAttribute(String key, String value) {
        mAttributes.put(key, value);
    }

    public synchronized void removeAttribute(String key) {
        mAttributes.remove(key);
    }

    public static class Builder {
        private boolean logcatLogsEnabled;
        private String serviceName;
        private String loggerName;

        public Builder setLogcatLogsEnabled(boolean enabled) {
            logcatLogsEnabled = enabled;
            return this;
        }

        public Builder setNetworkInfoEnabled(boolean enabled) {
            return this;
        }

        public Builder setServiceName(String name) {
            serviceName = name;
            return this;
        }

        public Builder setLoggerName(String name) {
            loggerName = name;
            return this;
        }

        public Logger build() {
            return new Logger(this);
        }
    }
}
