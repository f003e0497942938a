/*
 * Starts and stops a foreground service by intent, and defers a stop requested while the service
 * is still being created. start raises a starting flag; stop only records a pending stop while
 * that flag is up; onServiceCreated clears the flag and carries out any pending stop with
 * stopSelf.
 */
package com.dorderix.xrsvehicledatareporting;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Logger;
import com.dorderix.xrsvehicledatareporting.contract.IVehicleDataReporting;
import com.dorderix.xrsvehicledatareporting.contract.VehicleDataReportingParameters;

/**
 * Public access point to the vehicle data reporting feature.
 */
public class VehicleDataReporting implements IVehicleDataReporting {

    private static final String LOG_TAG = VehicleDataReporting.class.getSimpleName();

    /**
     * True from start until onServiceCreated; stop reads it to choose between stopping now and
     * deferring.
     */
    private boolean mIsStarting = false;
    private boolean mShouldStop = false;

    @Override
    public void start(Context context, VehicleDataReportingParameters params) {
        Intent startIntent = VehicleDataReportingService.createStartIntent(context.getApplicationContext(), params);
        Logger.get().v(LOG_TAG, "start(): Starting foreground service...");
        mIsStarting = true;
        // Drops a stop left pending by an earlier start, so this start is not undone when the
        // service comes up.
        mShouldStop = false;
        ContextCompat.startForegroundService(context.getApplicationContext(), startIntent);
    }

    @Override
    public void stop(Context context) {
        Logger.get().z(LOG_TAG, "stop(): Stopping service...");
        // While starting, no stop intent is sent; the request waits for onServiceCreated.
        if (mIsStarting) {
            Logger.get().v(LOG_TAG, "stop(): Service is starting. Should be stopped later...");
            mShouldStop = true;
        } else {
            Intent stopIntent = new Intent(context, VehicleDataReportingService.class);
            context.getApplicationContext().stopService(stopIntent);
        }
    }

    @Override
    public void onServiceCreated(Service service) {
        Logger.get().v(LOG_TAG, "onServiceCreated(): Service has been created...");
        mIsStarting = false;
        if (mShouldStop) {
            Logger.get().v(LOG_TAG, "onServiceCreated(): Service will be stopped now...");
            // Cleared before stopSelf so the deferred stop runs once.
            mShouldStop = false;
            service.stopSelf();
        }
    }
}
