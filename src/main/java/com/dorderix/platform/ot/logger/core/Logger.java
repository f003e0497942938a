/*
 * Front end of the logging library: the level shortcuts such as d, e and wtf all funnel into log.
 * log merges the per-call arguments into the shared configuration, hands everything to the
 * printer, and then restores the configuration's argument map. The printer offers each entry to
 * the handlers added through addHandler. A retriever, once set, is driven separately through
 * retrieve and startService using the configuration's interval.
 */
package com.dorderix.platform.ot.logger.core;

import com.dorderix.platform.ot.logger.core.enums.ArgumentType;
import com.dorderix.platform.ot.logger.core.enums.Level;
import com.dorderix.platform.ot.logger.core.exceptions.ArgumentException;
import com.dorderix.platform.ot.logger.core.impl.LogConfiguration;
import com.dorderix.platform.ot.logger.core.impl.LogPrinter;
import com.dorderix.platform.ot.logger.core.model.Argument;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Logger {
    //region vars
    private ILogConfiguration configuration;
    private IPrinter printer;
    /**
     * Stays null until setRetriever is called; retrieve tolerates that, startService does not.
     */
    private ILogRetriever retriever;
    //endregion

    //region getters/setters
    public IPrinter getPrinter() {
        return printer;
    }

    public void setPrinter(IPrinter printer) {
        this.printer = printer;
    }

    public ILogRetriever getRetriever() {
        return retriever;
    }
    //endregion

    //region ctors
    public Logger() {
        // A fresh LogPrinter has no handlers, so nothing is emitted until addHandler is called.
        this.configuration = new LogConfiguration();
        this.printer = new LogPrinter();
    }

    public Logger(ILogConfiguration config) {
        this.configuration = config;
        this.printer = new LogPrinter();
    }
    //endregion

    //region log chaining
    public void d(String tag, String msg) {
        // The cast selects the Throwable overload; a bare null would be ambiguous with the Map
        // overload of d.
        d(tag, msg, (Throwable) null);
    }

    public void d(String tag, String msg, @Nullable Map<String, String> arguments) {
        d(tag, msg, null, arguments);
    }

    public void d(String tag, String msg, Throwable t) {
        d(tag, msg, t, null);
    }

    public void d(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.DEBUG.getValue(), tag, msg, t, arguments);
    }

    public void e(String tag, String msg) {
        e(tag, msg, (Throwable) null);
    }

    public void e(String tag, String msg, Throwable t) {
        e(tag, msg, t, null);
    }

    public void e(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.ERROR.getValue(), tag, msg, t, arguments);
    }

    public void w(String tag, String msg) {
        w(tag, msg, (Throwable) null);
    }

    public void w(String tag, Throwable t) {
        // Passes a null message, which LogPrinter declares as nullable.
        w(tag, null, t);
    }

    public void w(String tag, String msg, Throwable t) {
        w(tag, msg, t, null);
    }

    public void w(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.WARN.getValue(), tag, msg, t, arguments);
    }

    public void v(String tag, String msg) {
        v(tag, msg, (Throwable) null);
    }

    public void v(String tag, String msg, Throwable t) {
        v(tag, msg, t, null);
    }

    public void v(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.VERBOSE.getValue(), tag, msg, t, arguments);
    }

    public void i(String tag, String message) {
        i(tag, message, (Throwable) null);
    }

    public void i(String tag, String msg, Throwable t) {
        i(tag, msg, t, null);
    }

    public void i(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.INFO.getValue(), tag, msg, t, arguments);
    }

    public void wtf(String tag, String msg) {
        wtf(tag, msg, (Throwable) null);
    }

    public void wtf(String tag, Throwable t) {
        wtf(tag, null, t);
    }

    public void wtf(String tag, String msg, Throwable t) {
        wtf(tag, msg, t, null);
    }

    public void wtf(String tag, String msg, Throwable t, @Nullable Map<String, String> arguments) {
        log(Level.WTF.getValue(), tag, msg, t, arguments);
    }
    //endregion

    //region log
    public void log(int severity, String tag, String msg, Throwable e) {
        log(severity, tag, msg, e, null);
    }


    /**
     * Synchronized so that the add, print and remove steps on the shared argument map do not
     * interleave with another log call on this Logger. Writes made to the configuration from
     * outside this method are not covered.
     */
    public synchronized void log(int severity, String tag, String msg, Throwable e, @Nullable Map<String, String> arguments) {

        if (arguments != null && !arguments.isEmpty()) {
            // Snapshot of the keys present before this call, used at the end to drop whatever this
            // call introduced.
            Set<String> keysBefore = new HashSet<>(this.configuration.getArguments().keySet());
            for (Map.Entry<String, String> propertyArg : arguments.entrySet()) {
                try {
                    // A key such as "size", with no dot and no recognised type prefix, is still
                    // stored by LogConfiguration but then raises ArgumentException, which lands in
                    // the catch below.
                    this.configuration.addArgument(propertyArg.getKey(), propertyArg.getValue());
                } catch (ArgumentException ex) {

                    // Adds a SYSTEM_DATA marker under "sys.bad_argument_definition" plus the raw
                    // key, so the printed entry carries both the stored argument and this flag.
                    Argument badArgInfo = new Argument();
                    badArgInfo.setArgumentType(ArgumentType.SYSTEM_DATA.getValue());
                    badArgInfo.setName("bad_argument_definition");
                    badArgInfo.setValue("not_well_formatted");

                    this.configuration.getArguments().put("sys.bad_argument_definition" + propertyArg.getKey(), badArgInfo);
                }
            }

            // Prints with the merged map: configured arguments, plus this call's arguments, plus
            // any markers.
            this.printer.log(
                    severity,
                    tag,
                    msg,
                    e,
                    this.configuration.getArguments()
            );

            // remove app arguments
            for (Map.Entry<String, String> propertyArg : arguments.entrySet()) {
                // Removing by raw key only matches entries whose stored key equals the input; the
                // retainAll below catches the rest. A key that existed before the call survives
                // retainAll and keeps the value this call stored.
                this.configuration.removeArgument(propertyArg.getKey());
                this.configuration.removeArgument("sys.bad_argument_definition" + propertyArg.getKey());
            }
            // Keys derived by addArgument that did not exist before this call are dropped as well.
            this.configuration.getArguments().keySet().retainAll(keysBefore);

        } else {
            // With no per-call arguments, the configured map is passed unchanged.
            this.printer.log(severity, tag, msg, e, this.configuration.getArguments());
        }
    }
    //endregion

    //region settings
    public void addHandler(IHandler handler) {
        // Handlers live on the printer, so a printer later set through setPrinter does not have
        // them.
        printer.addHandler(handler);
    }

    public void setRetriever(ILogRetriever retriever) {
        this.retriever = retriever;
    }

    public ILogConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ILogConfiguration configuration) {
        this.configuration = configuration;
    }
    //endregion

    //region retrieve logs
    public void retrieve() {
        if (this.retriever != null) {
            // Does nothing when no retriever has been set.
            this.retriever.retrieve();
        }
    }

    /**
     * Stops Logging services
     */
    public void stopService() {
        System.out.println("zzzz >>> stop service called, but removed for testing.");
    }

    /**
     * Starts Logging services
     */
    public void startService() {
        // Passes the configuration's service interval, 3,600,000 by default in LogConfiguration,
        // and throws NullPointerException if setRetriever was never called.
        this.retriever.startService(getConfiguration().getServiceInterval());
    }

    /**
     * Method called when Logging object is deleted
     *
     * @throws Throwable
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        System.out.println("zzzz >>> stop service called, but removed for testing.");
    }
    //endregion
}
