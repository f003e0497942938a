/*
 * Confirms a driver-log edit and applies the hours-of-service recalculation that follows it. The
 * view asks for a remark through addRemark or acknowledgeError and returns the text through
 * result(), or the user confirms with confirmOk. Each path posts work to a private background
 * thread, which may write a remark entry and then runs doHosCalculation. That method stamps the
 * pending entries, recalculates the log period and writes the returned violation and remark
 * changes back into mDriverLog. It then syncs the driver session's duty status, finishes the view
 * and publishes DriverLogDataChanged.
 */
package com.dorderix.hos.ui.logeditconfirm.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logeditconfirm.ILogEditConfirmContract;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.util.List;

public class LogEditConfirmPresenter extends BasePresenter<ILogEditConfirmContract.View>
        implements ILogEditConfirmContract.Presenter
{
    /**
     * Request codes passed to showRemarkInput; result() switches on the same values to tell a
     * plain remark from an error-acknowledgement remark.
     */
    private static final int REQUEST_CODE_ADD_REMARK = 1;
    private static final int REQUEST_CODE_ADD_ACKNOWLEDGE_ERROR_REMARK = 2;

    private final IDriverLogUtils mDriverLogUtils;
    private final IPubSub mPubSub;
    /**
     * This thread is started in the public constructor and stopped in onDestroyed().
     */
    private BackgroundHandler mBackgroundHandler;
    /**
     * The log being confirmed; every remark, stamp and recalculation result in this class is
     * written into it from the background thread.
     */
    private IDriverLog mDriverLog;
    /**
     * Holds the application context taken from the passed context, and is used here only for
     * string lookups.
     */
    private Context mApplicationContext;


    /**
     * Resolves the shared utilities and pub/sub from the container and creates the background
     * thread without starting it; only the public constructor below starts it.
     */
    private LogEditConfirmPresenter()
    {
        super();
        IPortableIoC container = Container.getInstance();
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mPubSub = container.resolve(IPubSub.class);
        mBackgroundHandler = new BackgroundHandler("LogEditorPresenter");
    }

    public LogEditConfirmPresenter(Context applicationContext, IDriverLog driverLog)
    {
        this();
        mApplicationContext = applicationContext.getApplicationContext();
        mDriverLog = driverLog;
        // Work posted by result and confirmOk runs on this thread until onDestroyed stops it.
        mBackgroundHandler.start();
    }


    /**
     * Unknown request codes and any result other than RESULT_OK are ignored, which leaves the view
     * open. On OK the text extra is read on the calling thread. The remark is then created on the
     * background thread before the recalculation, so the calculation sees the new remark.
     */
    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_ADD_REMARK:
                if (resultCode == Activity.RESULT_OK)
                {
                    final String text = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                    mBackgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                                    2, text);
                            doHosCalculation(Activity.RESULT_OK);
                        }
                    });
                }
                break;

            case REQUEST_CODE_ADD_ACKNOWLEDGE_ERROR_REMARK:
                if (resultCode == Activity.RESULT_OK)
                {
                    final String text = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");

                    mBackgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLog,
                                    2, text);
                            // Unlike the plain remark path, the view is finished with this request
                            // code (value 2) as its result code rather than RESULT_OK.
                            doHosCalculation(REQUEST_CODE_ADD_ACKNOWLEDGE_ERROR_REMARK);
                        }
                    });
                }
                break;

            default:

        }

    }


    /**
     * Confirms without a remark: only the recalculation runs, and the view is finished with
     * RESULT_OK.
     */
    @Override
    public void confirmOk()
    {
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                doHosCalculation(Activity.RESULT_OK);
            }
        });
    }

    /**
     * The view call goes through withViewQueued, like every other use of mView here; the entered
     * text comes back through result() with REQUEST_CODE_ADD_REMARK.
     */
    @Override
    public void addRemark()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showRemarkInput(REQUEST_CODE_ADD_REMARK,
                         mApplicationContext.getString(R.string.hos_log_edit_add_remark_title));
            }
        });
    }

    @Override
    public void acknowledgeError()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView
                        .showRemarkInput(REQUEST_CODE_ADD_ACKNOWLEDGE_ERROR_REMARK, mApplicationContext
                                .getString(R.string.hos_log_edit_acknowledge_error_title));
            }
        });
    }


    /**
     * Runs on the background thread. Entries are stamped before the calculation reads the log, and
     * results are applied before updateHostEditedDriverLogEntries. The view is finished and the
     * change event posted only after all log and session writes.
     */
    private void doHosCalculation(final int resultCode)
    {
        // update the final edit action of the filtered driver log entries
        for (IDriverLogEntry entry : mDriverLog.getDriverLogEntries(
                null, 5, true))
        {
            // Entries that do not implement IDriverLogEntryEdit are skipped here and in the four
            // result loops below, so they get neither the new edit action nor a write.
            if (entry instanceof IDriverLogEntryEdit)
            {
                ((IDriverLogEntryEdit)entry).setFinalEditAction(
                        4);
                mDriverLog.updateDriverLogEntryFinalEditAction(entry);
            }
        }

        // calculate
        IHos hos = Container.getInstance().resolve(IHos.class);
        // Returns separate lists of violations, violation ends and remarks to add or delete, which
        // are applied to the log below.
        IHosCalculationChangeResult result = hos.hosCalculateForLogPeriod(
                DTDateTime.now(), mDriverLog, 1);

        // get result
        List<IViolationDriverLogEntry> violationsToAdd=
                result.getViolationsToAdd();
        List<IViolationEndDriverLogEntry> violationEndsToAdd =
                result.getViolationEndsToAdd();
        List<IViolationDriverLogEntry> violationsToDelete=
                result.getViolationsToDelete();
        List<IRemarkDriverLogEntry> remarksToAdd =
                result.getRemarksToAdd();
        List<IRemarkDriverLogEntry> remarksToDelete =
                result.getRemarksToDelete();

        // add violations
        for (IViolationDriverLogEntry entry : violationsToAdd)
        {
            // Each added or deleted violation or remark gets the same record status, the current
            // time and the driver's SID. Deletions go through the same addDriverLogEntry call as
            // additions and differ only in the edit action value (2 instead of 1).
            // DTDateTime.now() is read per entry, so edited times may differ slightly.
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit)entry;
                driverLogEntryEdit.setRecordStatus(3);
                driverLogEntryEdit.setEditedTime(DTDateTime.now());
                driverLogEntryEdit.setEditAction(1);
                driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                mDriverLog.addDriverLogEntry(entry, 5);
            }
        }

        // delete violations
        for (IViolationDriverLogEntry entry : violationsToDelete)
        {
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit)entry;
                driverLogEntryEdit.setRecordStatus(3);
                driverLogEntryEdit.setEditedTime(DTDateTime.now());
                driverLogEntryEdit.setEditAction(2);
                driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                mDriverLog.addDriverLogEntry(entry, 5);
            }
        }

        // add remarks
        for (IRemarkDriverLogEntry entry : remarksToAdd)
        {
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit)entry;
                driverLogEntryEdit.setRecordStatus(3);
                driverLogEntryEdit.setEditedTime(DTDateTime.now());
                driverLogEntryEdit.setEditAction(1);
                driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                mDriverLog.addDriverLogEntry(entry, 5);
            }
        }

        // delete remarks
        for (IRemarkDriverLogEntry entry : remarksToDelete)
        {
            if (entry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit)entry;
                driverLogEntryEdit.setRecordStatus(3);
                driverLogEntryEdit.setEditedTime(DTDateTime.now());
                driverLogEntryEdit.setEditAction(2);
                driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                mDriverLog.addDriverLogEntry(entry, 5);
            }
        }

        // update host edited entries
        mDriverLog.updateHostEditedDriverLogEntries();

        // add remaining violationEndsToAdd
        for (IViolationEndDriverLogEntry entry : violationEndsToAdd)
        {
             // Violation ends are written with the other addDriverLogEntry overload, after
             // updateHostEditedDriverLogEntries, and without any edit stamping or type check.
             mDriverLog.addDriverLogEntry(entry, true);
        }

        // Captured as final so the view runnable below can look the driver up again.
        final LoginApplication loginApplication = LoginApplication.getInstance();
        DriverSession driverSession = loginApplication.getDriverSessionById(mDriverLog.getDriverId());
        IDutyStatusDriverLogEntry driverLogEntryStatus = mDriverLog.getCurrentDutyStatusDriverLogEntry();

        // With a current duty-status entry, the session copies its status, timestamp and
        // auto-changed flag. With none, it falls back to status 0 at the current time, not
        // auto-changed. With no session, nothing is changed.
        if (driverSession != null && driverLogEntryStatus != null)
        {
            driverSession.setSelectedDutyStatus(driverLogEntryStatus.getDutyStatus(),
                    driverLogEntryStatus.getTimestamp(), driverLogEntryStatus.isAutoChanged());
        }

        else if (driverSession != null)
        {
            driverSession.setSelectedDutyStatus(0, DTDateTime.now(), false);
        }

        // finish the display and notify that the driver log data changed
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.finishDisplay(resultCode);

                // DriverLogDataChanged is published only when the driver is found, carrying
                // whether it is the primary driver, and only after finishDisplay has been called.
                Driver driver = loginApplication.getDriverById(mDriverLog.getDriverId());
                if(driver != null)
                {
                    mPubSub.post(new DriverLogDataChanged(driver.isPrimaryDriver()));
                }
            }
        });
    }

    @Override
    public void onDestroyed()
    {
        // Stops the background thread started in the public constructor.
        mBackgroundHandler.stop();
    }

}
