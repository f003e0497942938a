/*
 * Receives standardized log entries from a printer; LogPrinter first calls isLoggable with the
 * entry's severity and only then calls log(LogEntry).
 */
package com.dorderix.platform.ot.logger.core;

import com.dorderix.platform.ot.logger.core.model.LogEntry;

import javax.annotation.Nullable;

public interface IHandler {
    void initialize(ILogConfiguration configuration);

    void setConfiguration(ILogConfiguration configuration);

    ILogConfiguration getConfiguration();

    void log(LogEntry entry);

    boolean isLoggable(int severity);

    void log(int severity, String message, @Nullable Throwable e);

    void log(int severity, String tag, String message, @Nullable Throwable e);
}
