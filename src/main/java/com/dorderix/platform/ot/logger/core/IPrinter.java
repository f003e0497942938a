/*
 * Takes a log call plus its arguments and passes the result to every registered handler.
 */
package com.dorderix.platform.ot.logger.core;

import com.dorderix.platform.ot.logger.core.model.Argument;

import java.util.Map;

import javax.annotation.Nullable;

public interface IPrinter {
    void log(int severity, String tag, String message, Throwable exception, @Nullable Map<String, Argument> arguments);

    void addHandler(IHandler handler);
}
