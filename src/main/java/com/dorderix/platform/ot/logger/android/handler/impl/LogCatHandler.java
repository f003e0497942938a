/*
 * Writes log entries to Android logcat under one fixed tag, dropping any priority below the level
 * in a LogCatLogConfiguration. The LogEntry overload unpacks severity, message and throwable into
 * the priority overload, which checks isLoggable and then picks the matching Log method.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.configuration.LogCatLogConfiguration;
import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

public class LogCatHandler implements IHandler {

    public final static String LOG_TAG = "LogCatHandler";

    private LogCatLogConfiguration logCatLogConfiguration;


    public LogCatHandler(LogCatLogConfiguration logger) {
        initialize(logger);
    }

    public LogCatHandler() {
        initialize(new LogCatLogConfiguration());
    }

    @Override
    public void initialize(ILogConfiguration logConfiguration) {
        // A configuration of any other type throws ClassCastException, as it also does in
        // setConfiguration.
        logCatLogConfiguration = (LogCatLogConfiguration) logConfiguration;
    }



    @Override
    public boolean isLoggable(int level) {
        return level >= logCatLogConfiguration.getDefaultLogLevel();
    }

    @Override
    public void log(int priority, String message, Throwable exception) {
        // For example, with a default level of 4 (INFO), priority 3 is dropped and priority 5 goes
        // to Log.w.
        if(isLoggable(priority)) {
            switch (priority){
                case Log.VERBOSE:
                    Log.v(LOG_TAG, message, exception);
                    break;

                case Log.DEBUG:
                    Log.d(LOG_TAG, message, exception);
                    break;
                case Log.INFO:
                    Log.i(LOG_TAG, message, exception);

                    break;
                case Log.WARN:
                    Log.w(LOG_TAG, message, exception);

                    break;
                case Log.ERROR:
                    Log.e(LOG_TAG, message, exception);

                    break;

                case Log.ASSERT:
                    // ASSERT is written with Log.wtf. A priority outside the Android range can
                    // pass isLoggable yet print nothing, because it falls to the default case.
                    Log.wtf(LOG_TAG, message, exception);
                    break;
                default:
                    //No log
                    break;
            }
        }
    }

    @Override
    public void log(int priority, String message, String tag, Throwable exception) {
    }

    @Override
    public void log(LogEntry logEntry) {
        // A null entry is ignored.
        if(logEntry != null) {
            log(logEntry.getSeverity(), logEntry.getMessage(), logEntry.getThrowable());
        }
    }

    @Override
    public ILogConfiguration getConfiguration() {
        return logCatLogConfiguration;
    }

    @Override
    public void setConfiguration(ILogConfiguration logCatLogConfiguration) {
        this.logCatLogConfiguration = (LogCatLogConfiguration) logCatLogConfiguration;
    }





}
