package com.dorderix.obc.contract.type;

import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;

import java.util.Locale;

/**
 * Represents OBC AVL diagnostic data.
 *
 */
public class AvlDiagnosticData
{
    /**
     * Log tag for the clock drift and round-trip messages written by the constructor.
     */
    private static final String LOG_TAG = "AvlDiagnosticData";

    /**
     * Drift above this many seconds in either direction, vehicle against mobile or vehicle against
     * HOS, is logged as a warning rather than at debug level.
     */
    private static final long CLOCK_DRIFT_WARNING_THRESHOLD_SECONDS = 10L;

    /**
     * Round-trip time is kept in seconds as given; the two deltas are whole seconds from
     * DTTimeSpan.
     */
    private final double mAvlCommandResponseTime;
    private final long mVehicleToMobileDeltaTime;
    private final long mVehicleToHosDeltaTime;

    /**
     * All three timestamps are dereferenced for logging, so none of them may be null.
     */
    public AvlDiagnosticData(double avlCommandResponseTimeSeconds, DTDateTime vehicleTime,
                DTDateTime mobileTime, DTDateTime hosTime)
    {
        this.mAvlCommandResponseTime = avlCommandResponseTimeSeconds;
        // The sign of each delta follows the DTTimeSpan argument order, vehicle time first;
        // Math.abs below makes the warning test direction-free.
        mVehicleToMobileDeltaTime = new DTTimeSpan(vehicleTime, mobileTime).getTotalSeconds();
        mVehicleToHosDeltaTime = new DTTimeSpan(vehicleTime, hosTime).getTotalSeconds();

        // Strictly greater than the threshold: a 10 second delta logs at debug, an 11 second delta
        // logs as a warning.
        final boolean logAsWarning = Math.abs(mVehicleToMobileDeltaTime) > CLOCK_DRIFT_WARNING_THRESHOLD_SECONDS
                || Math.abs(mVehicleToHosDeltaTime) > CLOCK_DRIFT_WARNING_THRESHOLD_SECONDS;

        // Locale.US keeps the decimal separator a dot, so the log format does not change with the
        // device locale.
        final String logMessage = String.format(Locale.US,
                "AvlDiagnosticData(): AVLS round-trip time: %1$.6f seconds, vehicle to mobile delta time: %2$d seconds, " +
                        "vehicle to HOS delta time: %3$d seconds, vehicle time: %4$s, mobile time: %5$s, HOS time: %6$s%7$s",
                mAvlCommandResponseTime, mVehicleToMobileDeltaTime, mVehicleToHosDeltaTime,
                vehicleTime.toUniversalString(), mobileTime.toUniversalString(), hosTime.toUniversalString(),
                logAsWarning ? " - CLOCK DRIFT DETECTED" : "");

        if (logAsWarning)
        {
            Logger.get().w(LOG_TAG, logMessage);
        }
        else
        {
            Logger.get().d(LOG_TAG, logMessage);
        }
    }

    /**
     * Gets the AVLS round-trip data service provider command time.
     *
     * @return The AVLS round-trip data service provider command time.
     */
    public double getAvlCommandResponseTime() { return mAvlCommandResponseTime; }

    /**
     * Gets the AVLS delta time between the vehicle and the mobile.
     *
     * @return The AVLS delta time between the vehicle and the mobile.
     */
    public long getVehicleToMobileDeltaTime() { return mVehicleToMobileDeltaTime; }

    /**
     * Gets the AVLS delta time between the vehicle and the HOS.
     *
     * @return The AVLS delta time between the vehicle and the HOS.
     */
    public long getVehicleToHosDeltaTime() { return mVehicleToHosDeltaTime; }
}
