/*
 * Adapts the core IHandler interface to Timber so that log entries are written to files on the
 * device. Construction stores the context and then calls initialize, which keeps the configuration
 * and plants a file-writing tree. After that, every log call goes through Timber's static API to
 * all planted trees.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.content.Context;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.TimberFileLoggerTree;
import com.dorderix.platform.ot.logger.android.handler.impl.timber.TimberLogConfiguration;
import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;
import com.dorderix.platform.ot.logger.core.enums.Level;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import timber.log.Timber;

public class TimberLogFileHandler implements IHandler {
    public static final String LOG_TAG = "TimberLogFileHandler";
    private TimberLogConfiguration timberLogConfiguration;
    private Context context;

    public TimberLogFileHandler(Context context, TimberLogConfiguration configuration) {
        this.context = context;
        // The context must be set before initialize, which hands it to the tree builder.
        initialize(configuration);
    }

    public TimberLogFileHandler(Context context) {
        this.context = context;
        initialize(new TimberLogConfiguration());
    }

    @Override
    public void initialize(ILogConfiguration configuration) {
        this.timberLogConfiguration = (TimberLogConfiguration) configuration;

        // Timber keeps every planted tree, so each call to initialize adds another file tree next
        // to earlier ones. Any exception while building or planting is logged with Log.wtf and
        // swallowed, leaving the handler without a new file tree.
        try {
            /***
             log%g.logcat
             %u - A unique number to resolve conflicts
             %g - A unique number for log rotation
             */
            Timber.plant(new TimberFileLoggerTree.Builder().withFileName("log%g.logcat").withMinPriority(Log.VERBOSE).withContext(context).build());

        } catch (Exception exception) {
            Log.wtf(LOG_TAG, exception.getMessage(), exception);
        }
    }

    @Override
    public boolean isLoggable(int severity) {
        // Compares against the numeric value of Level.INFO, so INFO and anything above it pass and
        // lower levels are rejected.
        return severity >= Level.INFO.getValue();
    }

    @Override

    public void log(int severity, String tag, String message, Throwable throwable) {
    }

    @Override
    public void log(int priority, String message, Throwable throwable) {
        // With a null argument array, Timber uses message as it stands, without formatting.
        Timber.log(priority, throwable, message, (Object[]) null);
    }

    @Override
    public void log(LogEntry logEntry) {
        // A null entry is ignored; otherwise its arguments go to Timber for formatting into the
        // message.
        if (logEntry != null) {
            Timber.log(logEntry.getSeverity(), logEntry.getThrowable(), logEntry.getMessage(), logEntry.getArguments());
        }
    }

    @Override
    public ILogConfiguration getConfiguration() {
        return this.timberLogConfiguration;
    }

    @Override
    public void setConfiguration(ILogConfiguration configuration) {
        // Swaps only the stored configuration; the tree planted in initialize stays as it was.
        this.timberLogConfiguration = (TimberLogConfiguration) configuration;
    }
}
