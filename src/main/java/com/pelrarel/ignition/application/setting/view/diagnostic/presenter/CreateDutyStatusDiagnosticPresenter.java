/*
 * Generates test duty status entries in a driver log for earlier days. The public method first
 * queues a view action that disables the create button. It then does all log work on its own
 * background thread: it picks the log chosen by isPrimaryDriver, walks each earlier day, and calls
 * the private helper to build and add alternating entries. When done it queues actions that
 * re-enable the button, show a toast and finish the display, then posts a change event. The
 * background thread is started in the constructor and stopped in onDestroyed.
 */
package com.pelrarel.ignition.application.setting.view.diagnostic.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.setting.view.diagnostic.ICreateDutyStatusDiagnosticContract;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Responsible for handling events and data for ICreateDutyStatusDiagnosticContract.View
 */
public class CreateDutyStatusDiagnosticPresenter extends BasePresenter<ICreateDutyStatusDiagnosticContract.View> implements ICreateDutyStatusDiagnosticContract.Presenter {

    private final BackgroundHandler mBackgroundHandler; // Does actual work
    private final Context mApplicationContext;

    /**
     * Constructor, starts the background handler
     */
    public CreateDutyStatusDiagnosticPresenter(Context _context) {
        // Only the application context is kept, so the Context passed in, which may be an
        // Activity, is not held past construction.
        mApplicationContext = _context.getApplicationContext();
        mBackgroundHandler = new BackgroundHandler(CreateDutyStatusDiagnosticPresenter.class.getSimpleName());
        mBackgroundHandler.start();
    }

    /**
     * Host is no longer valid, release resources.
     */
    @Override
    public void onDestroyed() {
        // Stops the thread started in the constructor; no method here restarts it.
        mBackgroundHandler.stop();
    }

    /**
     * Create a specific pattern of DutyStatus log entries on the given log
     */
    @Override
    public void createDutyStatusEntries(final boolean isPrimaryDriver, final int numberOfEntryPairsPerDay, final int numberOfDaysPrior, final long relaySerialNumber) {
        // The button is re-enabled only by the completion action queued at the end of the
        // background task.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.enableCreateDutyStatusEntriesButton(false);
            }
        });

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                IPortableIoC container = Container.getInstance();
                IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
                IDriverLogEntryFactory driverLogEntryFactory = container.resolve(IDriverLogEntryFactory.class);

                IDriverLog driverLog = driverLogManager.getDriverLog(isPrimaryDriver);
                // With no log for this driver the task returns early, so none of the completion
                // view actions run and no change event is posted.
                if (driverLog == null) {
                    return;
                }

                DTDateTime now = DTDateTime.now();
                int dayStartHour = driverLog.getDayStartHour();
                final int workLimit = numberOfEntryPairsPerDay * 2;
                DTDateTime todayStart = DTUtils.getDayStartInUtc(now, dayStartHour);

                // Days run from 1 to numberOfDaysPrior, so today is never filled; with
                // numberOfDaysPrior of 0 no entries are made, but the completion actions and event
                // still happen.
                for (int i = 1; i <= numberOfDaysPrior; i++) {
                    DTDateTime dayXDate = DTUtils.getDayStartInUtc(todayStart, -i, dayStartHour);
                    DTDateTime endOfDay = DTUtils.fromLocal(DTUtils.toLocal(dayXDate).getDayEnd(dayStartHour));

                    // Ten seconds are held back from the day: 5 go before the first entry and the
                    // rest stay after the last. Example with 4 pairs: 86390 / 4 = 21597 per pair
                    // and 21597 / 2 = 10798 per entry, so entries fall at 5, 10803, ... 75591
                    // seconds into the day.
                    final int secondsAvailablePerDay = 86400 - 10;
                    final int secondsAvailablePerDayPerLog = secondsAvailablePerDay / numberOfEntryPairsPerDay;
                    final int secondsAvailablePerDayPerEntry = secondsAvailablePerDayPerLog / 2;

                    // Counts the entries already between this day's UTC start and end. With 4
                    // pairs the limit is 8, so a day holding 9 is skipped and a day holding 8 gets
                    // 8 more.
                    List<?> logsPerDay = driverLog.getDriverLogEntriesBetweenTimes(41, dayXDate, endOfDay);

                    //  Work limiting, skip days that already have more entries than the limit
                    if (logsPerDay.size() > workLimit) {
                        continue;
                    }

                    DTDateTime nextStartDate = dayXDate.getDateOffsetBySeconds(5);
                    for (int j = 0; j < numberOfEntryPairsPerDay; j++) {

                        // On Duty
                        createDutyStatus(nextStartDate, 3, driverLog, driverLogEntryFactory, relaySerialNumber);
                        // Every entry moves the start by the same per-entry interval, so within a
                        // day the two statuses alternate at even spacing.
                        nextStartDate = nextStartDate.getDateOffsetBySeconds(secondsAvailablePerDayPerEntry);

                        // Off Duty
                        createDutyStatus(nextStartDate, 0, driverLog, driverLogEntryFactory, relaySerialNumber);
                        nextStartDate = nextStartDate.getDateOffsetBySeconds(secondsAvailablePerDayPerEntry);
                    }
                }

                // These view actions are queued from the background thread, and the event below
                // carries the same isPrimaryDriver flag that chose the log.
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.enableCreateDutyStatusEntriesButton(true);
                        mView.showToast(mApplicationContext.getString(R.string.settings_diagnostic_create_duty_status_complete));
                        mView.finishDisplay(Activity.RESULT_OK);
                    }
                });

                IPubSub pubSub = container.resolve(IPubSub.class);
                pubSub.post(new DriverLogDataChanged(isPrimaryDriver));
            }
        });
    }

    /**
     * Sets up add info, inserting the DutyStatus log item on the given log
     */
    private void createDutyStatus(DTDateTime dateTime, int dutyStatus, IDriverLog driverLog, IDriverLogEntryFactory factory, long deviceId) {
        // The factory builds the entry for this log's driver. Its fields are set and the entry is
        // added only when the result implements the edit interface; otherwise the call adds
        // nothing.
        IDutyStatusDriverLogEntry driverLogEntry = factory.createDutyStatusDriverLogEntry(dateTime, driverLog.getDriverId(), null, driverLog);
        if (driverLogEntry instanceof IDutyStatusDriverLogEntryEdit) {
            IDutyStatusDriverLogEntryEdit logEntry = (IDutyStatusDriverLogEntryEdit)driverLogEntry;
            logEntry.setDutyStatus(dutyStatus);
            logEntry.setSerialNumber(deviceId);
            logEntry.setMode(1);
            logEntry.setRecordOrigin(2);
            logEntry.setRecordStatus(1);
            // The edit time is taken separately for each entry, so entries made in one run get
            // slightly different edit times.
            logEntry.setEditedTime(DTDateTime.now());
            logEntry.setEditAction(1);
            logEntry.setEditedBySid(driverLog.getDriverSid());
            driverLog.addDriverLogEntry(driverLogEntry, 2);
        }
    }
}
