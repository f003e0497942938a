/*
 * Sends log entries through the Datadog Android SDK. Constructing a handler initializes the SDK
 * from a DataDogLogConfiguration, sets its verbosity and builds an SDK Logger, which is stored in
 * a static field shared by every instance. Every log path holds the DataDogHandler class lock. For
 * a LogEntry, the entry's arguments are attached to the shared logger as tags or attributes, the
 * entry is logged, and the same names are removed again, so one entry's arguments do not stay on
 * the logger for the next.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.content.Context;

import com.datadog.android.Datadog;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.core.configuration.Credentials;
import com.datadog.android.log.Logger;
import com.datadog.android.privacy.TrackingConsent;
import com.dorderix.platform.ot.logger.android.handler.impl.configuration.DataDogLogConfiguration;
import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.enums.ArgumentType;
import com.dorderix.platform.ot.logger.core.model.Argument;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

public class DataDogHandler implements IHandler {

    public final static String  LOG_TAG = "DataDogHandler";

    /**
     * Static, so each new handler's initialize replaces the logger used by all instances.
     */
    private static  com.datadog.android.log.Logger logger;
    private Context context;
    private DataDogLogConfiguration dataDogLogConfiguration;


    public DataDogHandler(Context applicationContext, DataDogLogConfiguration dataDogConfiguration) {
        // The context is set before initialize because Datadog.initialize reads it.
        this.context = applicationContext;
        initialize(dataDogConfiguration);
    }

    public DataDogHandler(Context applicationContext) {
        this.context = applicationContext;
        initialize(new DataDogLogConfiguration());
    }



    @Override
    public void initialize(ILogConfiguration logConfiguration) {

        // The field is assigned first because the credential and configuration builders below read
        // it; a configuration of any other type throws ClassCastException.
        dataDogLogConfiguration = (DataDogLogConfiguration) logConfiguration;
        // Initialize datadog SDK
        Datadog.initialize(context, createDatadogCredentials(), createDatadogConfiguration(), TrackingConsent.GRANTED);
        //Log Verbosity or level for Datadog SDK
        Datadog.setVerbosity(dataDogLogConfiguration.getDataDogVerbosity());

        // Create a logger instance.
        initializeLogger();
    }




    @Override
    public boolean isLoggable(int level) {
        // The log methods here do not consult this check, so level filtering is left to the
        // caller.
        return level >= dataDogLogConfiguration.getDefaultLogLevel();
    }

    @Override
    public void log(int priority, String message, Throwable exception) {
        // The lock is on the class rather than the instance because the logger it guards is
        // static.
        synchronized (DataDogHandler.class) {
            getLoggerInstance().log(priority, message, exception);
        }
    }

    @Override
    public void log(int priority, String message, String tag, Throwable exception) {

    }

    @Override
    public void log(LogEntry logEntry) {
        // Java monitors are reentrant, so the nested call to log below acquires the same class
        // lock again without blocking.
        synchronized (DataDogHandler.class) {
        if(logEntry != null) {

            if(logEntry.getArguments() != null) {
                for (Argument argument : logEntry.getArguments()) {
                    // Arguments of type SYSTEM_DATA or CUSTOM_TAG become tags; every other type
                    // becomes an attribute.
                    if(argument.getArgumentType().equals(ArgumentType.SYSTEM_DATA.getValue()) || argument.getArgumentType().equals(ArgumentType.CUSTOM_TAG.getValue())) {
                        getLoggerInstance().addTag(argument.getName(), argument.getValue());
                    } else {
                        getLoggerInstance().addAttribute(argument.getName(), argument.getValue());
                    }
                }
            }

            // Goes through the synchronized log; adding and removing the tags is covered by the
            // same class-wide lock.
            log(logEntry.getSeverity(), logEntry.getMessage(), logEntry.getThrowable());
            // Removal repeats the same classification, so each name is taken off the same
            // collection it was added to.
            if(logEntry.getArguments() != null) {
                for (Argument argument : logEntry.getArguments()) {
                    if(argument.getArgumentType().equals(ArgumentType.SYSTEM_DATA.getValue()) || argument.getArgumentType().equals(ArgumentType.CUSTOM_TAG.getValue())) {
                        getLoggerInstance().removeTag(argument.getName());
                    } else {
                        getLoggerInstance().removeAttribute(argument.getName());
                    }
                }
            }
        }
        }
    }


    public boolean isDataDogInitialized() {
        return Datadog.isInitialized();
    }

    public Logger getLoggerInstance(){
        return logger;
    }

    private Credentials createDatadogCredentials() {

        // Values are read from the configuration only at initialize time.
        return new Credentials(
                dataDogLogConfiguration.getDataDogClientToken(),
                dataDogLogConfiguration.getDataDogHostEnvironmentName(),
                dataDogLogConfiguration.getDataDogApplicationId(),
                dataDogLogConfiguration.getDataDogRealUserMonitoring(),
                dataDogLogConfiguration.getDataDogServiceName()
        );
    }

    private Configuration createDatadogConfiguration() {

        return new Configuration.Builder(
                dataDogLogConfiguration.getDataDogLogcatLogsEnabled(),
                dataDogLogConfiguration.getDataDogTracesEnabled(),
                dataDogLogConfiguration.getDataDogCrashReportsEnabled(),
                dataDogLogConfiguration.getDataDogRumEnabled()
        ).build();

    }



    /**
     * The logger's logcat, network info, service name and logger name settings are all taken from
     * the configuration held at the moment of the call.
     */
    private synchronized void initializeLogger() {
        logger = new  com.datadog.android.log.Logger.Builder()
                .setLogcatLogsEnabled(dataDogLogConfiguration.getDataDogLogcatLogsEnabled())
                .setNetworkInfoEnabled(dataDogLogConfiguration.getDataDogNetworkInfoEnabled())
                .setServiceName(dataDogLogConfiguration.getDataDogServiceName())
                .setLoggerName(dataDogLogConfiguration.getDataDogLoggerName())
                .build();
    }


    @Override
    public ILogConfiguration getConfiguration() {
        return dataDogLogConfiguration;
    }

    @Override
    public void setConfiguration(ILogConfiguration dataDogLogConfiguration) {
        // Only the field is replaced. The SDK and the logger keep the settings from initialize,
        // while isLoggable starts using the new level.
        this.dataDogLogConfiguration = (DataDogLogConfiguration) dataDogLogConfiguration;
    }




}
