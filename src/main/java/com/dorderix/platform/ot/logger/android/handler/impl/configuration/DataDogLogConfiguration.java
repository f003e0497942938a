/*
 * Extends LogConfiguration with the settings a DataDog handler reads: identity and credential
 * strings, service metadata, a verbosity level, feature switches and the base URL for log intake.
 * Every field starts with a default and has a plain getter and setter pair. Setters store the
 * argument as given, with no validation, so null or empty values pass straight through to whatever
 * reads them.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

import com.dorderix.platform.ot.logger.core.enums.Level;
import com.dorderix.platform.ot.logger.core.impl.LogConfiguration;

public class DataDogLogConfiguration extends LogConfiguration {
    /* dataDog Config */
    private String dataDogHostEnvironmentName = "te-dev";
    /**
     * Client-side identifiers; each is read and written on its own, and nothing here checks their
     * format or emptiness.
     */
    private String dataDogApplicationId = "YOUR_DATADOG_APPLICATION_ID";
    private String dataDogClientToken = "YOUR_DATADOG_CLIENT_TOKEN";

    /**
     * A second credential group, separate from the application id and client token above, with the
     * same lack of checks.
     */
    private String dataDogAPIKey = "YOUR_DATADOG_API_KEY";
    private String dataDogApplicationKeyID = "YOUR_DATADOG_APPLICATION_KEY_ID";
    private String dataDogApplicationKey = "YOUR_DATADOG_APPLICATION_KEY";

    /**
     * By default every user shares one identifier; per-user values need
     * setDataDogRealUserMonitoring.
     */
    private String dataDogRealUserMonitoring = "generic_user_id";
    /**
     * Defaults to the library's own package name.
     */
    private String dataDogServiceName = "com.dorderix.platform.ot.logger.android";
    private String dataDogLoggerName = "datadog_logger_android";
    /**
     * Version and source are fixed strings; nothing in this class derives them from build data.
     */
    private String dataDogComponentVersion = "2.1.17-RELEASE";
    private String dataDogSource = "android";
    /**
     * Stored as the integer value of Level.VERBOSE rather than the enum, so setDataDogVerbosity
     * accepts any integer with no check that it maps to a Level.
     */
    private Integer dataDogVerbosity = Level.VERBOSE.getValue();

    /**
     * Boxed Booleans, all six starting enabled: setters accept null, and a caller that unboxes a
     * null getter result into boolean throws NullPointerException.
     */
    private Boolean dataDogLogcatLogsEnabled = true;
    private Boolean dataDogNetworkInfoEnabled = true;
    private Boolean dataDogLogsEnabled = true;
    private Boolean dataDogTracesEnabled = true;
    private Boolean dataDogCrashReportsEnabled = true;
    private Boolean dataDogRumEnabled = true;
    /**
     * Keeps its trailing slash; a replacement passed to the setter is stored exactly as given.
     */
    private String dataDogSenLogsBaseUrl = "https://http-intake.logs.datadoghq.com/v1/";

    public String getDataDogHostEnvironmentName() {
        return dataDogHostEnvironmentName;
    }

    public void setDataDogHostEnvironmentName(String dataDogHostEnvironmentName) {
        this.dataDogHostEnvironmentName = dataDogHostEnvironmentName;
    }

    public String getDataDogApplicationId() {
        return dataDogApplicationId;
    }

    public void setDataDogApplicationId(String dataDogApplicationId) {
        this.dataDogApplicationId = dataDogApplicationId;
    }

    public String getDataDogClientToken() {
        return dataDogClientToken;
    }

    public void setDataDogClientToken(String dataDogClientToken) {
        this.dataDogClientToken = dataDogClientToken;
    }

    public String getDataDogRealUserMonitoring() {
        return dataDogRealUserMonitoring;
    }

    public void setDataDogRealUserMonitoring(String dataDogRealUserMonitoring) {
        this.dataDogRealUserMonitoring = dataDogRealUserMonitoring;
    }

    public String getDataDogServiceName() {
        return dataDogServiceName;
    }

    public void setDataDogServiceName(String dataDogServiceName) {
        this.dataDogServiceName = dataDogServiceName;
    }

    public String getDataDogLoggerName() {
        return dataDogLoggerName;
    }

    public void setDataDogLoggerName(String dataDogLoggerName) {
        this.dataDogLoggerName = dataDogLoggerName;
    }

    public Boolean getDataDogLogcatLogsEnabled() {
        return dataDogLogcatLogsEnabled;
    }

    public void setDataDogLogcatLogsEnabled(Boolean dataDogLogcatLogsEnabled) {
        this.dataDogLogcatLogsEnabled = dataDogLogcatLogsEnabled;
    }

    public Boolean getDataDogNetworkInfoEnabled() {
        return dataDogNetworkInfoEnabled;
    }

    public void setDataDogNetworkInfoEnabled(Boolean dataDogNetworkInfoEnabled) {
        this.dataDogNetworkInfoEnabled = dataDogNetworkInfoEnabled;
    }

    public Boolean getDataDogLogsEnabled() {
        return dataDogLogsEnabled;
    }

    public void setDataDogLogsEnabled(Boolean dataDogLogsEnabled) {
        this.dataDogLogsEnabled = dataDogLogsEnabled;
    }

    public Boolean getDataDogTracesEnabled() {
        return dataDogTracesEnabled;
    }

    public void setDataDogTracesEnabled(Boolean dataDogTracesEnabled) {
        this.dataDogTracesEnabled = dataDogTracesEnabled;
    }

    public Boolean getDataDogCrashReportsEnabled() {
        return dataDogCrashReportsEnabled;
    }

    public void setDataDogCrashReportsEnabled(Boolean dataDogCrashReportsEnabled) {
        this.dataDogCrashReportsEnabled = dataDogCrashReportsEnabled;
    }

    public Boolean getDataDogRumEnabled() {
        return dataDogRumEnabled;
    }

    public void setDataDogRumEnabled(Boolean dataDogRumEnabled) {
        this.dataDogRumEnabled = dataDogRumEnabled;
    }

    public Integer getDataDogVerbosity() {
        return dataDogVerbosity;
    }

    public void setDataDogVerbosity(Integer dataDogVerbosity) {
        this.dataDogVerbosity = dataDogVerbosity;
    }

    public String getDataDogAPIKey() {
        return dataDogAPIKey;
    }

    public void setDataDogAPIKey(String dataDogAPIKey) {
        this.dataDogAPIKey = dataDogAPIKey;
    }

    public String getDataDogApplicationKeyID() {
        return dataDogApplicationKeyID;
    }

    public void setDataDogApplicationKeyID(String dataDogApplicationKeyID) {
        this.dataDogApplicationKeyID = dataDogApplicationKeyID;
    }

    public String getDataDogApplicationKey() {
        return dataDogApplicationKey;
    }

    public void setDataDogApplicationKey(String dataDogApplicationKey) {
        this.dataDogApplicationKey = dataDogApplicationKey;
    }

    /**
     * Returns the stored base URL unchanged; no joining or normalization happens here.
     */
    public String getDataDogSenLogsBaseUrl() {
        return dataDogSenLogsBaseUrl;
    }

    public void setDataDogSenLogsBaseUrl(String dataDogSenLogsBaseUrl) {
        this.dataDogSenLogsBaseUrl = dataDogSenLogsBaseUrl;
    }

    public String getDataDogComponentVersion() {
        return dataDogComponentVersion;
    }

    public void setDataDogComponentVersion(String dataDogComponentVersion) {
        this.dataDogComponentVersion = dataDogComponentVersion;
    }

    public String getDataDogSource() {
        return dataDogSource;
    }

    public void setDataDogSource(String dataDogSource) {
        this.dataDogSource = dataDogSource;
    }
}
