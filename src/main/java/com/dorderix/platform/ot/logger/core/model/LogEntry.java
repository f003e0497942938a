/*
 * Carries one log record: an integer severity, a tag, a message, an optional throwable, a list of
 * arguments and a date string. The no-argument constructor fills in defaults: DEBUG severity,
 * empty strings, and null for the throwable and the arguments. The five-argument constructor sets
 * every field except the date, which stays empty. The six-argument constructor sets all six
 * fields. Every field can also be replaced later through its setter.
 */
package com.dorderix.platform.ot.logger.core.model;

import com.dorderix.platform.ot.logger.core.enums.Level;

import java.util.List;

public class LogEntry {
    /**
     * Stored as a raw int rather than a Level, so any value is accepted. The default is the value
     * that Level.DEBUG reports.
     */
    private int severity;
    private String tag;
    private String message;
    private Throwable throwable;
    private List<Argument> arguments;
    private String date;

    public LogEntry() {
        this.severity = Level.DEBUG.getValue();
        this.tag = "";
        this.message = "";
        this.throwable = null;
        this.arguments = null;
        this.date = "";
    }

    public LogEntry(int severity, String tag, String message, Throwable throwable, List<Argument> arguments, String date) {
        this.severity = Level.DEBUG.getValue();
        this.date = "";
        this.severity = severity;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        this.arguments = arguments;
        this.date = date;
    }

    public void setArguments(List<Argument> arguments) {
        this.arguments = arguments;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * The date is not a parameter here, so it keeps the empty string set below until setDate is
     * called.
     */
    public LogEntry(int severity, String tag, String message, Throwable throwable, List<Argument> arguments) {
        this.severity = Level.DEBUG.getValue();
        this.date = "";
        this.severity = severity;
        this.tag = tag;
        this.message = message;
        this.throwable = throwable;
        this.arguments = arguments;
    }

    public int getSeverity() {
        return this.severity;
    }

    public String getTag() {
        return this.tag;
    }

    public String getMessage() {
        return this.message;
    }

    public Throwable getThrowable() {
        return this.throwable;
    }

    /**
     * Returns the stored reference itself, so the caller shares the list with this entry. The
     * result is null after the no-argument constructor, or when null was passed in.
     */
    public List<Argument> getArguments() {
        return this.arguments;
    }

    public String getDate() {
        return this.date;
    }
}
