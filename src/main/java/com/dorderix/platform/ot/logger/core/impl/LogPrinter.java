/*
 * Dispatches log calls to a list of handlers. Each call is converted once into a LogEntry that
 * holds the argument values as a list, and that same entry is offered to every handler in
 * registration order. A handler receives it only if it is non-null and reports the entry's
 * severity as loggable.
 */
package com.dorderix.platform.ot.logger.core.impl;

import com.dorderix.platform.ot.logger.core.IHandler;
import com.dorderix.platform.ot.logger.core.IPrinter;
import com.dorderix.platform.ot.logger.core.model.Argument;
import com.dorderix.platform.ot.logger.core.model.LogEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class LogPrinter implements IPrinter {

    private List<IHandler> handlerList;

    public LogPrinter() {
        this.handlerList = new ArrayList<>();
    }

    /**
     * Returns the live list, so callers can add or remove handlers directly.
     */
    public List<IHandler> getHandlerList() {
        return this.handlerList;
    }

    public void log(int severity, String tag, String message, Throwable exception) {
        // Passes an empty map, which gives the entry an empty argument list.
        log(severity, tag, message, exception, new HashMap<String, Argument>());
    }

    @Override
    public void log(int severity, String tag, @Nullable String message, Throwable exception, @Nullable Map<String, Argument> arguments) {

        LogEntry logEntry = standardize(severity, tag, message, exception, arguments);

        for (IHandler handler : this.handlerList) {
            if (evaluate(handler, logEntry)) {
                applyCommonLogic(handler, logEntry);
            }
        }

    }

    @Override
    public void addHandler(IHandler handler) {
        this.handlerList.add(handler);
    }

    private LogEntry standardize(int severity,
                                 String tag,
                                 @Nullable String message,
                                 Throwable exception, @Nullable Map<String, Argument> arguments) {
        // The list follows the map's iteration order, which is unspecified for a HashMap; a null
        // map yields an empty list.
        List<Argument> argList = new ArrayList();

        LogEntry logEntry = null;

        if (arguments != null) {
            for (Map.Entry<String, Argument> entry : arguments.entrySet()) {
                argList.add(entry.getValue());
            }
        }
        logEntry = new LogEntry(severity, tag, message, exception, argList);

        return logEntry;
    }

    public boolean evaluate(IHandler handler, LogEntry entry) {
        boolean result = false;

        // Null handlers are skipped instead of failing the whole dispatch.
        if (handler != null && handler.isLoggable(entry.getSeverity())) {
            result = true;
        }

        return result;
    }

    private void applyCommonLogic(IHandler handler, LogEntry entry) {
        handler.log(entry);
    }
}
