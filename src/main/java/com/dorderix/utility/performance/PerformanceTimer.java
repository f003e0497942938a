/*
 * Measures elapsed time in seconds from a performance counter supplied by an IOsUtils shared by
 * all timers. init must run before any timer starts; each timer keeps its start and last queried
 * point to report total time and time since the previous query.
 */
package com.dorderix.utility.performance;

import com.dorderix.utility.contract.IOsUtils;

public class PerformanceTimer {

    private static IOsUtils osUtils;

    public static void init(IOsUtils osUtils) {
        PerformanceTimer.osUtils = osUtils;
    }

    private volatile long startTime = 0;
    private volatile long lastPoint;

    public PerformanceTimer() {
    }

    public void start() {
        startTime = osUtils.getPerformanceCounter();
        lastPoint = startTime;
    }

    // the performance counter is in nanoseconds, the result in seconds
    public double getElapsedTimeAtThisPointFromStart() {
        // Updates lastPoint as well, so the next getElapsedTimeSinceLastPoint measures from here.
        lastPoint = osUtils.getPerformanceCounter();
        return (lastPoint - startTime) * 1e-09;
    }

    public double getElapsedTimeSinceLastPoint() {
        long performanceCounter = osUtils.getPerformanceCounter();
        long elapsed = performanceCounter - lastPoint;
        lastPoint = performanceCounter;
        return elapsed * 1e-09;
    }
}
