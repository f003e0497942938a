/*
 * Holds process-wide scheduling settings shared through getInstance: an initial delay, a repeat
 * interval, whether to repeat and whether a run has started. Fields are volatile so a value
 * written on one thread is visible to reads on another. The class only stores values and starts
 * nothing itself.
 */
package com.dorderix.platform.ot.logger.android.handler.impl.configuration;

public class ServiceConfig {
    private static ServiceConfig serviceConfig;
    private volatile long millisecondsDelayToStart = 0;
    private volatile long repeatingIntervalInMilliseconds = 0;
    /**
     * Left at false until setShouldRepeat is called.
     */
    private volatile boolean shouldRepeat;
    private volatile boolean flagStarted = false;

    public static ServiceConfig getInstance(){
        if (serviceConfig == null)
            serviceConfig = new ServiceConfig();

        return serviceConfig;
    }

    public boolean getFlagStarted() {
        return flagStarted;
    }

    public boolean getShouldRepeat() {
        return shouldRepeat;
    }

    public long getMillisecondsDelayToStart() {
        return millisecondsDelayToStart;
    }

    public long getRepeatingIntervalInMilliseconds() {
        return repeatingIntervalInMilliseconds;
    }

    public void setShouldRepeat(boolean shouldRepeat) {
        this.shouldRepeat = shouldRepeat;
    }

    /**
     * Accepts any long, including zero or negative, without checking.
     */
    public void setMillisecondsDelayToStart(long millisecondsDelayToStart) {
        this.millisecondsDelayToStart = millisecondsDelayToStart;
    }

    public void setRepeatingIntervalInMilliseconds(long repeatingIntervalInMilliseconds) {
        this.repeatingIntervalInMilliseconds = repeatingIntervalInMilliseconds;
    }

    public void setFlagStarted(boolean flagStarted) {
        this.flagStarted = flagStarted;
    }
}
