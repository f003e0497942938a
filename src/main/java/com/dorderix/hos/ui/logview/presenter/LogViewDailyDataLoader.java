/*
 * Loads one day's log view data off the main thread by asking a generator for it and blocking
 * until the generator's callback delivers the result. loadInBackground calls getLogViewData and
 * then waits on mWaitLock; onLogViewDataReady posts a task to its own handler thread, which stores
 * the data in mLogViewData and notifies the lock so the load can return it. selectPreviousDate and
 * selectNextDate move mCurrentDateUtc by one day within a window and call onContentChanged, which
 * reloads while the loader is started. onReset releases any waiting load and stops the handler
 * thread.
 */
package com.dorderix.hos.ui.logview.presenter;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.common.module.Config;

import java.util.Locale;

/**
 * Loads LogViewData for the specified daily log.
 */
public class LogViewDailyDataLoader extends AsyncTaskLoader<LogViewData> implements ILogViewDataGenerator.Callback {
    private static final String LOG_TAG = "LogViewDailyDataLoader";

    private final ILogViewDataGenerator mLogViewDataGenerator;
    private final IDriverLog mDriverLog;
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Written on the handler thread under mWaitLock and read by loadInBackground and
     * onStartLoading; it keeps the last result, so a restart delivers it at once.
     */
    private LogViewData mLogViewData;
    private final Object mWaitLock = new Object();

    protected DTDateTime mCurrentDateUtc;

    /**
     * Constructor
     *
     * @param context        Application context
     * @param isPrimary      Is the log for the primary driver?
     * @param currentDateUtc Current date in UTC
     */
    LogViewDailyDataLoader(Context context, boolean isPrimary, DTDateTime currentDateUtc) {
        super(context);

        mCurrentDateUtc = currentDateUtc;

        final HOSApplication app = HOSApplication.getInstance();
        // When the generator is null, loadInBackground skips the request and returns whatever
        // mLogViewData already holds, which is null on a first load.
        mLogViewDataGenerator = (app != null) ? app.getLogViewDataGenerator(isPrimary) : null;
        if (mLogViewDataGenerator == null) {
            Logger.get().e(LOG_TAG,
                    String.format("Error - data generator is null, isPrimaryDriver=%1$b", isPrimary));
        }
        mDriverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(isPrimary);
        mLogViewData = null;

        // Runs the store-and-notify task posted by onLogViewDataReady; it is stopped in onReset.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
    }

    @Override
    public void deliverResult(LogViewData data) {
        // After a reset, results are dropped; while stopped but not reset, a result is kept in
        // mLogViewData but not delivered.
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mLogViewData != null) {
            deliverResult(mLogViewData);
        }

        // Reloads when a date change arrived while stopped or nothing has been loaded yet.
        if (takeContentChanged() || mLogViewData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Wakes a loadInBackground blocked in wait, so its worker thread ends and returns the
        // previous mLogViewData.
        synchronized (mWaitLock) {
            mWaitLock.notify();
        }
        onStopLoading();
        // Ensure the thread is stopped when the loader is reset.
        mBackgroundHandler.stop();
    }

    /**
     * Load the Log View data for the previous date
     */
    public void selectPreviousDate() {
        final int ruleNumber = mDriverLog.getLastHosRuleId();
        final int displayDays = Config.getInstance().getHosRules().getRule(ruleNumber).getLogDisplayDays();
        // With displayDays of 7, minDate is seven days before the local now, and moving back stops
        // once the current day is no later than that.
        final DTDateTime minDate = DTUtils.toLocal(DTDateTime.now()).getDateOffsetByDays(-displayDays);

        // Update the current date and show its log
        final DTDateTime current = DTUtils.toLocal(mCurrentDateUtc);
        final int dayStartHour = mDriverLog.getDayStartHour();
        if (current.isGreaterDate(minDate, dayStartHour)) {
            mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, -1, dayStartHour);
        }
        // Called even when the date did not move, so the same day is loaded again.
        onContentChanged();
    }

    /**
     * Load the Log View data for the next date
     */
    public void selectNextDate() {
        // The latest date will be today, so we can use the system clock as the boundary for navigating forward
        final DTDateTime maxDate = DTUtils.toLocal(DTDateTime.now());
        final DTDateTime current = DTUtils.toLocal(mCurrentDateUtc);
        final int dayStartHour = mDriverLog.getDayStartHour();
        if (current.isLessDate(maxDate, dayStartHour)) {
            mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, 1, dayStartHour);
        }
        onContentChanged();
    }

    @Override
    public LogViewData loadInBackground() {
        try {
            if (mLogViewDataGenerator != null) {
                final PerformanceTimer perfTimer = new PerformanceTimer();
                perfTimer.start();
                // The request is made while holding the lock: the posted task must take mWaitLock
                // to notify, so it cannot do so until wait releases it, and the notification is
                // not missed.
                synchronized (mWaitLock) {
                    mLogViewDataGenerator.getLogViewData(mCurrentDateUtc, this);
                    // No timeout; only the notify from onLogViewDataReady or onReset ends this
                    // wait.
                    mWaitLock.wait();
                }
                Logger.get().d(LOG_TAG,
                        String.format(Locale.US, "loadInBackground(%1$s): time = %2$.6f s",
                                mCurrentDateUtc, perfTimer.getElapsedTimeAtThisPointFromStart()));
            }
            else {
                Logger.get().w(LOG_TAG,
                        String.format("loadInBackground(): data generator is null - cannot get data for %1$s",
                                mCurrentDateUtc));
            }
        }
        catch (InterruptedException e) {
            // On interruption the previous mLogViewData is returned.
            Logger.get().e(LOG_TAG, "loadInBackground(): lock wait failed.", e);
        }
        return mLogViewData;
    }

    @Override
    public void onLogViewDataReady(final LogViewData logViewData) {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mWaitLock) {
                    mLogViewData = logViewData;
                    mWaitLock.notify();
                }
            }
        });
    }
}
